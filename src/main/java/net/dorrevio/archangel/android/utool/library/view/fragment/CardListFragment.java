/*
 * Base for card-list screens. Subclasses supply the layout through getContentView and redraw
 * through changeListInfo and updateList. This class holds the list data and the editable and
 * deck-only flags. The controller is looked up under the tag "MANAGER" once the activity is
 * created.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dorrevio.archangel.android.utool.library.control.CardGameListControllerFragment;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;

public abstract class CardListFragment extends Fragment {
	protected CardGameListControllerFragment mControlFragment;	
	protected CardListSortInfo mInfo;
	protected boolean mIsEditable = false;
	protected boolean mIsDeckOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(getContentView(), null);
    	return v;
    }	
	
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// mControlFragment stays null before onActivityCreated runs or when no fragment has that
		// tag.
		mControlFragment = (CardGameListControllerFragment)getFragmentManager().findFragmentByTag("MANAGER");
		super.onActivityCreated(savedInstanceState);
	}


	abstract protected int getContentView();
	abstract protected void changeListInfo();
	/**
	 * The current deck-only flag is applied to the new data before changeListInfo runs.
	 */
	public void setCardList(CardListSortInfo info){
		mInfo = info;
		mInfo.setisDeckOnly(mIsDeckOnly);
		changeListInfo();
	}
	
	public void setIsEditable(boolean is){
		mIsEditable = is;
	}
	
	/**
	 * The flag is kept even when no list is set yet and is applied at the next setCardList.
	 * updateList runs in either case.
	 */
	public void setIsDeckOnly(boolean is){
		mIsDeckOnly = is;
		if(mInfo != null){
			mInfo.setisDeckOnly(mIsDeckOnly);
		}
		updateList();
	}

	abstract protected void updateList();
	public abstract String getMyTag();
	

}
