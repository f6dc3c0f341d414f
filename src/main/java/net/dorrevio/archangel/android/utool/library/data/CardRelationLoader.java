/*
 * Loads a CardGridAdapter for the cards related to one card on a loader background thread, handing
 * the work to a CardRelationInterface. Each load creates a CancelChecker that the interface
 * receives, and cancel() flags it so the running work can stop early.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.AsyncTaskLoader;
import android.content.Context;

import net.dorrevio.archangel.android.utool.library.view.fragment.CardGridFragment;

/** 関連カードのアダプタをバックグラウンドで非同期で取得する */
public class CardRelationLoader extends AsyncTaskLoader<CardGridAdapter>{

	public class CancelChecker{
		/**
		 * Both accessors lock on this private object, so a flag set on one thread is seen by the
		 * loading thread.
		 */
		private Object mObject = new Object();
		private boolean mIsCancel = false;

		public boolean isCancel(){
			synchronized (mObject){
				return mIsCancel;
			}
		}

		public void setCancel(){
			synchronized (mObject){
				mIsCancel = true;
			}
		}
	}


	protected CancelChecker		 mChecker;
	protected String			 mCardNo;
	protected CardInfoTable.RegulationList.Regulation mRegulation;
	protected CardGridFragment.CardRelationInterface	mInterface;

	public CardRelationLoader(Context context,String card_no,CardGridFragment.CardRelationInterface in, CardInfoTable.RegulationList.Regulation reg){
		super(context);
		mCardNo = card_no;
		mInterface = in;
		mRegulation = reg;
	}

	@Override
	public CardGridAdapter loadInBackground() {
		// The checker exists only during a load, so cancel() has no effect before or after one;
		// both references are dropped once the adapter is built.
		mChecker = new CancelChecker();
		CardGridAdapter adapter = null;
		if (! mChecker.isCancel()){
			adapter = mInterface.getAdapter(getContext(),mChecker,mCardNo,mRegulation);
		}
		mInterface = null;
		mChecker = null;
		return adapter;
	}

	@Override
	protected void onStartLoading() {
		// Starts a load only when a content change was signalled.
		if (takeContentChanged())forceLoad();
	}
	
	public void cancel(){
		// Copies the field first because the loading thread may null it at any time.
		CancelChecker checker = mChecker;
		if (checker != null)checker.setCancel();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

}
