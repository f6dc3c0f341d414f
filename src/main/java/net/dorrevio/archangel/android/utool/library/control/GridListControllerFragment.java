/*
 * List controller whose adapter and query hooks both return null and whose view setup does
 * nothing, so it adds no list content of its own.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.data.CardQueryParcelable;

public class GridListControllerFragment extends	CardGameListControllerFragment {

	@Override
	public CardListExpandableListAdapter createExpandableAdapter(
			Bundle savedInstanceState) {
		return	null;
	}

	@Override
	public CardQueryParcelable getQueryParcelable(Bundle savedInstanceState) {
		return	null;
	}

	public GridListControllerFragment(){
		super();
	}
	
	@Override
	public void InitializeView() {

	}

}
