package net.dorrevio.archangel.android.utool.library.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import net.dorrevio.archangel.android.utool.library.control.RecycleCardListAdapter;

/**
 * Items of view type ITEM_TYPE_TITLE take a full row and all other items take one span. Without
 * an adapter, every item takes one span.
 */
public class CardListGridLayoutManager extends GridLayoutManager {
	private RecycleCardListAdapter mAdapter;
	public CardListGridLayoutManager(Context context, int spanCount,
			RecycleCardListAdapter adapter) {
		super(context, spanCount);
		mAdapter = adapter;
		setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (mAdapter == null) {
					return 1;
				}

				int viewtype = mAdapter.getItemViewType(position);

				switch (viewtype) {
				case RecycleCardListAdapter.ITEM_TYPE_TITLE:
					// this view type spans the whole row
					return getSpanCount();
				}
				return 1;
			}
		});
	}
}
