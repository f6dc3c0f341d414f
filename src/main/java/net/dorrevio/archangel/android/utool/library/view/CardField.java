/*
 * Abstract image view used as a movable, named field that registers itself as its own drag, click
 * and long-click listener. A long click on a field whose mcanMove flag is set starts a drag
 * carrying the field name, and onDrag routes each drag action to an overridable hook. The default
 * drop hook shifts the view by the drop offset when the drop lands on the field itself, so
 * subclasses change behaviour by overriding hooks or setting mcanMove.
 */
package net.dorrevio.archangel.android.utool.library.view;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class CardField extends ImageView implements View.OnDragListener,
		View.OnClickListener, View.OnLongClickListener {
	public CardField(Context context) {
		super(context);
		InitializeView();
	}

	public CardField(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitializeView();
	}

	public CardField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitializeView();
	}

	/**
	 * Called by every constructor, so each instance handles its own drag, click and long-click
	 * events however it is created.
	 */
	private void InitializeView() {
		this.setOnDragListener(this);
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
	}

	/**
	 * Gates both starting a drag in onLongClick and moving on drop; false by default, so a field
	 * stays fixed until a subclass sets it.
	 */
	protected boolean mcanMove = false;
	protected String mFieldName;

	public static final String EXTRA_FIELD_NAME = "FIELD_NAME";

	public void setFieldName(String fieldName) {
		mFieldName = fieldName;
	}

	public String getFieldName() {
		return mFieldName;
	}

	/**
	 * ACTION_DRAG_LOCATION and any other action match no branch and return false.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		int action = event.getAction();
		boolean ret = false;
		if (DragEvent.ACTION_DRAG_STARTED == action) {
			ret = dragStarted(v, event);
		} else if (DragEvent.ACTION_DRAG_ENTERED == action) {
			ret = dragEntered(v, event);
		} else if (DragEvent.ACTION_DRAG_EXITED == action) {
			ret = dragExited(v, event);
		} else if (DragEvent.ACTION_DRAG_ENDED == action) {
			ret = dragEnded(v, event);
		} else if (DragEvent.ACTION_DROP == action) {
			ret = dragDrop(v, event);
		}
		return ret;
	}

	/**
	 * Returning true on ACTION_DRAG_STARTED tells the framework this view wants the rest of the
	 * drag, including the drop; returning false would keep dragDrop from being called.
	 */
	protected boolean dragStarted(View v, DragEvent event) {
		return true;
	}

	protected boolean dragEntered(View v, DragEvent event) {
		return false;
	}

	protected boolean dragExited(View v, DragEvent event) {
		return false;
	}

	protected boolean dragEnded(View v, DragEvent event) {
		return true;
	}

	protected boolean dragDrop(View v, DragEvent event) {
		// Only a movable field dropped on itself moves, to the coordinates reported by the event,
		// which are relative to the field itself.
		if (mcanMove && v == this) {
			this.setX(getX() + event.getX());
			this.setY(getY() + event.getY());
		}
		return true;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * The field name goes into an intent extra under EXTRA_FIELD_NAME and also serves as the clip
	 * label; no local state or flags are passed, so a receiver reads the name from the clip data.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (mcanMove) {
			Intent fieldIntent = new Intent();
			fieldIntent.putExtra(EXTRA_FIELD_NAME, mFieldName);
			ClipData cd = ClipData.newIntent(mFieldName, fieldIntent);
			this.startDrag(cd, new View.DragShadowBuilder(this), null, 0);
		}
		return false;
	}
}
