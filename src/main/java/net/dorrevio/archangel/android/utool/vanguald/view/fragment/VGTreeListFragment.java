/*
 * Tree-style card list. After the base view is inflated, it binds the expandable list and its
 * empty view. changeListInfo feeds the current info into a VGTreeListAdapter that is created on
 * first use. Each change reapplies the deck-only and editable flags, sets the adapter on the list
 * again and expands every group.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.dorrevio.archangel.android.utool.library.view.fragment.CardTreeListFragment;
import net.dorrevio.archangel.android.utool.vanguald.control.VGTreeListAdapter;
import net.dorrevio.archangel.android.vanguard.R;

public class VGTreeListFragment extends CardTreeListFragment {
	public static final String LAYOUT_TAG = "chaos_tree_list";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The base onCreateView inflates the layout from getContentView, which must contain
		// card_expandable_list and empty_view.
		mListView = (ExpandableListView) v.findViewById(R.id.card_expandable_list);
		
		TextView empty_view = (TextView) v.findViewById(R.id.empty_view);
        mListView.setEmptyView(empty_view);
		
		return v;
	}

	/* (非 Javadoc)
	 * @see net.dorrevio.archangel.android.utool.library.view.fragment.CardTreeListFragment#changeListInfo()
	 */
	@Override
	protected void changeListInfo() {
	    if (mAdapter == null) {
	        // Created once and reused; later calls only update its flags and data.
	        mAdapter = new VGTreeListAdapter(null, mControlFragment);
	    }
	    mAdapter.setDeckOnly(mIsDeckOnly);
	    mAdapter.setIsEditable(mIsEditable);

	    if(mListView != null) {
		    mAdapter.setSortList(mInfo);
	    	mListView.setAdapter(mAdapter);
		    mAdapter.notifyDataSetChanged();
	    }
	    // Every group is expanded after the data is set, so the list opens fully each time the
	    // info changes.
	    for(int i = 0; i < mAdapter.getGroupCount(); i++) {
	    	mListView.expandGroup(i);
	    }
	    
	}

	@Override
	public String getMyTag() {
		return LAYOUT_TAG;
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_card_list;
	}

	@Override
	protected void updateList() {
		// Redraws with the adapter's current data without rebuilding it. Does nothing until
		// changeListInfo has created the adapter.
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
