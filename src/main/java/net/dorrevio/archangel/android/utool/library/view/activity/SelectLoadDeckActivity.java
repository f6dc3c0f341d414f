/*
 * Shows a layout supplied by CardGameInfo and, when a fragment tagged "MANAGER" exists, registers
 * one listener with it for SELECT_REGULATION and FINISH_TEXT_EDIT events. onDestroy removes that
 * listener again.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardStateChangeListener;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;

public class SelectLoadDeckActivity extends Activity {
	private static final String TAG = "SelectLoadDeckActivity";
	private static final boolean DEBUG = false;
	private CardGameControllerFragment mController;
	private CardGameInfo.SelectLoadDeckActivityInfo mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start onCreate");
		super.onCreate(savedInstanceState);
		FragmentManager manager = getFragmentManager();
		/* データのロード */
		
		mInfo = CardGameInfo.getSelectLoadDeckActivityInfo();
		mInfo.setFragmentController(manager);
		setContentView(mInfo.getContentView());
		
		// The controller is optional; with none present, no listener is registered and onDestroy
		// skips the removal.
		mController = (CardGameControllerFragment) manager.findFragmentByTag("MANAGER");
		if (mController != null) {
			mController.addEventListener(CardEvent.SELECT_REGULATION, mListener);
			mController.addEventListener(CardEvent.FINISH_TEXT_EDIT, mListener);
		}
		UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
	}

	@Override
	protected void onDestroy() {
		UtoolLog.LogI(DEBUG, TAG, "start onDestory");
		if(mController != null){
			// Unregisters the listener so the controller holds no reference to this activity after
			// it is destroyed.
			mController.removeEventListener(mListener);
		}
		
		super.onDestroy();
		UtoolLog.LogI(DEBUG, TAG, "end   onDestory");
	}

	/**
	 * A field initializer runs when the instance is built, so the listener already exists when
	 * onCreate registers it.
	 */
	private CardStateChangeListener mListener = new CardStateChangeListener() {
		
		@Override
		public void onStateChange(int eventID, String msg, Object obj) {
			
		}
	};
}
