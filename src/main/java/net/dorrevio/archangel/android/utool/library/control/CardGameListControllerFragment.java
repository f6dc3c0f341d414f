/*
 * Abstract base for the card list screen's controller fragment; both hooks return null unless a
 * subclass overrides them, so callers must allow for null.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.data.CardQueryParcelable;

/**
 * カード一覧画面を制御するFragment
 */
public abstract class CardGameListControllerFragment extends CardGameControllerFragment {

	public CardListExpandableListAdapter createExpandableAdapter(Bundle savedInstanceState) {
		return null;
	}

	public CardQueryParcelable getQueryParcelable(Bundle savedInstanceState) {
		return null;
	}

}
