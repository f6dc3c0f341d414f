/*
 * Base for card list screens that show their cards in a RecyclerView and redraw whenever the
 * controller reports invalid card data. It subscribes to that one event once the activity exists.
 * Both that event and updateList only call notifyDataSetChanged on the adapter, which subclasses
 * must assign.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.RecycleCardListAdapter;

public abstract class RecycleCardListFragment extends CardListFragment implements CardGameControllerFragment.CardStateChangeListener {

	//	------------------------------  member ------------------------------
	protected RecyclerView mRecycleView;
	protected RecycleCardListAdapter mAdapter;

	//	------------------------------  function ------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 表示更新イベントを受け取る
		mControlFragment.addEventListener(CardEvent.INVALID_DATA, this);
		
	}
	
	@Override
	public void onStateChange(int eventID, String cardNo, Object object) {
		// Only INVALID_DATA triggers a redraw. Any other event ID is ignored.
		if(eventID == CardEvent.INVALID_DATA){
			// データ更新
			if(mAdapter != null) {
				// A null adapter means no subclass has set one yet, so the redraw is skipped.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void updateList() {
		
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}
