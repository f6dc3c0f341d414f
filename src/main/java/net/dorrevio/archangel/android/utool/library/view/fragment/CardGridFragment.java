/*
 * Shows the cards related to one card number in a grid that is filled by a background loader. The
 * host passes a CardRelationInterface, a card number and a regulation through
 * setRelationInterface. InitializeView then restarts loader 0, and onCreateLoader builds a
 * CardRelationLoader from those fields. onLoadFinished installs the resulting adapter, sets the
 * heading and sends item taps back to the interface. mOldCard remembers the last requested card so
 * repeated calls do not reload, and onPause clears it so that onResume loads again.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.data.CardGridAdapter;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.data.CardRelationLoader;
import net.dorrevio.archangel.android.utool.library.view.CardGridView;

/**
 * カード詳細画面のカード一覧表示
 */
public class CardGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<CardGridAdapter>{
	/**
	 * Callback supplied by the host. The loader receives it, and this fragment calls getTitle for
	 * the heading and onItemSelected when a grid item is tapped.
	 */
	public interface CardRelationInterface{
		public CardGridAdapter getAdapter(Context context, CardRelationLoader.CancelChecker checker, String cardno, CardInfoTable.RegulationList.Regulation regul);
		public void onItemSelected(CardListSortInfo info, int position, String cardno);
		public CharSequence getTitle();
	}

	/**
	 * Guards writes of mInterface in setRelationInterface against the read in onLoadFinished. The
	 * other fields are set without it.
	 */
	protected Object mLock = new Object();
	protected CardRelationInterface mInterface;
	protected CardGridAdapter mAdapter;
	protected CardRelationLoader mLoader;
	protected String mCardNo;
	protected CardInfoTable.RegulationList.Regulation mRegulation;
	/**
	 * Card number last handed to the loader. Null means nothing is loaded, so the next
	 * InitializeView call starts a load.
	 */
	protected String mOldCard;
	
	/**
	 * Called from onAttach, onResume and setRelationInterface, so whichever comes last starts the load.
	 * It reloads only when the card number differs from the last one loaded. Setting the same card
	 * twice does nothing.
	 */
	public void InitializeView(){
		if(mInterface != null && getActivity() != null
				&& (mOldCard == null || !mOldCard.equals(mCardNo))){
			mOldCard = mCardNo;
			// restartLoader drops any earlier loader 0 and calls onCreateLoader again, which reads
			// the current mCardNo. forceLoad then starts the background work.
			Loader<CardGridAdapter> loader = getLoaderManager().restartLoader(0, null, this);
			loader.forceLoad();
		}
	}	
	/**
	 * カード一覧データ要求インターフェースのセット
	 * カードリスト情報の非同期取得
	 * 終了後にUIに表示
	 * @param inf
	 * @param no
	 * @param regul
	 */
	public void setRelationInterface(CardRelationInterface inf ,String no, CardInfoTable.RegulationList.Regulation regul){
		// カードリスト情報の非同期取得
		// 終了後にUIに表示
		synchronized (mLock) {
			mInterface = inf;
		}
		// Both fields are set before InitializeView so that onCreateLoader sees the new card and
		// regulation.
		mRegulation = regul;
		mCardNo =no;
		
		InitializeView();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_cardgrid, null);
    	return v;
    }
	
	/**
	 * Does nothing. Loading is started through InitializeView.
	 */
	public void startLoader() {
	}
	
    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	InitializeView();
    }

    /**
     * Cancels only a load still in flight. onLoadFinished nulls mLoader after showing a result, so
     * this is then a no-op.
     */
    public void loaderCancel(){
    	if(mLoader != null) mLoader.cancel();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Cancelling and destroying loader 0 keeps a pending result from reaching the grid after
    	// pause. onResume loads the same card again.
    	if(mLoader != null) mLoader.cancel();
    	getLoaderManager().destroyLoader(0);
    	((CardGridView)getView().findViewById(R.id.card_grid)).setOnItemClickListener(null);
    	// Clearing mOldCard makes onResume reload even when the card number has not changed.
    	mOldCard = null;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	InitializeView();
    }
    
	@Override
	public void onLoadFinished(Loader<CardGridAdapter> loader, CardGridAdapter adapter) {
    	CardGridView grid = ((CardGridView)getView().findViewById(R.id.card_grid));
    	ProgressBar progress = ((ProgressBar)getView().findViewById(R.id.grid_progress));
    	TextView textView = ((TextView)getView().findViewById(R.id.grid_text));
    	synchronized (mLock) {
    		
        	// A null adapter or a missing interface hides the grid, the progress bar and the
        	// heading together.
        	if(adapter == null || mInterface == null){
        		grid.setVisibility(View.GONE);
        		progress.setVisibility(View.GONE);
        		textView.setVisibility(View.GONE);
        	} else {
        		progress.setVisibility(View.VISIBLE);
        		textView.setVisibility(View.VISIBLE);
        		
        		mAdapter = adapter;
        		// An empty result hides the whole block rather than showing an empty grid.
        		if(mAdapter.getCount() <= 0){
            		grid.setVisibility(View.GONE);
            		progress.setVisibility(View.GONE);
            		textView.setVisibility(View.GONE);
        		} else {
        			//タイトル表示 
        			CharSequence title = mInterface.getTitle();
        			// An empty title hides the heading but still sets its text.
        			if(title.length() == 0){
        				textView.setVisibility(View.GONE);
        			} else {
        				textView.setVisibility(View.VISIBLE);
        			}
        			textView.setText(title);
        			//リスト表示
	            	grid.setFocusable(false);
	            	if(grid != null){
		            	grid.setAdapter(mAdapter);
		            	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            	@Override
			            	public void onItemClick(AdapterView<?> parent, View view,
			            	int position, long id) {
			            		// mAdapter is read at tap time, so the newest loaded adapter is
			            		// used. position indexes that adapter's sort info.
			            		if(mInterface != null){
				            		CardListSortInfo info = mAdapter.getSortInfo();
				            		mInterface.onItemSelected(info, position, info.getCardInfo(position).card_no);
			            		}
			            	}
		            	});
	            	}
	            	if(progress != null){
	            		progress.setVisibility(View.GONE);
	            	}
            		mAdapter.notifyDataSetChanged();
            		// Clearing mLoader marks the load as finished, so loaderCancel and onPause no
            		// longer cancel it.
            		mLoader = null;
        		}
        	}
		}
    }	
	
	@Override
	public Loader<CardGridAdapter> onCreateLoader(int id, Bundle args) {
    	// Without an interface this returns null instead of a loader.
    	mLoader = null;
		if(mInterface != null){
			mLoader = new CardRelationLoader(getActivity(), mCardNo, mInterface, mRegulation);
		}
		return mLoader;
	}
	
	@Override
	public void onLoaderReset(Loader<CardGridAdapter> loader) {
	}

}
