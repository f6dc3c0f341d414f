package net.dorrevio.archangel.android.utool.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;

// View that draws a card count image with the count.
public class CountImageView extends View implements
		View.OnClickListener, CardGameControllerFragment.CardStateChangeListener {
	private CardGameControllerFragment mController;
	private String mCardNo; // card number
	private String mCardName; // card name
	private Drawable mDrawable; // count image
	private int mCount; // current count

	public CountImageView(Context context) {
		super(context);
		initialize(context);
	}

	public CountImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CountImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters from the controller so a detached view no longer gets events.
		clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawable != null) {

			// Text size and position come from the image's intrinsic size, not the view's. A 60px
			// tall image gets 30px text.
			int archorY = mDrawable.getIntrinsicHeight();
			mDrawable.draw(canvas);
			// A count of zero draws only the image.
			if (mCount > 0) {
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setTextSize(archorY / 2);

				Paint.FontMetrics fontmetrics = paint.getFontMetrics();
				String countstr = String.valueOf(mCount);
				// The count is right aligned to the image with one space of margin and raised by
				// twice the descent from its bottom.
				canvas.drawText(
						countstr,
						mDrawable.getIntrinsicWidth()
								- paint.measureText(countstr + " "), archorY
								- fontmetrics.descent * 2, paint);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mController != null && mCardNo != null) {
			// Sends CHANGE_DECK_COUNT_START with the card number and name. Nothing is sent before a card number is
			// set.
			mController.sendEvent(CardEvent.CHANGE_DECK_COUNT_START, mCardNo, mCardName);
		}
	}

	private void initialize(Context context) {
		mCount = 0;
		this.setBackgroundResource(android.R.drawable.list_selector_background);
		this.setOnClickListener(this);
	}

	/**
	 * Removes the controller listener and drops the image.
	 */
	public void clear() {
		if (mController != null) {
			mController.removeEventListener(this);
		}
		mDrawable = null;
	}

	/**
	 * Removing before adding keeps this view registered only once for CHANGE_DECK_COUNT_FINISH when called again
	 * with the same controller.
	 */
	public void setController(CardGameControllerFragment controller) {
		if (mController != null && mController != controller) {
			mController.removeEventListener(this);
		}
		mController = controller;
		if (mController != null) {
			mController.removeEventListener(this);
			mController.addEventListener(CardEvent.CHANGE_DECK_COUNT_FINISH, this, true);
		}
	}

	public void setCardNo(String no) {
		mCardNo = no;
		// The count and image are taken from the edit deck at the time of the call.
		mCount = Deck.getEditDeck().getCardCount(no);
		mDrawable = getDrawable();
		invalidate();
	}

	@Override
	// on set same card number to edit screen from event listener.
	public void onStateChange(int eventID, String extraString, Object obj) {
		// Handles only CHANGE_DECK_COUNT_FINISH for this view's card. extraString must be non-null and obj an
		// Integer.
		if (eventID == CardEvent.CHANGE_DECK_COUNT_FINISH) {
			if (extraString.equals(mCardNo)) {
				int count = (Integer) obj;
				if (mCount != count) {
					// The count is written to the edit deck and then re-read, so mCount follows
					// what the deck stored.
					Deck.getEditDeck().putCardCount(getContext(), mCardNo,
							count);
					mCount = Deck.getEditDeck().getCardCount(mCardNo);
					mDrawable = getDrawable();
					this.invalidate();
				}
			}
		}
	}

	/**
	 * The image depends on card number, count and card data. Bounds are set to the intrinsic size
	 * because draw uses them.
	 */
	private Drawable getDrawable() {
		Drawable d = this.getResources().getDrawable(
				CardGameInfo.getCountImage(mCardNo, mCount,
						Deck.getEditDeck().getCardData(mCardNo)));
		if (d != null) {
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		return d;
	}

	public void setCardName(String card_name) {
		mCardName = card_name;
	}
}
