/*
 * Base for card detail fragments. It keeps the current card number and name across re-creation and
 * redraws through the subclass's InitializeView, which both setCardNo and onResume call. The
 * controller found under the "MANAGER" tag is subscribed in onActivityCreated and released in
 * onDestroyView.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

public abstract class DetailCardFragment extends Fragment implements CardGameControllerFragment.CardStateChangeListener {

	public static final String FRAGMENT_TAG = "DetailCardFragment";
	protected CardGameControllerFragment mController;
	/**
	 * A free slot for callers to store a number; this class only sets it and returns it.
	 */
	protected long mValue = 0;
	protected String mCardNo;
	protected String mCardName;
	/**
	 * Not saved in onSaveInstanceState, so after re-creation it is false until setCardNo runs
	 * again.
	 */
	protected boolean mIsEditable;
	
	protected static final String SAVE_CARD_NO = "card_no";
	protected static final String SAVE_CARD_NAME = "card_name";
	
	/**
	 * フラグメントでの汎用数値記録
	 * @param id
	 */
	public void setValue(long id) {
		mValue = id;
	}

	/**
	 * フラグメントでの汎用数値記録
	 */
	public long getValue() {
		return mValue;
	}

	/**
	 * 呼び出し時に起動されたとき
	 * @param no
	 */
	public void setCardNo(String no, boolean isEditable) {
		mCardNo = no;
		mIsEditable = isEditable;
		
		// InitializeView runs at once, so if setCardNo comes before the views are created, the
		// subclass's InitializeView runs without them.
		InitializeView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 保存された値の復元
		if(null != savedInstanceState && !savedInstanceState.isEmpty()) {
			// Restored values overwrite anything setCardNo stored before onActivityCreated.
			mCardNo = savedInstanceState.getString(SAVE_CARD_NO);
			mCardName = savedInstanceState.getString(SAVE_CARD_NAME);
		}
		
		// コントローラーの確保
		mController = (CardGameControllerFragment)getFragmentManager().findFragmentByTag("MANAGER");
		if(null != mController) {
			// Only CANCEL_VIEW_DETAIL is subscribed. Subclasses handle it in onStateChange.
			mController.addEventListener(CardEvent.CANCEL_VIEW_DETAIL, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		InitializeView();
	}


	/**
	 * データの表示
	 */
	protected abstract void InitializeView();



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 値の保存
		outState.putString(SAVE_CARD_NO, mCardNo);
		outState.putString(SAVE_CARD_NAME, mCardName);
	}

	@Override
	public void onDestroyView() {
		// The listener is removed together with the view, so CANCEL_VIEW_DETAIL no longer reaches
		// this fragment once its views are gone.
		if(null != mController) {
			mController.removeEventListener(this);
		}
		mController = null;

		super.onDestroyView();
	}

	public String getCardName() {
		return mCardName;
	}
}
