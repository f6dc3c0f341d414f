/*
 * Builds the start menu from a layout supplied by CardGameInfo, with buttons that open the card
 * list (through SelectRegulationActivity), settings, deck and tournament screens. A download
 * button either opens the app-update page or fetches the card database. The fetch is a chain of
 * two loaders: DownloadInfoFileTask checks for an update, and when UToolApplication then reports a
 * DB download waiting, DownloadDBFileTask replaces the database file while DatabaceCopyDialog is
 * shown. onLoadFinished runs after each step and sets the other buttons by
 * UToolApplication.canUseApplication. The download button stays unclickable from the click until
 * the chain ends. Tournament data may first be fetched by TournamentDataDownloadDialog.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardDownloadService;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.TournamentInfoReceiver;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoDatabaseHelper;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.util.DownloadUtil;

/**
 * 当アプリでできる各種処理の一覧を表示させた画面を表示させるActivity。<br>
 */
public class SelectActionActivity extends Activity 
implements  LoaderManager.LoaderCallbacks<Boolean> {

    /** アクティビティのトップでテキスト情報を表示させる領域 */
    private TextView mTopActivityText;

    /** カード一覧を表示させる画面へ遷移するボタン */
    private Button mButtonViewList;

    /** 大会一覧を表示させる画面へ遷移させるボタン */
    private Button mButtonTournament;

    /** デッキ一覧を表示させる画面へ遷移するボタン */
    private Button mButtonDeck;

    /** 設定画面を表示させる画面へ遷移するボタン */
    private Button mButtonSettings;
    
    /** DBファイルのダウンロードを行う際に使うボタン */
    private Button mButtonDownload;

    /** デバッグログを出力するかどうかを判断するための定数 */
    private static final boolean DEBUG = true;

    /** ログ出力時に付加するログタグ */
    private static final String TAG = "SelectActionActivity";
    
    /**
     * Loader id of the update check (DownloadInfoFileTask), the first step started by the download
     * button.
     */
    private static final int LOADER_DOWNLOAD_INFO_FILE = 1;

    /**
     * Loader id of the database file download (DownloadDBFileTask), started only from
     * onLoadFinished after the check.
     */
    private static final int LOADER_DOWNLOAD_DB_FILE = 2;

    /**
     * Bound to the main thread, since it is created with the activity. onLoadFinished posts dialog
     * changes through it, so they run after the current callback returns.
     */
    private Handler mHandler = new Handler();

    /**
     * Screen description from CardGameInfo, of which only the content view is used here.
     */
    CardGameInfo.SelectActionActivityInfo mInfo;

    /**
     * Fragment tag of the progress dialog shown while the database file downloads.
     */
    private static final String DOWNLOADING_DIALOG = "downloading_dialog";
    /** 大会情報ダウンロード中ダイアログのタグ */
    private static final String TOURNAMENT_DOWNLOAD_DIALOG = "tournament_download";

    /**
     * The progress dialog currently shown for the database download, or null. It is created and
     * dismissed only inside Runnables posted to mHandler.
     */
    private DatabaceCopyDialog mDialog;

    private static final String FIRST_TOURNAMENT = "EULA_TOURNAMENT";


    /**
     * Activitiyを生成した場合に呼び出される<br>
     * 画面を表示するためのViewとそれに紐づくActionListenerの設定など<br>
     * アプリを実行させるための初期処理を行う<br>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        UtoolLog.LogI(DEBUG, TAG, "start onCreate");
        super.onCreate(savedInstanceState);
        // The layout comes from CardGameInfo, so any of the buttons below may be absent from it,
        // which is why each lookup is checked for null.
        mInfo = CardGameInfo.getSelectActionActivityInfo();
        setContentView(mInfo.getContentView());

        // Select List ボタンに動作を設定する
        mButtonViewList = (Button) findViewById(R.id.view_card_button);
        if (mButtonViewList != null) {
            mButtonViewList.setOnClickListener(
                    new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(
                            SelectActionActivity.this,
                            SelectRegulationActivity.class);
                    // MODE_VIEW is passed so the regulation screen knows which of its modes to run
                    // in.
                    intent.putExtra(SelectRegulationActivity.MODE, SelectRegulationActivity.MODE_VIEW);
                    SelectActionActivity.this.startActivity(intent);
                }
            });
        }
        // Select Settings ボタンに動作を設定する
        mButtonSettings = (Button) findViewById(R.id.settings_button);
        if (mButtonSettings != null) {
            mButtonSettings.setOnClickListener(
                    new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(
                            SelectActionActivity.this,
                            SettingsActivity.class);
                    SelectActionActivity.this.startActivity(intent);
                }
            });
        }
        // Select Deck ボタンに動作を設定する
        mButtonDeck = (Button) findViewById(R.id.makeDeck_button);
        if (mButtonDeck != null) {
            mButtonDeck.setOnClickListener(
                    new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(
                            SelectActionActivity.this,
                            SelectDeckActivity.class);
                    SelectActionActivity.this.startActivity(intent);
                }
            });
        }
        // Select Tournament　ボタンに動作を設定する
        mButtonTournament = (Button) findViewById(R.id.tournament_button);
        if (mButtonTournament != null) {
            mButtonTournament.setOnClickListener(
                    new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    // When tournament data is due for an update, the dialog downloads it and opens
                    // the list itself on success. Otherwise the list opens at once.
                    if (UToolApplication.isTournamentUpdate()) {
                    	// 大会情報をダウンロードしてから一覧を表示させる
                        TournamentDataDownloadDialog dialog
                        = new TournamentDataDownloadDialog();
                        dialog.show(getFragmentManager(), TOURNAMENT_DOWNLOAD_DIALOG);
                    } else {
                        TournamentListActivity.startActivity(
                                SelectActionActivity.this);
                    }
                }
            });
        }
        // Select update ボタンに動作を設定する
        mButtonDownload = (Button) findViewById(R.id.download_button);
        if (mButtonDownload != null) {
            // Without download support the button gets no listener, and no button is enabled or
            // disabled here, so all keep their layout state.
            if (UToolApplication.isDownloadSupport() == true) {
                setDownloadButton();

                // When canUseApplication is false, every other button is disabled and only the
                // download button, set up above, can be used.
                if (UToolApplication.canUseApplication()) {
                    if (mButtonDeck != null) {
                        mButtonDeck.setEnabled(true);
                    }
                    if (mButtonSettings != null) {
                        mButtonSettings.setEnabled(true);
                    }
                    if (mButtonTournament != null) {
                        mButtonTournament.setEnabled(true);
                    }
                    if (mButtonViewList != null) {
                        mButtonViewList.setEnabled(true);
                    }
                } else {
                    // カード一覧を閲覧できる状態にはない場合
                    if (mButtonDeck != null) {
                        mButtonDeck.setEnabled(false);
                    }
                    if (mButtonSettings != null) {
                        mButtonSettings.setEnabled(false);
                    }
                    if (mButtonTournament != null) {
                        mButtonTournament.setEnabled(false);
                    }
                    if (mButtonViewList != null) {
                        mButtonViewList.setEnabled(false);
                    }

                    if (mButtonDownload != null) {
                        setDownloadButton();
                    }
                }
            }
        }
        // アプリケーションバージョン情報に動作を設定する
        mTopActivityText = (TextView) findViewById(R.id.action_info_view);
        if (mTopActivityText != null) {
            mTopActivityText.setText(UToolApplication.getVersionInfo());
            // LinkMovementMethod makes links in the version text respond to taps.
            mTopActivityText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        UtoolLog.LogI(DEBUG, TAG, "end onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
    	if (mButtonDownload != null) {
    	    // Makes the download button clickable again each time the screen comes to the front,
    	    // whatever state the last click left it in.
    	    mButtonDownload.setClickable(true);
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Both storage permissions must be granted, in the order they were requested in
        // setDownloadButton. A result with fewer than two entries, as when the request is
        // cancelled, counts as refused. The requestCode is not compared, since the storage request
        // is the only one made here.
        if (grantResults.length > 1
        		&& grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().restartLoader(LOADER_DOWNLOAD_INFO_FILE, null, this);
        } else {
            Toast.makeText(this, "「設定アプリ→アプリ→UTool→許可」\n" +
                    "でパーミッションの設定をお願いします。", Toast.LENGTH_LONG).show();
            // mButtonDownload is non-null here because the request is made only from its own click
            // handler. A refusal ends the unclickable state set by that click.
            mButtonDownload.setClickable(true);
        }
    }

    /**
     * Chooses the button's role from UToolApplication.needApplicationUpdate: while an app update
     * is needed, the button opens the download URL in a viewer. Otherwise it starts the database
     * fetch, so this button does not fetch the database while an app update is pending.
     */
    private void setDownloadButton() {
        if (mButtonDownload != null) {
            if (UToolApplication.needApplicationUpdate()) {
                mButtonDownload.setText(R.string.update_app);
                mButtonDownload.setOnClickListener(
                        new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        Intent intent
                        = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(UToolApplication.getDownloadApplicationUrl()));
                        SelectActionActivity.this.startActivity(intent);
                    }
                });
            } else {
                mButtonDownload.setText(R.string.download_db);
                mButtonDownload.setOnClickListener(
                        new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // The button stays unclickable until onLoadFinished or a refusal below
                        // restores it, so a second tap cannot start a parallel fetch.
                        mButtonDownload.setClickable(false);
                        // From Android 6.0 the storage permissions are granted at run time and
                        // must be checked here. Earlier versions grant them at install, so the
                        // loader starts directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED
                                    && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED)) {
                                getLoaderManager().restartLoader(
                                        LOADER_DOWNLOAD_INFO_FILE, null,
                                        SelectActionActivity.this);
                            } else {
                                // A true result means the user has refused before. The code then
                                // points to the system settings instead of asking again, and frees
                                // the button.
                                if (shouldShowRequestPermissionRationale(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    Toast.makeText(SelectActionActivity.this,
                                            "「設定アプリ→アプリ→UTool→許可」\n"
                                                    + "でパーミッションの設定をお願いします。",
                                            Toast.LENGTH_LONG).show();
                                    mButtonDownload.setClickable(true);
                                } else {
                                    // The answer arrives in onRequestPermissionsResult, which
                                    // starts the loader when both permissions are granted.
                                    requestPermissions(
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            20);
                                }
                            }
                        } else {
                            getLoaderManager().restartLoader(
                                    LOADER_DOWNLOAD_INFO_FILE, null,
                                    SelectActionActivity.this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<Boolean> loader = null;
        // forceLoad starts loadInBackground at once, since these loaders do not begin loading by
        // themselves. An unknown id yields null.
        if (id == LOADER_DOWNLOAD_INFO_FILE) {
            loader = new DownloadInfoFileTask(this);
            loader.forceLoad();
        } else if (id == LOADER_DOWNLOAD_DB_FILE) {
            loader = new DownloadDBFileTask(this);
            loader.forceLoad();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // Any shown progress dialog is closed first. This runnable is posted before the one below
        // that opens a new dialog, so after the check step the old dialog closes and a fresh one
        // appears, and after the DB step the dialog simply closes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isAdded()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
        if (loader == null) {
            Toast.makeText(this, R.string.failed_download_db, Toast.LENGTH_LONG).show();
        } else {
            // When the info-file check finds a DB download awaited, the progress dialog is shown
            // and the DB-file loader starts. A failed DB download does not start itself again.
            boolean startDBDownload = loader instanceof DownloadInfoFileTask
                    && UToolApplication.isWaitDBDownload();
            if (startDBDownload) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mDialog != null) {
                            mDialog.dismiss();
                        }
                        mDialog = new DatabaceCopyDialog();
                        mDialog.show(getFragmentManager(), DOWNLOADING_DIALOG);
                    }
                });
                // restartLoader replaces any earlier DB loader, so each chain runs a fresh
                // download.
                getLoaderManager().restartLoader(LOADER_DOWNLOAD_DB_FILE, null, this);
            }
            // data is the Boolean returned by loadInBackground, which both tasks always return as
            // a value, so this unboxing does not meet null.
            if ((loader instanceof DownloadDBFileTask
                    || loader instanceof DownloadInfoFileTask)
                    && !data) {
                Toast.makeText(this, R.string.failed_download_db, Toast.LENGTH_LONG).show();
            }
            // Button states and the success toast follow canUseApplication rather than data. For
            // example, a check that finds no update on a usable app still shows success, and in a
            // two-step chain this block runs once for each step.
            if (UToolApplication.canUseApplication()) {
                if (mButtonDeck != null) {
                    mButtonDeck.setEnabled(true);
                }
                if (mButtonSettings != null) {
                    mButtonSettings.setEnabled(true);
                }
                if (mButtonTournament != null) {
                    mButtonTournament.setEnabled(true);
                }
                if (mButtonViewList != null) {
                    mButtonViewList.setEnabled(true);
                }
                Toast.makeText(this, R.string.success_download_db, Toast.LENGTH_SHORT).show();
            } else {
                // カード一覧を閲覧できる状態にはない場合
                if (mButtonDeck != null) {
                    mButtonDeck.setEnabled(false);
                }
                if (mButtonSettings != null) {
                    mButtonSettings.setEnabled(false);
                }
                if (mButtonTournament != null) {
                    mButtonTournament.setEnabled(false);
                }
                if (mButtonViewList != null) {
                    mButtonViewList.setEnabled(false);
                }
                if (mButtonDownload != null) {
                    // The button's text and action are chosen anew from the current
                    // needApplicationUpdate state.
                    setDownloadButton();
                }
            }
            // This ends the unclickable state set by the download click, whatever the load result
            // was, once no DB download follows.
            if (mButtonDownload != null && !startDBDownload) {
            	mButtonDownload.setClickable(true);
            }
            if (mTopActivityText != null) {
                // The version text is read again from UToolApplication, since the loader may have
                // changed it.
                mTopActivityText.setText(UToolApplication.getVersionInfo());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    /**
     * First step of the database fetch: runs UToolApplication.checkDBUpdate off the main thread
     * and returns its success. Whether the DB step follows is read afterwards from
     * isWaitDBDownload in onLoadFinished.
     */
    public static class DownloadInfoFileTask extends AsyncTaskLoader<Boolean> {

        public DownloadInfoFileTask(Context context) {
            super(context);
        }

        @Override
        public Boolean loadInBackground() {
            boolean isSuccess = UToolApplication.checkDBUpdate();
            return isSuccess;
        }
    }

    /**
     * Second step: downloads the card database archive into the app's database file, then checks
     * the result by querying that file.
     */
    public static class DownloadDBFileTask extends AsyncTaskLoader<Boolean> {

        public DownloadDBFileTask(Context context) {
            super(context);
        }

        @Override
        public Boolean loadInBackground() {
            // Opening and closing the database creates its file and directory, so getDatabasePath
            // below gives a path the download can write into.
            SQLiteDatabase db = getContext().openOrCreateDatabase(
                    CardInfoDatabaseHelper.OUT_DB,
                    Context.MODE_PRIVATE, null);
            db.close();

            boolean isDownload = DownloadUtil.downloadZipFile(
                    getContext(), UToolApplication.getDownloadUrl(),
                    getContext().getDatabasePath(CardInfoDatabaseHelper.OUT_DB).getPath());
            try {
            db = getContext().openOrCreateDatabase(
                    CardInfoDatabaseHelper.OUT_DB,
                    Context.MODE_PRIVATE, null);
            // A card_list table with at least one row counts as success even if downloadZipFile
            // reported failure, for example a false download with 120 rows becomes true. An empty
            // table keeps the download's result, and any exception, such as a missing table,
            // counts as failure.
            Cursor cursor = db.query("card_list",
                    new String[]{"_id"},
                    null, null, null, null, null);
            if (cursor != null) {
                if (cursor != null && cursor.getCount() > 0) {
                    isDownload = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            } catch (Exception e) {
                isDownload = false;
            } finally {
                if(db!=null){
                   db.close();
                }
            }
            // These follow-up steps run only after the check above passes, so a failed download
            // leaves the application flags and the service untouched.
            if (isDownload) {
                UToolApplication.setDBDownloadFinish();
                getContext().getContentResolver().insert(
                        CardInfoTable.CardList.CONTENT_URI,
                        null);
                CardInfoTable.RegulationList.resetRegulationList(getContext());
                Intent download = new Intent(getContext(), CardDownloadService.class);
                download.putExtra(CardDownloadService.DOWNLOAD_STATE, CardDownloadService.DOWNLOAD_NEW_EXPANTION);
                getContext().startService(download);
            }
            return isDownload;
        }
    }

    /**
     * カード一覧のダウンロード中に表示させるダイアログ<br>
     */
    public static class DatabaceCopyDialog extends DialogFragment {
        /**
         * It has no buttons, and onLoadFinished shows and dismisses it through mHandler while
         * keeping it in mDialog.
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            ProgressDialog dia = new ProgressDialog(getActivity());
            dia.setTitle(getResources()
                    .getString(R.string.card_list_downloading_title));
            dia.setMessage(getResources()
                    .getString(R.string.card_list_downloading_msg));
            return dia;
        }
    }

    /**
     * DBの初期化処理を別スレッドで実行するFragment<br>
     */
    public static class DatabaceCopyFragment extends Fragment {

        /**
         * The thread is created with the fragment and started in onCreate. An IOException from the
         * initialization is ignored, so a failure gives no sign.
         */
        final Thread  mThread = new Thread() {
            @Override
            public void run() {
                UtoolLog.LogI(DEBUG, TAG, "DatabaceCopyFragment Thread start");
                try {
                    CardInfoDatabaseHelper.initializeDataBace(getActivity());
                } catch (IOException e) {
                    // 何もしない
                }
            }
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment keeps its instance across configuration changes, and onCreate
            // does not run again then, so the thread is not started twice for the same fragment.
            setRetainInstance(true);
            mThread.start();
        }
    }

    /**
     * 大会情報のダウンロード中に表示させるダイアログ<br>
     * ダウンロードに成功した場合は大会一覧画面へ遷移させる。<br>
     */
    public static class TournamentDataDownloadDialog extends DialogFragment
    	implements TournamentInfoReceiver.TournamentDownloadListener {
        Dialog mDialog;
        private TournamentInfoReceiver mReceiver;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The receiver is built for each dialog and reports back through onFinishDownload. Its
            // onReceive is called directly, with no broadcast, context or intent, when the dialog
            // is created.
            mReceiver = new TournamentInfoReceiver();
            mReceiver.setTounementDownloadListener(this);
            mReceiver.onReceive(null, null);

            ProgressDialog dia = new ProgressDialog(getActivity());
            dia.setTitle(getResources().getString(R.string.tournament_info_downloading_title));
            dia.setMessage(getResources().getString(R.string.tournament_info_downloading_msg));
            // Kept so that onFinishDownload can close the dialog itself.
            mDialog = dia;
            return dia;
        }

        @Override
        public void onFinishDownload(boolean is_success) {
            // A dialog closed with Back has left its screen, and neither the list nor the toast
            // follows.
            if (getActivity() == null) {
                return;
            }
            // isShowing guards against dismissing a dialog that is already gone.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (is_success) {
                // On success the list opens from the activity that showed the dialog. On failure
                // only a short toast appears and the menu stays.
                TournamentListActivity.startActivity(
                        getActivity());
            } else {
            	 Toast.makeText(getActivity(), R.string.faild_download, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
