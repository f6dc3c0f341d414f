/*
 * Base for card list fragments that load their rows through a LoaderManager loader and report card
 * taps to the list controller tagged "MANAGER". onActivityCreated takes the regulation and
 * editable flag from that controller and stores them with any saved state in mBundle. It then
 * restores or creates the loader id. The id is kept across recreation by onSaveInstanceState, so a
 * recreated fragment restarts its loader instead of making a new one.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.database.Cursor;
import android.os.Bundle;

import java.util.Random;

import net.dorrevio.archangel.android.utool.library.control.CardGameListControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

abstract public class SimpleCardListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	// -----------------------------	DEFINE	------------------------------
	private static final boolean DEBUG = true;
	public static final String FRAGMENT_ID = "FRAGMENT_ID";
	public static final String FRAGMENT_REGULATION = "REGULATION";
	public static final String FRAGMENT_EDITABLE = "EDITABLE";

	private static final String TAG = "SimpleCardListFragment";

	// --------------------------- MEMBER ------------------------
	protected CardGameListControllerFragment mControlFragment;
	protected CardInfoTable.RegulationList.Regulation mRegulation; // Regulation選択時の識別名
	/**
	 * -1 means no loader yet; any other value is the id given to the LoaderManager.
	 */
	protected int mFragmentID = -1;
	protected Bundle mBundle;
	protected boolean mIsEditable = false; // データ更新Flag

	// -------------------------------- MANAGER ------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start SimpleCardListFragment onActivityCreated");

		mControlFragment = (CardGameListControllerFragment) getFragmentManager()
				.findFragmentByTag("MANAGER");
		if (mControlFragment != null) {
			mRegulation = mControlFragment.getRegulation();
			mIsEditable = mControlFragment.getEditable();
		}

		// The bundle passed on holds the saved state plus the regulation id and editable flag.
		// mRegulation.id is read with no null check, so the controller and its regulation must
		// exist here.
		mBundle = savedInstanceState;
		if (mBundle == null || mBundle.isEmpty()) {
			mBundle = new Bundle();
		}
		mBundle.putInt(FRAGMENT_REGULATION, mRegulation.id);
		mBundle.putBoolean(FRAGMENT_EDITABLE, mIsEditable);

		// 処理実施
		super.onActivityCreated(mBundle);

		InitializeSetup(mBundle);
		InitializeLoader();
		UtoolLog.LogI(DEBUG, TAG, "end   SimpleCardListFragment onActivityCreated");
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops references when the view is torn down; onActivityCreated sets them again when the
		// view is rebuilt.
		mControlFragment = null;
		mBundle = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mFragmentID != -1) {
			outState.putInt(FRAGMENT_ID, mFragmentID);
		}
	}

	protected void InitializeSetup(Bundle savedInstanceState) {

		// If the bundle holds only the two values added in onActivityCreated, it is not empty but
		// has no FRAGMENT_ID, so the id falls back to -1.
		mRegulation = mControlFragment.getRegulation();

		// 保存済みのローダーIDを復元
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			mFragmentID = savedInstanceState.getInt(FRAGMENT_ID, -1);
		}
	}

	// ------------------------------- LOADER -----------------------------
	protected void InitializeLoader() {

		// A fresh fragment draws a random int as its loader id and calls initLoader; a restored id
		// restarts that loader so its data loads again.
		if (mFragmentID == -1) {
			Random r = new Random();
			mFragmentID = r.nextInt();
			// Loaderを初期化
			getLoaderManager().initLoader(mFragmentID, null, this);
		} else {
			getLoaderManager().restartLoader(mFragmentID, null, this);
		}
	}

	// ------------------------------- ACTION -----------------------------
	/**
	 * カード選択
	 * 
	 * @param no カード番号
	 */
	protected void selectCard(String no) {

		UtoolLog.LogI(DEBUG, TAG, "selectCard start");

		// Null or empty card numbers, or a missing controller, are ignored; otherwise
		// SHOW_CARD_DETAIL is sent with the number and no payload.
		UtoolLog.LogD(DEBUG, TAG, "selectCard:" + no);
		// 選択カードのNOを 取得
		if (no != null && !no.equals("") && mControlFragment != null) {
			mControlFragment.sendEvent(CardEvent.SHOW_CARD_DETAIL, no, null);
		}

		UtoolLog.LogI(DEBUG, TAG, "selectCard end");
	}
}
