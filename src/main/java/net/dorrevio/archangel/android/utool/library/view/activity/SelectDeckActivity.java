/*
 * Lists the user's saved decks from the deck history content provider, ordered either newest first
 * or grouped by regulation. onResume reads the rows through getDeckInfoFromDB. When there are
 * none, or changeList() has raised mIsChange, it restarts a DeckCheckLoader behind a progress
 * dialog, and onLoadFinished reads the provider again on the main thread. The chosen ordering is
 * stored in default shared preferences and reapplied by changeList(list, mode) on every read and
 * every toggle. mHistoryInfo is the list the adapter draws. Tapping a row opens the deck's
 * details, and its edit button loads the deck into the card list editor.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable.RegulationList;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY.DeckHistoryInfo;
import net.dorrevio.archangel.android.utool.library.view.DeckCheckLoader;
import net.dorrevio.archangel.android.utool.library.view.ViewUtil;

public class SelectDeckActivity extends Activity implements LoaderManager.LoaderCallbacks<String>{
	private static final String TAG = "SelectDeckActivity";
	private static final boolean DEBUG = true;
	private CardGameControllerFragment mController;
	private CardGameInfo.SelectDeckActivityInfo mInfo;
	private Handler mHandler = new Handler();
	/**
	 * Static, so the flag is shared by every instance of this screen. While it is set, each
	 * onResume forces a rescan. It is cleared only when onLoadFinished reads at least one row.
	 */
	private static boolean mIsChange = false;
	private DeckCheckDialog mDialog;
	private DeckCheckLoader mLoader;
	private ArrayList<DeckHistoryInfo> mHistoryInfo = new ArrayList<DeckHistoryInfo>();
	/**
	 * Indexed by Regulation.type in onBindViewHolder; slot 0 holds 0 rather than a drawable.
	 */
	public final static int[] REGULATIO_PICTURE = new int[]{0, R.drawable.title, R.drawable.nstd, R.drawable.std, R.drawable.ic_regulation_clan, R.drawable.ic_regulation_g};
	/**
	 * Mode values are stored under HISTORY_MODE and select the ordering used in changeList(list,
	 * mode).
	 */
	private static final int MODE_HISTORY = 0;
	private static final int MODE_TITLE = 1;
	private int mMode = MODE_HISTORY;
	protected DeckListAdapter mDeckAdapter;
	protected RecyclerView mDeckList;
	private static final String DECK_CHECK = "deck_check_dialog";
	protected LayoutManager mDeckLayoutManager;
	private ImageButton mSortButton;
	private TextView mNotingData;	
	private static final String HISTORY_MODE = "history_mode";

	/**
	 * Only raises the flag; the rescan happens at the next onResume.
	 */
	public static void changeList(){
		mIsChange = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start onCreate");
		super.onCreate(savedInstanceState);
		FragmentManager manager = getFragmentManager();
		/* データのロード */

		mInfo = CardGameInfo.getSelectDeckActivityInfo();
		// The layout comes from mInfo, so any of the views looked up below may be absent; each
		// lookup is null-checked before use.
		mInfo.setFragmentController(manager);
		setContentView(mInfo.getContentView());

		// May be null; it is passed unchanged to DeckCheckLoader.
		mController = (CardGameControllerFragment) manager.findFragmentByTag("MANAGER");
		if (mController != null) {
		}
		// A scan dialog restored after a rotation is dismissed like the one this screen shows.
		mDialog = (DeckCheckDialog) manager.findFragmentByTag(DECK_CHECK);

		ImageButton btn =  (ImageButton)findViewById(R.id.new_deck);
		if(btn != null){
			btn.setOnClickListener(null);
			btn.setImageBitmap(ViewUtil.changeSizeButton(this, R.drawable.ic_action_new, 1.5));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					/* デッキ作成を選択したので、新規デッキ作成処理を開始する */
					Intent intent = new Intent(SelectDeckActivity.this, SelectRegulationActivity.class);
					/* 作成元のActivityを伝える */
					intent.putExtra(SelectRegulationActivity.MODE, SelectRegulationActivity.MODE_NEW);
					startActivity(intent);
				}
			});
		}

		btn =  (ImageButton)findViewById(R.id.change_list_format);
		if(btn != null){
			SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
			// The mode is read here so the first toggle starts from the stored value.
			mMode = prefer.getInt(HISTORY_MODE, MODE_HISTORY);
			btn.setOnClickListener(null);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips between the two modes and shows the icon of the new mode; any other
					// stored value is left as is.
					if(mMode == MODE_HISTORY){
						mMode = MODE_TITLE;
						if(mSortButton != null){
							mSortButton.setImageBitmap(ViewUtil.changeSizeButton(SelectDeckActivity.this, R.drawable.ic_action_title, 1.5));
						}
					}else if(mMode == MODE_TITLE){
						mMode = MODE_HISTORY;
						if(mSortButton != null){
							mSortButton.setImageBitmap(ViewUtil.changeSizeButton(SelectDeckActivity.this, R.drawable.ic_action_history, 1.5));
						}
					}
					SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(SelectDeckActivity.this);
					Editor edit = prefer.edit();
					// commit() writes synchronously, so the next read in getDeckInfoFromDB sees
					// the new mode.
					edit.putInt(HISTORY_MODE, mMode).commit();

					// Re-sorts the shown list in place; no provider query is needed.
					changeList(mHistoryInfo, mMode);
					mDeckAdapter.notifyDataSetChanged();
				}
			});
			// Kept so onResume and the toggle can change the icon after onCreate.
			mSortButton = btn;
		}
		
		btn =  (ImageButton)findViewById(R.id.refresh);
		if(btn != null){
			btn.setOnClickListener(null);
			btn.setImageBitmap(ViewUtil.changeSizeButton(this, R.drawable.ic_action_refresh, 2.0));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Using the same id replaces any running scan; onCreateLoader then cancels the
					// old loader and swaps the dialog.
					getLoaderManager().restartLoader(1, null, SelectDeckActivity.this);
				}
			});
		}

		mNotingData = (TextView)findViewById(R.id.emptyTextView);
		mDeckList = (RecyclerView)findViewById(R.id.deck_list);
		if(mDeckList != null){
			mDeckLayoutManager = new LinearLayoutManager(this);
			mDeckList.setLayoutManager(mDeckLayoutManager);
			mDeckList.setHasFixedSize(true);	// アイテムの大きさが変わらないなら true
			mDeckAdapter = new DeckListAdapter();
			mDeckList.setAdapter(mDeckAdapter);
		}
		UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the mode and its icon each time the screen returns.
		mMode = prefer.getInt(HISTORY_MODE, MODE_HISTORY);
		if(mMode == MODE_HISTORY){
			if(mSortButton != null){
				mSortButton.setImageBitmap(ViewUtil.changeSizeButton(SelectDeckActivity.this, R.drawable.ic_action_history, 1.5));
			}
		}else if(mMode == MODE_TITLE){
			if(mSortButton != null){
				mSortButton.setImageBitmap(ViewUtil.changeSizeButton(SelectDeckActivity.this, R.drawable.ic_action_title, 1.5));
			}
		}
		ArrayList<DeckHistoryInfo> info = getDeckInfoFromDB();
		// While a scan runs, the empty text is shown and the list hidden. onLoadFinished reveals
		// the list again only if rows are found.
		if(info == null || mIsChange){
			mNotingData.setVisibility(View.VISIBLE);
			mDeckList.setVisibility(View.GONE);
			getLoaderManager().restartLoader(1, null, this);
		}else{
			mNotingData.setVisibility(View.GONE);
			mDeckList.setVisibility(View.VISIBLE);
			// The fresh rows, already sorted by getDeckInfoFromDB, replace the shown list.
			mHistoryInfo = info;
		}
		
		if(mDeckAdapter!= null){
			mDeckAdapter.notifyDataSetChanged();
		}
	}
	
	protected ArrayList<DeckHistoryInfo> getDeckInfoFromDB(){
		UtoolLog.LogI(DEBUG, TAG, "start getDeckInfoFromDB");
		//マイデッキを取得する
		ArrayList<DeckHistoryInfo> info = null;
		Cursor c = null;
		try{
			// Columns are read by position below, so FULL_SELECTION must yield, in order: id,
			// name, full path, regulation, last update, info1, info2 and the deck flag.
			c = getContentResolver().query(DECK_HISTORY.CONTENT_URI, DECK_HISTORY.FULL_SELECTION, null, null, "last_update DESC");
			if(c != null && c.getCount() > 0){
				UtoolLog.LogI(DEBUG, TAG, "dataCount = " + c.getCount());
				info = new ArrayList<DeckHistoryInfo>();
				// A relative move back from the start position leaves the cursor before the first
				// row, so moveToNext begins at row 0.
				c.move(-1);
				while(c.moveToNext()){
					DeckHistoryInfo history = new DECK_HISTORY.DeckHistoryInfo();
					int index = 0;
					history.id = c.getLong(index++);
					history.name = c.getString(index++);
					history.fullPath = c.getString(index++);
					history.reguration = c.getString(index++);
					history.lastUpdate = c.getLong(index++);
					history.info1 = c.getString(index++);
					history.info2 = c.getString(index++);
					// Any stored value other than 1 counts as false.
					history.isDeck = (c.getInt(index++) == 1);

					// Picks the row's image: a non-empty info2 is used as a picture name.
					// Otherwise a non-empty info1 without '-' is parsed as a drawable resource id
					// (e.g. "12" gives picture_res 12), and one containing '-' is used as a
					// picture name. A non-numeric info1 without '-' throws; the catch below then
					// ends reading and keeps the rows collected so far.
					if(history.info2 != null && !history.info2.isEmpty()){
						history.picture = history.info2;
					}else{
						if(history.info1 != null && !history.info1.isEmpty()){
							if(history.info1.indexOf("-") == -1){
								history.picture_res = Integer.valueOf(history.info1);
							}else{
								history.picture = history.info1;
							}
						}
					}
					info.add(history);
				}
			}
		}catch(Exception e){

		}finally{
			// Closes the cursor on success and on exception alike.
			if(c != null){
				c.close();
			}
		}
		// Returns null when the query gave no rows or a null cursor; callers treat null as
		// "nothing stored".
		if(info != null){
			UtoolLog.LogI(DEBUG, TAG, "info count = " + info.size());
			SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
			mMode = prefer.getInt(HISTORY_MODE, MODE_HISTORY);

			changeList(info, mMode);
		}
		UtoolLog.LogI(DEBUG, TAG, "end   getDeckInfoFromDB");
		return info;
	}
	
	/**
	 * MODE_HISTORY sorts by last update, newest first. MODE_TITLE first sorts the same way, then
	 * buckets rows by regulation in first-seen order and orders the buckets by size, largest
	 * first. Collections.sort is stable, so buckets of equal size keep the order of their newest
	 * deck. Example: A(t5), B(t4), A(t3), C(t2), B(t1) gives buckets A[5,3], B[4,1], C[2], output
	 * A5 A3 B4 B1 C2. Any other mode leaves the list untouched.
	 */
	protected void changeList(ArrayList<DeckHistoryInfo> list, int mode){
		if(list != null){
			if(mode == MODE_HISTORY){
				Collections.sort(list, new HistoryComprator());
			}else if(mode == MODE_TITLE){
				Collections.sort(list, new HistoryComprator());
				ArrayList<ArrayList<DeckHistoryInfo>> sortList = new ArrayList<ArrayList<DeckHistoryInfo>>();
				ArrayList<String> titleList = new ArrayList<String>();
				for(DeckHistoryInfo info : list){
					// indexOf compares with equals, so rows with a null regulation share one
					// bucket.
					int pos = titleList.indexOf(info.reguration);
					ArrayList<DeckHistoryInfo> hisList;
					if(pos == -1){
						hisList = new ArrayList<DeckHistoryInfo>();
						sortList.add(hisList);
						titleList.add(info.reguration);
					}else{
						hisList = sortList.get(pos);
					}
					hisList.add(info);
				}
				Collections.sort(sortList, new TitleComprator());
				// The list is refilled in place, so references to it, such as mHistoryInfo, see
				// the new order.
				list.clear();
				for(ArrayList<DeckHistoryInfo> d : sortList){
					list.addAll(d);
				}

			}
		}
	}

	/**
	 * Orders regulation buckets by size, larger first; equal sizes compare as 0.
	 */
	public static class TitleComprator implements Comparator<ArrayList<DeckHistoryInfo>>{
		@Override
		public int compare(ArrayList<DeckHistoryInfo> lhs,
				ArrayList<DeckHistoryInfo> rhs) {
			if(lhs.size() < rhs.size()){
				return 1;
			}else if(lhs.size() > rhs.size()){
				return -1;
			}else{
				return 0;
			}
		}
	}

	/**
	 * Orders by lastUpdate descending; equal timestamps compare as 0.
	 */
	public static class HistoryComprator implements Comparator<DeckHistoryInfo>{
		@Override
		public int compare(DeckHistoryInfo lhs, DeckHistoryInfo rhs) {
			if(lhs.lastUpdate < rhs.lastUpdate){
				return 1;
			}else if(lhs.lastUpdate > rhs.lastUpdate){
				return -1;
			}else{
				return 0;
			}
		}
	}
	

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onCreateLoader");
		// Cancels the previous scan so only one loader writes results at a time.
		if(mLoader != null){
			mLoader.cancelLoad();
		}
		// Also dismisses a dialog restored after rotation before a new one is shown.
		if(mDialog != null){
			mDialog.dismiss();
		}
		mDialog = new DeckCheckDialog();
		mDialog.show(getFragmentManager(), DECK_CHECK);

		mLoader = new DeckCheckLoader(this, mController);
		// The loader does not start on its own, so loading is forced here. mLoader tracks it until
		// it finishes or is reset.
		mLoader.forceLoad();
		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onCreateLoader");
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onLoadFinished");
		// Cleared so a later onCreateLoader does not cancel an already finished loader.
		mLoader = null;
		// The loader's String result is ignored; the list is read from the provider again. The
		// work is posted because a DialogFragment cannot be dismissed inside onLoadFinished, where
		// fragment transactions are not allowed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mDialog != null){
					mDialog.dismiss();
				}
				ArrayList<DeckHistoryInfo> info = getDeckInfoFromDB();
				// With no rows, mIsChange stays set and the list stays hidden, so the next
				// onResume scans again.
				if(info == null || info.size() == 0){
					Toast.makeText(SelectDeckActivity.this, R.string.searching_deckdata_nodata, Toast.LENGTH_LONG).show();
					mNotingData.setVisibility(View.VISIBLE);
				}else{
					mHistoryInfo = info;
					mDeckList.setVisibility(View.VISIBLE);
					mDeckAdapter.notifyDataSetChanged();
					mNotingData.setVisibility(View.GONE);
					mIsChange = false;
				}
			}
		});
		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onLoadFinished");
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		UtoolLog.LogI(DEBUG, TAG, "start DeckListFragment onLoaderReset");
		// A reset also cancels any scan still running and clears mLoader, like a finish. The
		// dialog is dismissed through the handler for the same reason as in onLoadFinished.
		if(mLoader != null){
			mLoader.cancelLoad();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mDialog != null){
					mDialog.dismiss();
				}
				if(mDeckAdapter != null){
					mDeckAdapter.notifyDataSetChanged();
				}
			}
		});
		mLoader = null;
		UtoolLog.LogI(DEBUG, TAG, "end   DeckListFragment onLoaderReset");
	}
	
	private void makeList(ArrayList<DeckHistoryInfo> info){
		mHistoryInfo = info;
	}

	/**
	 * A spinner that cannot be cancelled, so the user waits until onLoadFinished or onLoaderReset
	 * dismisses it.
	 */
	public static class DeckCheckDialog extends DialogFragment{
		private Dialog mDialog;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getResources().getString(R.string.searching_deckdata_dialog_title));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.searching_deckdata_dialog));
			mDialog = dialog;
			return mDialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Drops the reference to the closed dialog before the framework handles the dismissal.
			mDialog = null;
			super.onDismiss(dialog);
		}
	}

	/**
	 * onBindViewHolder sets mDeckPath before any click. A row click reads that file and opens the
	 * detail screen, or shows a toast if the file cannot be read.
	 */
	public static class DeckDataHolder extends RecyclerView.ViewHolder  implements OnClickListener{
		public TextView mMainText;
		public TextView mSubText;
		public TextView mSub2Text;
		public ImageView mIconView;
		public String mDeckPath;
		public ImageButton mEditButton;


		public DeckDataHolder(View v, boolean clickable) {
			super(v);
			mMainText = (TextView)v.findViewById(R.id.title_text);
			mSubText = (TextView)v.findViewById(R.id.reguration_text);
			mSub2Text = (TextView)v.findViewById(R.id.maker_text);
			mIconView = (ImageView)v.findViewById(R.id.iconView);
			mEditButton = (ImageButton)v.findViewById(R.id.deck_edit);
			if(clickable){
				v.setOnClickListener(this);
			}
		}

		public void onClick(View v) {
			Deck deck = Deck.readDeckFile(v.getContext(), mDeckPath);
			if(deck == null){
				Toast.makeText(v.getContext(), R.string.searching_deckdata_nodata, Toast.LENGTH_LONG).show();
			}else{
				DeckDetailActivity.startActivity(v.getContext(), deck);
			}
		}
	}

	public class DeckListAdapter extends RecyclerView.Adapter<DeckDataHolder>{

		@Override
		public int getItemCount() {
			int count = 0;
			if(mHistoryInfo != null){
				count = mHistoryInfo.size();
			}
			return count;
		}

		@Override
		public void onBindViewHolder(DeckDataHolder holder, final int pos) {
			if(mHistoryInfo != null){
				DeckHistoryInfo info = mHistoryInfo.get(pos);
				holder.mDeckPath = info.fullPath;
				holder.mMainText.setText(info.name);
				holder.mSubText.setText(info.reguration);
				holder.mSub2Text.setText(getResources().getString((info.isDeck ? R.string.deck_ok : R.string.deck_ng)));
				if(info.picture_res > 0){
					holder.mIconView.setImageDrawable(getResources().getDrawable(info.picture_res));
				}else if(info.picture != null){
					holder.mIconView.setImageBitmap(CardGameInfo.getCardImageBitmap(SelectDeckActivity.this, info.picture));
				}else{
					RegulationList.Regulation reg = RegulationList.getRegulationFromTitle(SelectDeckActivity.this, info.reguration);
					holder.mIconView.setImageResource(REGULATIO_PICTURE[reg.type]);
				}
				// The position is stored in the tag and read back at click time. After a removal,
				// notifyDataSetChanged rebinds every row, so the tags again match the list.
				holder.mEditButton.setTag(pos);
				holder.mEditButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mHistoryInfo != null){
							Object data = v.getTag();
							if(data != null && data instanceof Integer) {
								int i = (Integer) data;
								DeckHistoryInfo info = mHistoryInfo.get(i);
								Deck deck = Deck.readDeckFile(SelectDeckActivity.this, info.fullPath);
								// When the deck file cannot be read or no longer exists, the row
								// is removed only from mHistoryInfo; the provider rows are not
								// touched here.
								if (deck == null) {
									Toast.makeText(SelectDeckActivity.this, "デッキの保存場所が前回の保存場所から変更されています。\nリフレッシュボタンで再読み込みをかけて下さい。", Toast.LENGTH_LONG).show();
									mHistoryInfo.remove(i);
									mDeckAdapter.notifyDataSetChanged();
								} else {
									File f = new File(deck.getFilePath());
									if(!f.exists()){
										Toast.makeText(SelectDeckActivity.this, "デッキの保存場所が前回の保存場所から変更されています。\nリフレッシュボタンで再読み込みをかけて下さい。", Toast.LENGTH_LONG).show();
										mHistoryInfo.remove(i);
										mDeckAdapter.notifyDataSetChanged();
									}else {
										// startLoadDeck must run first, because Deck.getEditDeck()
										// supplies the regulation id passed to the editor.
										Deck.startLoadDeck(SelectDeckActivity.this, deck);
										Intent intent = new Intent(SelectDeckActivity.this, ShowCardListActivity.class);
										intent.putExtra("REGULATION", Deck.getEditDeck().getRegulation().id);
										intent.putExtra("IS_EDITABLE", true);
										startActivity(intent);
									}
								}
							}
						}
					}
				});
			}
		}

		@Override
		public DeckDataHolder onCreateViewHolder(ViewGroup group, int viewType) {
			// The view is not attached to the parent here; the RecyclerView attaches it itself.
			View v = LayoutInflater.from(group.getContext()).inflate(R.layout.listitem_deck_item, group, false);
			DeckDataHolder holder = new DeckDataHolder(v, true);
			return holder;
		}
	}
}
