/*
 * Lists saved decks under a fixed first row that creates a new deck. Every tap and context-menu
 * action goes to the shared controller as an event, and the controller passes it back to
 * onStateChange. Deck rows arrive as LOAD_DECK_INFO events, each one appending a row. A
 * DeckCheckLoader built with the controller starts in onActivityCreated and restarts on each
 * onResume. mDeckList holds the rows shown and mDeck the matching decks shifted by one, so deck i
 * sits at row i + 1, and each add and remove here keeps both lists in step.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.DeckCheckLoader;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectRegulationActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.utool.library.view.dialog.TextImpotDialog;

public class DeckListFragment extends ListFragment
	implements CardGameControllerFragment.CardStateChangeListener, LoaderManager.LoaderCallbacks<String>{

	private static final String REGURATION = "reguration";
	private static final String TITLE = "title";
	private static final String ICON = "icon";
	/**
	 * Indexed by a regulation's type for decks without a thumbnail; index 0 is the icon of the
	 * new-deck row.
	 */
	private static final int[] REGULATIO_PICTURE = {0, R.drawable.title, R.drawable.nstd, R.drawable.std};
	private CardGameControllerFragment mController;
	private SimpleAdapter mAdapter;
	/**
	 * mDeck.get(i) is the deck for list row i + 1, because row 0 of mDeckList is the new-deck
	 * entry.
	 */
	private ArrayList<Deck> mDeck;
	private ArrayList<HashMap<String, Object>> mDeckList;
	private Deck mSelectDeck = null;
	private static final String TAG = "DeckListFragment"; 
	private static final boolean DEBUG = true;
	private DeckCheckLoader mLoader;

	private int mDialogMode = 0;

	private static final String DIALOG_MODE = "name_dialog";
	private static final String SELECT_POS = "select_pos";


	/**
	 * -1 means no deck row is selected; otherwise it is a list row of at least 1, set from the
	 * context menu.
	 */
	private int mSelectPos = -1;
	private static final String COPY_DIALOG_TAG = "copy_name_input";
	private static final String RENAME_DIALOG_TAG = "rename_name_input";
	
	private static final int MENU_COPY = 1;	
	private static final int MENU_CHANGE_NAME = 2;
	private static final int MENU_DELETE = 3;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// 各種値の復元
		if(null != savedInstanceState && !savedInstanceState.isEmpty()) {

			// Only the dialog mode and the row are restored; mSelectDeck starts null again, so a
			// FINISH_TEXT_EDIT after re-creation takes the internal-state-error branch.
			mDialogMode = savedInstanceState.getInt(DIALOG_MODE, 0);
			mSelectPos = savedInstanceState.getInt(SELECT_POS, -1);
		}

		// コントローラーの確保
		mController = (CardGameControllerFragment)getFragmentManager().findFragmentByTag("MANAGER");
		// All six events come back to onStateChange and are released together in onDestroy.
		mController.addEventListener(CardEvent.LOAD_DECK_INFO, this);
		mController.addEventListener(CardEvent.SELECT_DECK, this);
		mController.addEventListener(CardEvent.COPY_DECK, this);
		mController.addEventListener(CardEvent.CHANGE_NAME_DECK, this);
		mController.addEventListener(CardEvent.DELETE_DECK, this);
		mController.addEventListener(CardEvent.FINISH_TEXT_EDIT, this);

		mDeckList = new ArrayList<HashMap<String,Object>>();
		mDeck = new ArrayList<Deck>();
		HashMap<String, Object> map = new HashMap<String, Object>();

		// Row 0 is the new-deck entry and has no matching Deck in mDeck.
		map.put(ICON, REGULATIO_PICTURE[0]);
		map.put(TITLE, "新規作成");
		map.put(REGURATION, "新しくデッキを作成します");

		mDeckList.add(map);

		// The adapter binds the ICON, TITLE and REGURATION keys of each map, in that order, to the
		// icon, title and regulation views of reguration_item.
		mAdapter = new SimpleAdapter(getActivity(), mDeckList, R.layout.reguration_item,
				new String[] {ICON, TITLE, REGURATION}, new int[] {R.id.iconView, R.id.title_text, R.id.reguration_text}
		);

		// ListViewをタップした時の処理
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if(null != mController) {
					// The position is sent as obj and unboxed again under SELECT_DECK.
					mController.sendEvent(CardEvent.SELECT_DECK, null, position);
				}
			}
		});

		setListAdapter(mAdapter);

		// ローダーの作成 初回
		getLoaderManager().initLoader(1, null, this);


		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onActivityCreated");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(DIALOG_MODE, mDialogMode);
		outState.putInt(SELECT_POS, mSelectPos);
	}


	@Override
	public void onResume() {
		super.onResume();

		registerForContextMenu(getListView());

		// 新しくリストを作成
		mDeckList.clear();
		mDeck.clear();

		mDeckList.clear();
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put(ICON, REGULATIO_PICTURE[0]);
		map.put(TITLE, "新規作成");
		map.put(REGURATION, "新しくデッキを作成します");
		mDeckList.add(map);


		// ローダーの作成 再作成
		getLoaderManager().restartLoader(1, null, this);
	}


	@Override
	public void onPause() {
		super.onPause();

		unregisterForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if( menuInfo instanceof AdapterView.AdapterContextMenuInfo ) {

			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// Row 0, the new-deck entry, gets no menu; row n maps to mDeck index n - 1, e.g. row 3
			// is mDeck.get(2).
			if(adapterContextMenuInfo.position > 0) {
				Deck deck = mDeck.get(adapterContextMenuInfo.position - 1);
				if(null != deck) {
					menu.setHeaderTitle(deck.getTitle());
					// Kept for DELETE_DECK and FINISH_TEXT_EDIT, which act on this selection.
					mSelectPos = adapterContextMenuInfo.position;
					mSelectDeck = deck;
					menu.add(Menu.NONE, MENU_COPY, 0, "デッキ複製");
					menu.add(Menu.NONE, MENU_CHANGE_NAME, 0, "デッキ名変更");
					menu.add(Menu.NONE, MENU_DELETE, 0, "デッキ削除");
				}
			}
		}

	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		// The menu items only raise events; the work happens when the controller hands them back
		// to onStateChange.
		case MENU_COPY:
			if(null != mController) {
				mController.sendEvent(CardEvent.COPY_DECK, null, null);
			}
			break;
		case MENU_CHANGE_NAME:
			if(null != mController) {
				mController.sendEvent(CardEvent.CHANGE_NAME_DECK, null, null);
			}
			break;
		case MENU_DELETE:
			if(null != mController) {
				mController.sendEvent(CardEvent.DELETE_DECK, null, null);
			}
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onStateChange(int eventID, String msg, Object obj) {

		if(eventID == CardEvent.LOAD_DECK_INFO) {

			// デッキデータの追加
			Deck deck = (Deck)obj;
			CardInfoTable.RegulationList.Regulation reg = deck.getRegulation();
			HashMap<String, Object> map = new HashMap<String, Object>();

			// サムネイルがあれば使う
			String pic = deck.getThumbnail();
			if(null == pic) {
				map.put(ICON, REGULATIO_PICTURE[reg.type]);

			}
			else {
				// A Uri built from the thumbnail path takes the place of a resource id;
				// SimpleAdapter shows a non-integer value in an ImageView as an image URI.
				map.put(ICON, Uri.parse(new File(pic).toString()));
			}

			map.put(TITLE, msg);
			map.put(REGURATION, reg.name);

			mDeckList.add(map);
			mDeck.add(deck);

			if(null != mAdapter) {
				mAdapter.notifyDataSetChanged();
			}
		}
		else if(eventID == CardEvent.SELECT_DECK) {


			// 内部状態の解析
			int pos = (Integer)obj;

			// Row 0 opens regulation selection in MODE_NEW to create a deck.
			if(0 == pos) {

				Intent intent = new Intent(getActivity(), SelectRegulationActivity.class);
				intent.putExtra(SelectRegulationActivity.MODE, SelectRegulationActivity.MODE_NEW);
				startActivity(intent);
			}
			else {

				// pos is a list row, so its deck sits one index lower, e.g. tapping row 1 opens
				// mDeck.get(0).
				Deck deck = mDeck.get(pos - 1);
				File f = new File(deck.getFilePath());
				// The file is checked on disk at tap time rather than at load time; a missing file
				// stops here with a toast.
				if (!f.exists()) {
					Toast.makeText(getActivity(), "ファイルが見つかりませんでした。", Toast.LENGTH_LONG).show();
					return;
				}
				// startLoadDeck runs before the regulation id is read from Deck.getEditDeck(), the
				// same order the deck detail edit button uses.
				Deck.startLoadDeck(getActivity(), deck);
				Intent intent = new Intent(getActivity(), ShowCardListActivity.class);
				intent.putExtra("REGULATION", Deck.getEditDeck().getRegulation().id);
				intent.putExtra("IS_EDITABLE", true);
				startActivity(intent);
			}


		}
		else if(eventID == CardEvent.COPY_DECK) {

			// ダイアログを起動
			mDialogMode = 1;
			TextImpotDialog dialog = new TextImpotDialog();

			Bundle bundle = new Bundle();
				bundle.putString("title", "複製先のデッキ名を入力して下さい");
				// The same tags come back as msg in FINISH_TEXT_EDIT to tell copy from rename.
				bundle.putString("tag", COPY_DIALOG_TAG);

			dialog.setArguments(bundle);
			dialog.show(getFragmentManager(), COPY_DIALOG_TAG);

		}
		else if(eventID == CardEvent.CHANGE_NAME_DECK) {
			// ダイアログを起動
			mDialogMode = 2;
			TextImpotDialog dialog = new TextImpotDialog();

			Bundle bundle = new Bundle();
				bundle.putString("title", "変更後のデッキ名を入力して下さい");
				bundle.putString("tag", RENAME_DIALOG_TAG);

			dialog.setArguments(bundle);
			dialog.show(getFragmentManager(), RENAME_DIALOG_TAG);
		}
		else if(eventID == CardEvent.DELETE_DECK) {

			// A delete raised without a context-menu selection only clears the selection.
			if(null != mSelectDeck) {

				// ファイルを削除
				Deck.removeDeck(getActivity(), mSelectDeck);
				// mSelectPos indexes mDeckList directly and mDeck one lower, e.g. deleting row 2
				// removes mDeckList index 2 and mDeck index 1.
				mDeckList.remove(mSelectPos);
				mDeck.remove(mSelectPos - 1);

				mAdapter.notifyDataSetChanged();
			}

			// The selection is cleared after each delete, so a later copy or rename needs a fresh
			// long-press.
			mSelectDeck = null;
			mSelectPos = -1;
		}
		else if(eventID == CardEvent.FINISH_TEXT_EDIT) {

			// Both checks must pass; a null selection or a -1 position falls through to the
			// state-error toast below.
			if(null != mSelectDeck && mSelectPos >= 0) {

				// 名前を抽出
				String name = (String)obj;

				// 同じ名前のデッキが存在しないことを確認
				File file = new File(CardGameInfo.getDeckPath() + name + "." + CardGameInfo.getExtension());
				// A name with a path separator would leave the deck folder.
				if(file.exists() || name.contains(File.separator)) {
					Toast.makeText(getActivity(), "既に登録されているデッキ名か、無効な文字が使われています", Toast.LENGTH_LONG).show();
				}
				else {

					// msg carries the dialog tag; a tag that matches neither copy nor rename does
					// nothing.
					if(msg.equals(COPY_DIALOG_TAG)) {

						// 名前が変更されたデッキをコピー
						Deck deck = Deck.copyDeck(getActivity(), mSelectDeck, file, name);
						if(null != deck) {

							// データのコピー
							HashMap<String, Object> baseMap = mDeckList.get(mSelectPos);

							// The copy reuses the source row's icon and regulation text and is
							// appended at the end, not next to the source.
							HashMap<String, Object> map = new HashMap<String, Object>();

							map.put(ICON, baseMap.get(ICON));
							
							map.put(TITLE, name);
							map.put(REGURATION, baseMap.get(REGURATION));

							mDeckList.add(map);
							// Appending to both lists places the new deck at row mDeck.size(), one
							// above its index in mDeck.
							mDeck.add(deck);

							mAdapter.notifyDataSetChanged();
						}

					}
					else if(msg.equals(RENAME_DIALOG_TAG)) {

						// 名前が変更されたデッキをコピー
						Deck deck = Deck.copyDeck(getActivity(), mSelectDeck, file, name);
						if(null != deck) {

							// 既存のデータを削除
							Deck.removeDeck(getActivity(), mSelectDeck);

							// 表示データの変更
							HashMap<String, Object> map = mDeckList.get(mSelectPos);
							map.put(TITLE, name);
							mDeck.remove(mSelectPos - 1);
							mDeck.add(mSelectPos - 1, deck);

							// UIの変更
							mAdapter.notifyDataSetChanged();

						}

					}
				}

			}
			else {

				// 再表示
				Toast.makeText(getActivity(), "内部状態エラー、再操作をして下さい。", Toast.LENGTH_LONG).show();
			}


		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();

		mAdapter = null;

		if(null != mController) {
			// A single call with no event id releases the listener registered for all six events
			// in onActivityCreated.
			mController.removeEventListener(this);
		}
		mController = null;
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onCreateLoader");

		if(null != mLoader) {
			mLoader.cancelLoad();
		}
		mLoader = new DeckCheckLoader(getActivity(), mController);

		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onCreateLoader");
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onLoadFinished");
		// The result string is not used. Rows arrive through LOAD_DECK_INFO instead.
		mLoader = null;
		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onLoadFinished");
	}


	/**
	 * 新しくデッキデータを読み込み直すとき
	 */
	@Override
	public void onLoaderReset(Loader<String> loader) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onLoaderReset");
		if(null != mLoader) {
			mLoader.cancelLoad();
		}
		mLoader = null;
		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onLoaderReset");
	}
}
