/*
 * Runs a card-image download as a chain of intents to this IntentService, each intent carrying the
 * next state in the DOWNLOAD_STATE extra. onHandleIntent gets the state from getState, which
 * merges the intent's state with the in-memory state. That in-memory state is loaded once from
 * SharedPreferences. It then builds a queue of missing images with createFileList and downloads
 * part of it with downloadStart. It restarts itself with NEXT or FINISH until nothing is missing.
 * The taboo states park the chain and TABOO_END resumes it. mUrlList, mFileList and mFailedList
 * are shared by the intents one instance handles.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.util.DownloadUtil;

public class CardDownloadService extends IntentService {

    private static final String TAG = "CardDownloadService";

    /** デバッグ用 */
    private static final boolean DEBUG = false;

    /**
     * The numeric order matters: getState keeps whichever of the incoming and current state is
     * larger, so a higher state such as TABOO (101) overrides any lower state (ALL, NEXT,
     * expansion) that arrives while it is current.
     */
    protected static final int DOWNLOAD_NOSTATE = 0;
    public static final int DOWNLOAD_ALL = 1;
    public static final int DOWNLOAD_NEXT = 2;
    public static final int DOWNLOAD_INTERRUPT_EXPANTION = 3;
    public static final int DOWNLOAD_TABOO = 101;
    public static final int DOWNLOAD_TABOO_END = 102;
    public static final int DOWNLOAD_FINISH = 201;
    public static final int DOWNLOAD_FINISHD = 202;
    public static final int DOWNLOAD_ALL_DELETE = 301;
    public static final int DOWNLOAD_EXPANTION_DELETE = 302;
    public static final int DOWNLOAD_NEW_EXPANTION = 401;

    /**
     * DOWNLOAD_NOSTATE means not loaded yet. getState then reads the persisted state and taboo flag
     * once. Only some transitions are persisted through setState.
     */
    protected int mNowState = DOWNLOAD_NOSTATE;
    protected int mNextState = DOWNLOAD_ALL;
    protected boolean mDwonloadTaboo = false;

    /**
     * Paired queues: the URL at index i is downloaded to the file path at index i, and every add
     * and remove touches both lists at the same index.
     */
    protected LinkedList<String> mUrlList = null;
    protected LinkedList<String> mFileList = null;
    /** Paths whose download failed; this instance does not queue them again. */
    protected LinkedList<String> mFailedList = new LinkedList<String>();

    /**
     * Upper bound on download attempts per NEXT intent. A failed download counts toward it.
     */
    protected static final int MAX_DOWNLOAD = 20;

    
    /**
     * Used both as the intent extra carrying the requested state and as the SharedPreferences key
     * holding the persisted state.
     */
    public static final String DOWNLOAD_STATE = "download_state";

    /**
     * Intent extra with the regulation number for INTERRUPT_EXPANTION; a missing or negative value
     * stops handling of that intent.
     */
    public static final String DOWNLOAD_EXPANTION_DATA = "download_expantion";
    /** 堕ち禁状態かどうか */
    public static final String DOWNLOAD_IS_TABOO = "download_taboo";

    /**
     * PICTURE_VERSION is the current image version and NOW_PICTURE_VERSION the version whose old
     * files were last removed; deleteFile compares them, both defaulting to 1.
     */
    private static final String PICTURE_VERSION = "picture_version";
    private static final String NOW_PICTURE_VERSION = "now_picture_version";

    public CardDownloadService() {
        super(TAG);

        UtoolLog.LogI(DEBUG, TAG, "start CardDownloadService");
        // The lists start empty and grow only through createFileList.
        mUrlList = new LinkedList<String>();
        mFileList = new LinkedList<String>();
        UtoolLog.LogI(DEBUG, TAG, "end   CardDownloadService");
    }


    /**
     * Worked example: the intent has no extra (0) and mNowState is ALL (1), so 0 < 1 and ALL is
     * returned; with mNowState TABOO (101) an incoming NEXT (2) is lifted to 101, so the TABOO
     * branch runs instead of a download.
     */
    protected int getState(Intent intent) {
        UtoolLog.LogI(DEBUG,TAG, "start getState");

        int newState = DOWNLOAD_NOSTATE;

        if (intent != null) {
            newState = intent.getIntExtra(DOWNLOAD_STATE, DOWNLOAD_NOSTATE);
        }

        // 変数が初期化されていなければSharedPreferencesから呼び出す
        if (mNowState == DOWNLOAD_NOSTATE){
            // This load happens only on the first intent of an instance; later intents use the
            // fields as onHandleIntent left them, not the stored values.
            mNowState = PreferenceManager.getDefaultSharedPreferences(this).getInt(DOWNLOAD_STATE, DOWNLOAD_NOSTATE);
            mDwonloadTaboo = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DOWNLOAD_IS_TABOO, false);
        }
        UtoolLog.LogD(DEBUG, TAG, "mNowState=" + mNowState + " newState=" + newState);

        // 渡されたstateがこれまでの状態よりも小さな値であれば現在の状態を優先する
        if (newState < mNowState) {
            newState = mNowState;
        }

        UtoolLog.LogI(DEBUG,TAG, "end   getState return=" + newState);
        return newState;
    }

    /**
     * commit writes synchronously on the worker thread; mNowState is not touched here, so each
     * caller sets it separately.
     */
    protected void setState(int state, boolean isTabooState) {
        // 状態を記録
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor  editor = pref.edit();
        editor.putInt(DOWNLOAD_STATE, state);
        editor.putBoolean(DOWNLOAD_IS_TABOO, isTabooState);
        editor.commit();
        
    }

    protected void cancelDownload() {
    }

    /**
     * ダウンロード処理
     * @return falseの場合次の処理を行う
     */
    protected boolean downloadStart() {
        // Works through at most MAX_DOWNLOAD queue entries and returns true only when the queue is
        // found empty inside the loop. Example: with 20 entries queued all 20 are attempted, the
        // loop ends with isFinish false and NEXT is sent again; that call finds the queue empty on
        // its first pass and returns true.
        UtoolLog.LogI(DEBUG,TAG, "start downloadStart");
        boolean isFinish = false;

        UtoolLog.LogD(DEBUG,TAG, "url Size=" + mUrlList.size() + " File Size=" + mFileList.size());
        // ダウンロード開始

        DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        // The files are fetched by DownloadUtil; a download counts as failed when it reports
        // failure or the result does not decode, and isImage then deletes the bad file.
        if (dm != null) {
            for (int i=0;i<MAX_DOWNLOAD;i++) {
                if (mUrlList.size() == 0) {
                    if (mFileList.size() == 0) {
                        isFinish = true;
                        break;
                    }
                }

                String url = mUrlList.get(0);
                String path = mFileList.get(0);

                // Each file is dequeued after one try, so a failure does not hold up the files
                // behind it. A failure is not queued again until the service starts anew, so the
                // chain ends.
                if (!DownloadUtil.downloadFile(url, path) || !isImage(new File(path))) {
                    mFailedList.add(path);
                }
                mUrlList.remove(0);
                mFileList.remove(0);

            }

        }

        return isFinish;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        UtoolLog.LogI(DEBUG, TAG, "start onHandleIntent");

        // Returning here sends no follow-up intent, so the chain stops until a new intent arrives.
        if (UToolApplication.isDownloadSupport() && !UToolApplication.canUseApplication()) {
            UtoolLog.LogI(DEBUG, TAG, "application not use");
            UtoolLog.LogI(DEBUG, TAG, "end onHandleIntent");
            return;
        }

        //現在の状態を取得
        int stat = getState(intent);

        boolean sendNextIntent = false;
        
        switch (stat) {
        case DOWNLOAD_ALL:
            // 全データDL
            // ファイルリスト作成後次の処理を投げる
            // ダウンロード開始は2で
            mNowState = DOWNLOAD_ALL;
            // Queues every card without a valid image; the download itself waits for the NEXT
            // intent.
            createFileList(null);
            sendNextIntent = true;
            break;
        case DOWNLOAD_NEXT:
            // ダウンロード開始
            mNowState = DOWNLOAD_ALL;
            // On completion control passes to FINISH, which rebuilds the list to catch files that
            // are still missing, apart from those that failed.
            if (downloadStart()) {
                // DL完了したら次の状態を送る
                Intent serviceIntent = new Intent(intent);
                // The copy keeps the original intent's other extras; only the state is replaced.
                serviceIntent.putExtra(DOWNLOAD_STATE, DOWNLOAD_FINISH);
                startService(serviceIntent);
            } else {
                //未完了の場合は再度同じものを送る
                sendNextIntent = true;
            }
            break;
        case DOWNLOAD_INTERRUPT_EXPANTION:
            if (mNowState== DOWNLOAD_TABOO || mNowState== DOWNLOAD_FINISH) {
                //すでに堕禁や全データDLフェーズに変わっている場合終了
                break;
            }
            // 拡張データ追加時のDL
            // ファイルリスト作成(DLしない)後次の処理を投げる
            // ダウンロード開始は2で
            mNowState = DOWNLOAD_ALL;
            int regulation = -1;
            if (intent != null) {
                regulation = intent.getIntExtra(DOWNLOAD_EXPANTION_DATA, -1);
            }

            // A missing extra arrives here as -1 as well.
            if (regulation <0) {
                UtoolLog.LogE(TAG, "Regulation data is None");
                return;
            }

            CardInfoTable.RegulationList.Regulation reData = CardInfoTable.RegulationList.getRegulation(getApplication(), regulation);

            // Appends the regulation's missing files to any queue left from earlier intents and
            // moves files already queued to the front, so these images are fetched first.
            createFileList(reData);
            sendNextIntent = true;
            break;
        case DOWNLOAD_NEW_EXPANTION:
            // mDwonloadTaboo is read from preferences when getState found mNowState at 0, and
            // follows TABOO and TABOO_END after that.
            if (mDwonloadTaboo) {
                // 現在堕禁解禁待ちなら次の状態を堕禁解禁待ち
                mNowState = DOWNLOAD_TABOO;
                // Persisted so a fresh instance starts parked in TABOO; no NEXT is sent.
                setState(DOWNLOAD_TABOO, true);
            } else {
                // 次へ進む
                mNowState = DOWNLOAD_ALL;
                setState(DOWNLOAD_ALL, false);
                // When the queue is empty, the NEXT sent after the switch goes straight to FINISH,
                // whose rebuild picks up the files deleteFile removes below.
                sendNextIntent = true;

                // 画像のバージョンが変わっていたら古いデータを削除
                deleteFile();
            }
            break;
        case DOWNLOAD_TABOO:
            // 堕禁状態開始
            cancelDownload();
            mNowState = DOWNLOAD_TABOO;
            mDwonloadTaboo = true;
            // While mNowState is TABOO, getState lifts any NEXT still queued to TABOO, so pending
            // downloads stop at this branch.
            setState(DOWNLOAD_TABOO, true);

            //次の処理は送らない
            break;
        case DOWNLOAD_TABOO_END:
            // 堕禁終了
            // 必須のデータをDL
            setState(DOWNLOAD_ALL, false);
            // mNowState drops back to ALL so the NEXT sent below is not lifted to TABOO and the
            // queue left from before resumes.
            mNowState = DOWNLOAD_ALL;
            mDwonloadTaboo = false;
            sendNextIntent = true;

            break;
        case DOWNLOAD_FINISH:
            // ファイルリスト作成し、存在しない場合は終了
            createFileList(null);
            if (mUrlList.size() == 0 && mFileList.size() == 0) {
                // Once FINISHD is persisted, a fresh instance lifts every lower incoming state to
                // FINISHD, which does nothing; only NEW_EXPANTION (401) still gets through.
                setState(DOWNLOAD_FINISHD, mDwonloadTaboo);
                break;
            }
            //ダウンロードが必要なものがあったので続ける
            if (mDwonloadTaboo) {
                // 現在堕禁解禁待ちなら次の状態を堕禁解禁待ち
                mNowState = DOWNLOAD_TABOO;
            } else {
                mNowState = DOWNLOAD_ALL;
            }
            // With taboo set, the NEXT sent here is lifted to TABOO by getState, so the remaining
            // files wait for TABOO_END.
            sendNextIntent = true;

            break;
        case DOWNLOAD_FINISHD:
            //終了処理
        default:
        }

        if (sendNextIntent) {
            UtoolLog.LogI(DEBUG,TAG, "send nextIntent");
            // 送るのは次のサービス開始命令
            Intent serviceIntent = new Intent(intent);
            // Each handled intent starts at most one follow-up, so the chain advances one step per
            // intent.
            serviceIntent.putExtra(DOWNLOAD_STATE, DOWNLOAD_NEXT);
            startService(serviceIntent);
        }
        
        UtoolLog.LogD(DEBUG, TAG, "stat=" + stat + " mNowState=" + mNowState);
        UtoolLog.LogI(DEBUG, TAG, "end   onHandleIntent");
    }

    /**
     * DL対象となるファイルのリストを作成
     */
    void createFileList(CardInfoTable.RegulationList.Regulation reData) {
        // Rows come newest _id first; a null reData leaves selection null, so every card is
        // checked.
        UtoolLog.LogI(DEBUG, TAG, "start createFileList");
        String selection = null;

        if (reData != null) {
            selection = reData.query;
        }

        Cursor c = null;

        try {
            c = getContentResolver().query(CardInfoTable.CardList.CONTENT_URI
                    , new String[] { "card_no"
                    ,"url_name" }
            , selection, null, "_id DESC");

            if (c != null && c.getCount() > 0) {
                c.move(-1);

                while (c.moveToNext()) {
                    String fileName = CardGameInfo.getCardFilePath(c.getString(0));

                    File dlFile = new File(fileName);
                    // isImage deletes an existing file that does not decode; a path that failed in
                    // this instance is also skipped.
                    if ((isImage(dlFile) && dlFile.exists()) || mFailedList.contains(fileName)) {
                        //イメージとして正しく、存在する場合はスキップ
                        continue;
                    }

                    //ファイルが存在するが画像として正しくない場合は削除
                    if (dlFile.exists()) {
                        dlFile.delete();
                    }

                    UtoolLog.LogD(DEBUG, TAG, "target = " + fileName);

                    // メディアスキャンされないように挿入する「.nomedia」ファイル
                    File nomediaFile = new File(dlFile.getParent(), ".nomedia");
                    // mkdirs also creates the folder the download writes into; a failure to create
                    // .nomedia is only printed and the card is still queued.
                    if (!nomediaFile.exists()) {
                        //存在しない場合は、ディレクトリを作成したうえでファイルを作成する
                        try {
                            File directory = new File(dlFile.getParent());
                            directory.mkdirs();

                            UtoolLog.LogD(DEBUG, TAG, ".media = " + nomediaFile.getAbsolutePath());
                            nomediaFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // A card already queued moves to the front instead of being added twice, so of
                    // several such rows the last processed ends up first; a new card goes to the
                    // back.
                    int existPos = mFileList.indexOf(fileName);
                    if (existPos < 0) {
                        mUrlList.add(CardGameInfo.getPictureUri(c.getString(1)));
                        mFileList.add(fileName);
                    } else {
                        //リストにある場合は先頭に移し替える
                        mUrlList.remove(existPos);
                        mFileList.remove(existPos);
                        mUrlList.add(0, CardGameInfo.getPictureUri(c.getString(1)));
                        mFileList.add(0, fileName);
                    }
                    
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        UtoolLog.LogI(DEBUG, TAG, "end   createFileList");
    }

    /**
     * ファイルが存在し、かつ画像として正しいかどうかを確認し、正しくなければファイルを削除する
     */
    protected boolean isImage(File file) {
        // Only the header is decoded (inJustDecodeBounds), so no bitmap is allocated; a missing
        // file returns false and is left alone.
        boolean isImage = false;
        if (file.exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opt);
            if (opt.outHeight > 0 && opt.outWidth > 0) {
                isImage = true;
            } else {
                file.delete();
            }
        }
        return isImage;
    }

    /**
     * 画像のバージョンが変わっていた場合対応した画像ファイルを削除する
     */
    protected void deleteFile() {
        // Example: PICTURE_VERSION 3 and NOW_PICTURE_VERSION 1 remove the files of cards whose
        // picture_id is above 1, then record 3, so the next call does nothing.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref != null) {
            int nowVersion = pref.getInt(PICTURE_VERSION, 1);
            int deletedVersion = pref.getInt(NOW_PICTURE_VERSION, 1);

            //削除済バージョンが現在のバージョンより小さい場合古いデータが存在するので削除
            if (deletedVersion < nowVersion) {
                Cursor c = null;
                try {
                    //SQLiteExceptionなどの不正な状態になっている場合のために一応try-catchを挟む
                    c = getContentResolver().query(CardInfoTable.CardList.CONTENT_URI ,
                            new String[] { "card_no"}
                    ,"picture_id > " + deletedVersion
                    , null , null );
    
                    if (c != null && c.getCount() > 0) {
                        c.move(-1);
                        while (c.moveToNext()) {
                            String path = CardGameInfo.getCardFilePath(c.getString(0));
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        // The version is recorded only when rows were found; with no matching rows
                        // or an exception it stays behind and the check runs again next time.
                        pref.edit().putInt(NOW_PICTURE_VERSION, nowVersion).commit();
                    }

                } catch (Exception e) {
                    return;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

}
