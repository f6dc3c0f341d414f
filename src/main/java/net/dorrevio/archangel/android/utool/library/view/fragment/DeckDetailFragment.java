/*
 * Shows the deck being edited as a card grid under a header row that holds its title, regulation
 * and validity. The header's edit button reopens the deck file for editing. onCreateView builds
 * the grid and header, and onActivityCreated sets the column count once the controller is found.
 * setDeck can replace the grid contents at any time. Subclasses choose the layout and finish the
 * header.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.data.CardGridAdapter;
import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectDeckActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;

public abstract class DeckDetailFragment extends Fragment {

	protected CardGameControllerFragment mControllFragment;
	protected CardGridAdapter mAdapter;
	protected GridView mGridView;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// レイアウトの生成
		View v = inflater.inflate(getContentView(), null);

		// コントロールの展開
		Deck deck = Deck.getEditDeck();
		mGridView = (GridView) v.findViewById(R.id.deck_list);

		// An adapter kept from an earlier view is reattached; otherwise one is built from the
		// current edit deck.
		if (null == mAdapter) {
			setDeck(Deck.getEditDeck());
		}
		else {
			mGridView.setAdapter(mAdapter);
		}

		// 設定データの展開
		deck.updateDeckInfo(getActivity(), null);

		FrameLayout titleLayout = (FrameLayout) v.findViewById(R.id.deck_title);
		View title = inflater.inflate(R.layout.listitem_deck_item, titleLayout);
		SelectDeckActivity.DeckDataHolder holder = new SelectDeckActivity.DeckDataHolder(title, false);

		// 情報の展開
		holder.mMainText.setText(deck.getTitle());
		holder.mSubText.setText(deck.getRegulation().name);
		holder.mSub2Text.setText(getResources().getString(deck.isDeck() ? R.string.deck_ok : R.string.deck_ng));
		setTitle(holder, deck);
		
		// The file path is stored on the button as its tag, so the click handler rereads the deck
		// from disk instead of using this in-memory deck.
		holder.mEditButton.setTag(deck.getFilePath());
		holder.mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object data = v.getTag();
				if (null != data && data instanceof String) {
					String path = (String)data;
					Deck deck = Deck.readDeckFile(getActivity(), path);
					File f = new File(path);
					// A failed read and a missing file both end in the same toast, with no
					// navigation.
					if (deck == null || !f.exists()) {
						Toast.makeText(getActivity(), "ファイルが見つかりませんでした。", Toast.LENGTH_LONG).show();
						return;
					}
					Deck.startLoadDeck(getActivity(), deck);
					Intent intent = new Intent(getActivity(), ShowCardListActivity.class);
					// The regulation id is read from Deck.getEditDeck() only after startLoadDeck
					// has run with the reread deck.
					intent.putExtra("REGULATION", Deck.getEditDeck().getRegulation().id);
					intent.putExtra("IS_EDITABLE", true);
					startActivity(intent);
				}
			}
		});

		return v;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Clearing the adapter means the next onCreateView builds a fresh one from the edit deck;
		// finish() then closes the host activity whenever this fragment pauses.
		mAdapter = null;
		getActivity().finish();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mControllFragment = (CardGameControllerFragment)getFragmentManager().findFragmentByTag("MANAGER");

		// 列数の設定
		if(null != mControllFragment) {
			// Tablets get ten columns and other devices five; without a controller the grid keeps
			// whatever count the layout set.
			if(mControllFragment.isTablet()) mGridView.setNumColumns(10);
			else mGridView.setNumColumns(5);
		}


		super.onActivityCreated(savedInstanceState);
	}

	public boolean setDeck(Deck deck) {
		boolean ret = true;

		// ソートデータの生成
		CardListInfo[] cards = deck.getSortedCardList();
		CardListSortInfo info = new CardListSortInfo();
		info.noSort(cards, "デッキ　詳細");

		// 表示データの生成
		mAdapter = new CardGridAdapter(info, null);

		// mGridView is still null when setDeck runs before onCreateView; the adapter is then
		// attached there instead.
		if(null != mGridView) {
			mGridView.setAdapter(mAdapter);
		}

		return ret;
	}

	protected abstract void setTitle(SelectDeckActivity.DeckDataHolder holder, Deck deck);
	protected abstract int getContentView();
}
