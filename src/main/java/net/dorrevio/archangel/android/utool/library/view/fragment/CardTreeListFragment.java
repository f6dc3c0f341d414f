/*
 * Connects an expandable card list to the shared controller in both directions. Taps on children
 * leave as events. Controller events come back to move the highlighted child or to redraw the
 * rows. Subclasses supply the list view and the adapter; this class only registers listeners and
 * reacts to events.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardListExpandableListAdapter;

/**
 * Base for tree lists. Child taps go to the controller as SHOW_CARD_DETAIL_ARRAY_FIRST, and the list listens for
 * INVALID_DATA and SHOW_CARD_DETAIL_CHANGED. mListView must already be set when onActivityCreated runs.
 */
public abstract class CardTreeListFragment extends CardListFragment implements CardGameControllerFragment.CardStateChangeListener {

	protected ExpandableListView mListView;
	protected CardListExpandableListAdapter mAdapter;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// リスナー登録
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// "グループ位置:子位置" の形式で通知
				String val = groupPosition + ":" + childPosition;
				// Both positions travel as one string in msg, e.g. group 2, child 5 gives "2:5".
				mControlFragment.sendEvent(CardEvent.SHOW_CARD_DETAIL_ARRAY_FIRST, val, mInfo);
				// Returning false leaves the click unconsumed, so the list's own child-click
				// handling still runs.
				return false;
			}
		});

		// ソースイベントの登録
		mControlFragment.addEventListener(CardEvent.INVALID_DATA, this);
		mControlFragment.addEventListener(CardEvent.SHOW_CARD_DETAIL_CHANGED, this);
		
    }

	@Override
	public void onStateChange(int eventID, final String msg, Object obj) {
		if(CardEvent.SHOW_CARD_DETAIL_CHANGED == eventID) {
			// View.post runs the selection on the list view's UI thread, whichever thread
			// delivered the event.
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.setSelectedChild(mListView, msg);
				}
			});
			
		}
		else if(eventID == CardEvent.INVALID_DATA) {

			// 表示データの更新
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
