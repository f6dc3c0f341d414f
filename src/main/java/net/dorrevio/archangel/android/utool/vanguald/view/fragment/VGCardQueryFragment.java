/*
 * Card search screen that plugs VG pieces into the base query fragment: one tree list, a
 * VGQueryParcelable query, a cursor-to-VGCardListInfo mapping and a VG detail pager. The type
 * button switches the query type. If the query then has a cached list, that list is shown at once.
 * Otherwise the loader restarts, and onLoadFinished refreshes the button afterwards.
 * changeResource hides the type button whenever it is passed that button, so the button stays GONE
 * after each refresh.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.fragment;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.dorrevio.archangel.android.utool.library.control.DetailCardPagerAdapter;
import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.data.CardQueryParcelable;
import net.dorrevio.archangel.android.utool.library.view.fragment.CardListFragment;
import net.dorrevio.archangel.android.utool.library.view.fragment.CardQueryFragment;
import net.dorrevio.archangel.android.utool.vanguald.control.VGDetailCardPagerAdapter;
import net.dorrevio.archangel.android.utool.vanguald.control.VGListControllerFragment;
import net.dorrevio.archangel.android.utool.vanguald.data.VGCardListInfo;
import net.dorrevio.archangel.android.utool.vanguald.data.VGQueryParcelable;
import net.dorrevio.archangel.android.vanguard.R;

public class VGCardQueryFragment extends CardQueryFragment {
	protected ImageButton mTypeButton;

	/**
	 * Refers to the same object as the inherited mControlFragment, cast once the activity exists.
	 */
	protected VGListControllerFragment mChaosListController;

	@Override
	protected int getContentView() {
		return R.layout.fragment_card_query;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class inflates the layout named by getContentView. The result may be null, so
		// the button is looked up only when a view exists.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		if(v != null) {
			mTypeButton = (ImageButton)v.findViewById(R.id.change_type);
			if(mTypeButton != null) {
				mTypeButton.setOnClickListener(this);	
				// Applying the resource here hides the button straight away, because
				// changeResource sets it GONE.
				changeResource(mTypeButton);
			}
		}
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the controller to be a VGListControllerFragment, and it is read only
		// after super.onActivityCreated has run.
		mChaosListController = (VGListControllerFragment)mControlFragment;
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v != null && v.getId() == R.id.change_type ) {
			 ((VGQueryParcelable) mQuery).changeType();	
			 CardListSortInfo info = mQuery.getCache();
			// With no cached list, the loader restarts under the cache key, and the button is
			// refreshed later in onLoadFinished instead of here.
			if(info == null) {
				getLoaderManager().
        		restartLoader(mQuery.getCacheKey(), null, this);
			}else {
				// getListFragment leaves mCurrentList at 0, so the single tree list receives the
				// cached data.
				mListFragment[mCurrentList].setCardList(mQuery.getCache());
				changeResource(v);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		// Refreshes the type button once loaded data arrives, which covers the restartLoader path
		// in onClick.
		changeResource(mTypeButton);
	}

	@Override
	protected void changeResource(View v) {
		super.changeResource(v);
		if(v != null && v.getId() == R.id.change_type ) {
			// Runs after the base update, so whatever the base sets, the type button ends up
			// hidden.
			v.setVisibility(View.GONE);
		}
	}
	
	/* (非 Javadoc)
	 * @see net.dorrevio.archangel.android.utool.library.view.fragment.CardQueryFragment#getListFragment()
	 */
	@Override
	public CardListFragment[] getListFragment() {
		// Only one list fragment is made. Its editable flag is read from mControlFragment, so that
		// field must be set before this runs.
		VGTreeListFragment fragment = new VGTreeListFragment();

		CardListFragment[] list  = new CardListFragment[1];
		fragment.setIsEditable(mControlFragment.getEditable());
		
		list[0] = fragment;
		mCurrentList = 0;
		return list;
	}

	/* (非 Javadoc)
	 * @see net.dorrevio.archangel.android.utool.library.view.fragment.CardQueryFragment#getQuery()
	 */
	@Override
	protected CardQueryParcelable getQuery() {
		return new VGQueryParcelable();
	}

	/* (非 Javadoc)
	 * @see net.dorrevio.archangel.android.utool.library.view.fragment.CardQueryFragment#getCardListInfo(android.database.Cursor)
	 */
	@Override
	protected CardListInfo getCardListInfo(Cursor c) {
		// Reads go by position and must match the query's column order: id at 0, card_no at 1, and
		// so on up to sort_id at 15. Adding or moving a column shifts every later read.
		VGCardListInfo info = new VGCardListInfo();
		
		int index = 0;
		info.id = c.getLong(index++);
		info.card_no = c.getString(index++);
		info.expantion = c.getString(index++);
		info.card_name = c.getString(index++);
		info.rarety = c.getString(index++);
		info.skill_icon = c.getString(index++);
		info.grade = c.getString(index++);
		info.clitical = c.getString(index++);
		info.shield = c.getString(index++);
		info.syuzoku = c.getString(index++);
		info.type = c.getString(index++);
		info.power = c.getString(index++);
		info.trigger = c.getString(index++);
		info.flag = c.getLong(index++);
		info.max_cout = c.getInt(index++);
		info.sort_id = c.getInt(index++);
		return info;
		
	}


    /* (非 Javadoc)
     * @see net.dorrevio.archangel.android.utool.library.view.fragment.CardQueryFragment#getDetailPagerAdapter()
     */
    @Override
    protected DetailCardPagerAdapter getDetailPagerAdapter() {
    	return new VGDetailCardPagerAdapter();
    }
}
