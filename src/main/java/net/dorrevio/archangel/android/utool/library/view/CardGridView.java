/*
 * Grid of card images with five columns whose height is computed from its width, the adapter's
 * item count and the application's picture ratio, so the grid is as tall as all its rows. The
 * nested CardImageView sizes each cell the same way, its height being its width times that ratio.
 */
package net.dorrevio.archangel.android.utool.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import net.dorrevio.archangel.android.utool.library.control.UToolApplication;

public class CardGridView extends GridView {
	/**
	 * Applied only in the constructors but read again in onMeasure, so changing it later alters
	 * the computed height without changing the displayed column count.
	 */
	protected int mColumn = 5;

	public CardGridView(Context context) {
		super(context);
		this.setNumColumns(mColumn);
	}

	public CardGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setNumColumns(mColumn);
	}

	public CardGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setNumColumns(mColumn);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The adapter must be a BaseAdapter or null; any other adapter type throws here.
		BaseAdapter adapter = (BaseAdapter) getAdapter();
		final int column = mColumn;
		int measureWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// Runs first so that when no adapter is set the framework's own measurement stands.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (adapter != null) {
			// Rows round up: 12 items in 5 columns give 2 full rows plus 1, and with width 500 and
			// ratio 2 the height is 500 * 2 / 5 * 3 = 600.
			int verticalCount = adapter.getCount() / column;
			int addCount = adapter.getCount() % column == 0 ? 0 : 1;

			int measureHeight = (int) (measureWidth
					* UToolApplication.getPictureRaito() / column * (verticalCount + addCount));

			this.setMeasuredDimension(measureWidth, measureHeight);
		}
	}

	public static class CardImageView extends ImageView {

		public CardImageView(Context context) {
			super(context);
		}

		public CardImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CardImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the height spec entirely: a cell 100 wide with ratio 2 is measured 100 by
			// 200.
			int maxWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			this.setMeasuredDimension(maxWidthSize, (int)(maxWidthSize * UToolApplication.getPictureRaito()));
		}
	}
}
