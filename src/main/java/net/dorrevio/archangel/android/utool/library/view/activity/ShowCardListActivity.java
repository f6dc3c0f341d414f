/*
 * Hosts a card list screen whose layout, menus and count dialog come from a
 * CardGameInfo.ShowCardListActivityInfo, and drives a CardGameControllerFragment that it looks up
 * under the tag "MANAGER". onCreate passes the intent's editable flag and regulation to that
 * controller, registers for three events and asks CardDownloadService for card data. In edit mode
 * it saves and restores the edit deck, and its menu items save, send, print, analyze or upload
 * that deck. Back press first asks CAN_FINISH listeners, then may show a save dialog. The
 * FINISH_ACTIVITY event does the final save and the finish. The nested DeckUpdteDialog confirms
 * opening an upload URL.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardDownloadService;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardDetailInfoMap;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.dialog.AnalyzeDialog;
import net.dorrevio.archangel.android.utool.library.view.dialog.SaveorNoSaveDialog;

/**
 * カードリストを表示するActivity
 */
public class ShowCardListActivity extends Activity
    implements CardGameControllerFragment.CardStateChangeListener {

    private static final String TAG = "ShowCardListActivity";
    private static final boolean DEBUG = true;

    /** レギュレーションID用キー */
    public static final String REGULATION = "REGULATION";
    /** 編集可能フラグ用キー */
    public static final String IS_EDITABLE = "IS_EDITABLE";
    /** 枚数指定ダイアログのタグ名 */
    public static final String COUNT_DIALOG = "count_dialog";
    /** 終了処理ダイアログのタグ名 */
    public static final String FINISH_DIALOG = "finish_dialog";
    /** 終了時にファイル出力するフラグ */
    public static final String FINISH_SAVE = "save";
    /** 終了時にファイル出力しないフラグ */
    public static final String FINISH_NO_SAVE = "nosave";

    /** 選択画面（カードリスト展開）の共通コントローラ */
    protected CardGameControllerFragment mController;

    /** Activityに応じたカードリストの表示情報 */
    private CardGameInfo.ShowCardListActivityInfo mInfo;

	/**
	 * 画面生成時の処理<br>
	 *
	 * @param savedInstanceState SavedInstance
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	UtoolLog.LogI(DEBUG, TAG, "start onCreate");
        if ((savedInstanceState != null) && (!savedInstanceState.isEmpty())) {
			// Gives the bundle the class loader of the object CardGameInfo.createDeck() returns,
			// so app classes stored in the bundle can be read back. This has to happen before
			// super.onCreate reads the bundle, and only when there is saved, non-empty state.
			savedInstanceState.setClassLoader(CardGameInfo.createDeck().getClass().getClassLoader());
        }
        super.onCreate(savedInstanceState);

        // 選択画面（カードリスト展開）の共通コントローラ取得
        FragmentManager manager = getFragmentManager();

		// 操作表示を取得
		mInfo = CardGameInfo.getShowCardListActivityInfo();
		mInfo.setFragmentController(manager);

		// Viewセット
		setContentView(mInfo.getContentView());

        Intent intent = getIntent();
        // The controller is only looked up here, never created. If no fragment carries the tag
        // "MANAGER", or there is no intent, mController stays null and every later null check on
        // it skips its work, including edit-mode menus and deck save and restore.
        mController = (CardGameControllerFragment)manager.findFragmentByTag("MANAGER");
        if ((mController != null) && (intent != null)) {
            // 実行時には値が変化しない値について、コントローラに設定
            mController.setEditable(intent.getBooleanExtra(IS_EDITABLE, false));
            // A missing REGULATION extra gives regulation 0, and a missing IS_EDITABLE extra gives
            // read-only mode.
            mController.setRegulation(intent.getIntExtra(REGULATION, 0));

            // リスナ（イベント）をセット
            mController.addEventListener(CardEvent.CHANGE_DECK_COUNT_START, this);
            mController.addEventListener(CardEvent.CHANGE_DECK_COUNT_FINISH, this);
            mController.addEventListener(CardEvent.FINISH_ACTIVITY, this);

            // レギュレーション設定
            CardInfoTable.RegulationList.setDefaultRegulation(this, intent.getIntExtra(REGULATION, 0));

            // カード情報の更新要求
        	Intent updateIntent = new Intent(this, CardDownloadService.class);
        	updateIntent.putExtra(CardDownloadService.DOWNLOAD_STATE, CardDownloadService.DOWNLOAD_INTERRUPT_EXPANTION);
        	// Sends the id of the regulation object the controller now holds, so the download
        	// request follows the value set a few lines above.
        	updateIntent.putExtra(CardDownloadService.DOWNLOAD_EXPANTION_DATA, mController.getRegulation().id);
        	startService(updateIntent);
        }

		UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
    }

    /**
     * 再開時の処理。<br>
     * オプションメニューを再生成する。
     */
    @Override
    protected void onResume() {
    	UtoolLog.LogI(DEBUG, TAG, "start onResume");
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so the deck info text in the action view is
        // rebuilt whenever the screen comes back.
        invalidateOptionsMenu();
		UtoolLog.LogI(DEBUG, TAG, "end   onResume");

    }

    /**
     * 実行中断中にデータ退避を実行。
     * @param outState データ退避先
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// 編集モード時に限り、デッキ情報を保存
		if ((mController != null) && (mController.getEditable())) {
			// The edit deck is stored only in edit mode, and onRestoreInstanceState uses the same
			// condition to read it back.
			Deck.onSaveInstanceState(Deck.getEditDeck(),outState);
		}

   	}

    /**
     * 異常終了から復帰時にデータを復旧。
     * @param savedInstanceState データ退避先
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    	// 編集モード時に限り、デッキ情報を復元
		if ((mController != null) && (mController.getEditable())) {
			// Runs after onCreate, so mController has already been looked up and its editable flag
			// has already been set from the intent.
			Deck.onRestoreInstanceState(Deck.getEditDeck(),savedInstanceState);
		}
    }

    /**
     * 終了時の処理
     */
    @Override
    protected void onDestroy() {
		UtoolLog.LogI(DEBUG, TAG, "start onDestroy");
    	super.onDestroy();

    	// 不要なリスナを消す(Destroy後にもし残っていたらリリースされない)
		if (mController != null) {
			// Removes the three listeners that onCreate added, so the controller no longer calls
			// back into this finished activity.
			mController.clearEventListner();
		}

        // プリフェッチの中止
        CardDetailInfoMap.prefetchCancel();
		UtoolLog.LogI(DEBUG, TAG, "end   onDestroy");
    }

    /**
     * オプションメニュー
     * @param menu メニュー情報格納先
     * @return true:メニュー表示する false:メニュー表示しない
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = true;
    	// Only edit mode inflates the deck menu and its info action view. Otherwise the default
    	// menu result is returned.
    	if ((mController != null) && (mController.getEditable())) {
    		// オプションメニュー
    		getMenuInflater().inflate(mInfo.getMenuView(true),menu);

    		// アクションビュー
    		View v = menu.findItem(R.id.deck_info_menu).getActionView();
    		// The deck info text view inside the menu item's action view opens the same analysis
    		// dialog as the analyze menu item, but only while an edit deck exists.
    		TextView tv = (TextView)v.findViewById(R.id.deck_info);
    		tv.setOnClickListener(
    			new View.OnClickListener(){
    				public void onClick(View v) {
    					Deck deck = Deck.getEditDeck();
    					if (deck != null) {
    						DialogFragment dialog = AnalyzeDialog.getInstance(deck.getAnalyzeString());
							dialog.show(getFragmentManager(), "analyze");
    					}
    				}
    			});
    		// If there is no edit deck, the NullPointerException is swallowed and the text view
    		// keeps its inflated text while the menu still shows.
    		try {
    			Deck.getEditDeck().updateDeckInfo(this,tv);

    		} catch (NullPointerException e) {
    			// なにもしない
    		}

    	} else {
    		result = super.onCreateOptionsMenu(menu);
    	}
		return result;
    }

    /**
     * Backキー押下時に呼び出される。（finishにより閉じられる前）<br>
     * デッキ編集中の場合は、終了時の保存要否を確認するダイアログを表示する
     *
     */
    @Override
    public void onBackPressed() {

    	// With no controller there is no check at all, and back behaves as the framework default.
    	if (mController != null) {
        	// 終了してよい状態かを問い合わせる
        	CardGameControllerFragment.EventItem item = new CardGameControllerFragment.EventItem();
        	// Leaving is refused unless a listener of CAN_FINISH sets the flag to true.
        	item.flag = false;
			mController.sendEvent(CardEvent.CAN_FINISH,"",item);
        	// Leaving is refused here when no CAN_FINISH listener sets the flag to true.
        	if (!item.flag) {
            	// 終了が許可されなかったので何もしない
        		return;
        	}

        	// デッキ編集中の場合、終了時にファイル出力要否を選択
    		if ((mController.getEditable()) && (Deck.getEditDeck().isEditable())) {
	    		// The dialog is shown only when both the controller and the edit deck are
	    		// editable. The activity then stays open until a FINISH_ACTIVITY event reaches
	    		// onStateChange, where the msg value "save" causes a file write.
	    		SaveorNoSaveDialog dialog = new SaveorNoSaveDialog();
	    		dialog.show(getFragmentManager(), FINISH_DIALOG);
				// Returning here skips super.onBackPressed, so the activity is not closed by the
				// key itself.
				return;
			}
    	}

		// 終了処理
    	super.onBackPressed();
    }

    /**
     * メニュー選択時の処理
     * @param item 選択されたメニューアイテム
     * @return 常にtrue
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// 出力処理
    	if (item.getItemId() == R.id.send_menu) {
        	// ファイルを出力
        	Deck.getEditDeck().outputFile();
			// 出力したファイルを選択
			File file = new File(Deck.getEditDeck().getFilePath());

			// 選択したファイルは外部へ送信
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// The deck file is written just before this, so the stream URI points at freshly
			// written content.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType("text/plain");
			startActivity(intent);

		// 保存処理
    	} else if (item.getItemId() == R.id.save_menu) {
        	// ファイルを出力
        	Deck.getEditDeck().outputFile();

		// 印刷処理
    	} else if (item.getItemId() == R.id.printout_menu) {
        	// 印刷処理
    		String error = Deck.getEditDeck().canPrintOut();
    		// canPrintOut returns null when the deck can be printed. Otherwise it returns a
    		// message, which is shown as a long toast and the print screen is not opened.
    		if (error == null) {
    			// デッキプリントアウトアクティビティを起動
        		Intent printout = new Intent(this,DeckPrintoutActivity.class);
        		startActivity(printout);

    		} else {
    			// トーストを表示
    			Toast.makeText(getApplication(), error, Toast.LENGTH_LONG).show();
    		}

		// 分析処理
    	} else if (item.getItemId() == R.id.analyze_menu) {
        	// デッキ分析結果を表示する
        	Deck deck = Deck.getEditDeck();
        	if (deck != null){
        		// 内容表示はFragmentで行う
        		DialogFragment fragment = AnalyzeDialog.getInstance(deck.getAnalyzeString());
				fragment.show(getFragmentManager(), "analyze");
			}

		// アップロード
    	} else if (item.getItemId() == R.id.upload_menu) {
    		// チェックを実施
    		String error = Deck.getEditDeck().canPrintOut();
    		// Uploading needs the same check as printing. On failure the same kind of toast is
    		// shown instead of the confirmation dialog.
    		if (error == null) {
        		// デッキアップロードするかの確認ダイアログ
        		Bundle bundle = new Bundle();
        		bundle.putString(DeckUpdteDialog.MESSAGE,"DuelPortalへデッキ登録を行う場合はログイン済のブラウザで起動して下さい。");
        		// The message and URL travel as fragment arguments, so the dialog can rebuild
        		// itself from them.
        		bundle.putString(DeckUpdteDialog.URL,Deck.getEditDeck().getTocageUrl(this));
        		DeckUpdteDialog dialog = new DeckUpdteDialog();
        		dialog.setArguments(bundle);
        		dialog.show(getFragmentManager(),"UPDATE_DIALOG");

    		} else {
    			// トーストを表示
    			Toast.makeText(getApplication(), error, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		// その他は、表示情報側で処理
    		mInfo.onOptionsItemSelected(this, item);
    	}

        // Every item is reported as handled, including the ones passed to mInfo.
        return true;
    }

	@Override
	public void onStateChange(int eventID, String msg, Object obj) {
		// Only the three event ids registered in onCreate are expected here. Any other id matches
		// no case and is ignored.
		switch (eventID) {
		// 枚数指定ダイアログ
	    case CardEvent.CHANGE_DECK_COUNT_START:
	    {
	        Bundle bundle = new Bundle();
            // For the count dialog, msg carries the card number.
            bundle.putString("card_no",msg);
            // For CHANGE_DECK_COUNT_START, obj must be the card name as a String, and msg the card number.
            bundle.putString("card_name",(String)obj);
	        // ダイアログ表示（パラメータ取得）
	        mInfo.getDialog(bundle).show(getFragmentManager(), COUNT_DIALOG);
	    	break;
		}
	    // menu表示
	    case CardEvent.CHANGE_DECK_COUNT_FINISH:
	    	// The deck count has changed, so the menu is rebuilt and the deck info text shows the
	    	// new figures.
	    	invalidateOptionsMenu();
	    	break;

	    // 終了
	    case CardEvent.FINISH_ACTIVITY:
	    {
	    	// 保存指定時にファイル保存実行
	    	if (FINISH_SAVE.equals(msg)) {
	    		// ファイルを出力
	    		Deck.getEditDeck().outputFile();
	    	}

	    	// 終了処理
	    	Deck.finishEditDeck();
	        // Only msg equal to "save" writes the file. "nosave", null or any other value goes
	        // straight to ending the edit deck and closing the screen.
	        finish();
	    	break;
	    }
		}
	}

    /**
     * デッキアップロード確認ダイアログ
     */
    public static class DeckUpdteDialog extends DialogFragment {

    	public static final String MESSAGE = "message";
    	public static final String URL = "url";

    	/**
    	 * Kept in a field because the positive button's listener reads it later, when the button
    	 * is clicked.
    	 */
    	public String url = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	Dialog dialog = null;

        	// The arguments are used unless the saved state holds the url itself; a dialog restored
        	// after a rotation gets them back too.
        	if (savedInstanceState == null || !savedInstanceState.containsKey(URL)) {
        		// Arguments replace the saved state whenever the saved state lacks the URL key.
        		savedInstanceState = getArguments();
        	}

        	// 例外確認
        	if ((savedInstanceState == null) || (savedInstanceState.isEmpty())) {
        		// With neither saved state nor arguments there is nothing to show, so no dialog is
        		// built.
        		return null;
        	}

        	// URL取得
        	url = savedInstanceState.getString(URL,"");

        	// ダイアログ生成
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(savedInstanceState.getString(MESSAGE,""))
                   .setPositiveButton("アップデートする",
                		   new DialogInterface.OnClickListener() {
                	   			@Override
                	   			public void onClick(DialogInterface dialog, int id) {
                		   		    // A URL that was never supplied is the empty string here,
                		   		    // because getString above defaults to "".
                		   		    Uri uri = Uri.parse(url);
                		   		    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                		   		    // An ACTION_VIEW intent for the URL hands it to whatever app
                		   		    // views such links, usually a browser.
                		   		    startActivity(i);
                		   		    dialog.dismiss();
                	   		}})
                   .setNegativeButton("キャンセル",
                		   new DialogInterface.OnClickListener() {
                	   			@Override
                	   			public void onClick(DialogInterface dialog, int id) {
                	   			dialog.dismiss();
                	   		}});
            // ダイアログ生成
            dialog = builder.create();

            return dialog;
        }
    }
}
