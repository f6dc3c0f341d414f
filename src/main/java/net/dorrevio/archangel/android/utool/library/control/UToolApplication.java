/*
 * Acts as the app-wide base that holds one static instance and tracks, in shared preferences,
 * whether the card database may be used. checkDBUpdate downloads a small check file and derives a
 * state from the installed app version and the stored DB version. That state can be
 * STATE_NEED_APPLICATION_UPDATE, STATE_WAIT_DOWNLOAD or an unchanged current state, and the stored
 * check values are saved alongside it. setDBDownloadFinish and resetDBDownloadFinish move the
 * state after a data download, and initialize re-checks a pending app update once per process.
 * Static helpers read these preferences, the tournament last-update day and SQLite files for other
 * classes, while subclasses supply version text, image version, picture ratio and the check-file
 * URL.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;

import net.dorrevio.archangel.android.utool.library.data.SimpleHelper;
import net.dorrevio.archangel.android.utool.library.data.TournamentInfo;
import net.dorrevio.archangel.android.utool.library.util.DownloadUtil;

public abstract class UToolApplication extends Application
{
	// 定数
	private static final boolean DEBUG = true;
	private static final String TAG = "UtoolApplication";
	private static final String DOWNLOAD_DB_URL = "download_db_url";
	private static final String DOWNLOAD_DB_STATE = "download_db_state";
	private static final String DOWNLOAD_MUST_DB_VERSION = "download_must_db_version";
	private static final String NOW_DB_VERSION = "now_db_version";
	private static final String UPDATE_APP_URL = "update_app_url";
	private static final String AUTHOR = "deck_author";
	private static final String TOP_ACTIVITY_TEXT = "top_activity_text";
	private static final String PICTURE_VERSION = "picture_version";
	private static final String MUST_APP_VERSION = "must_app_version";
	private static final String TOURNAMENT_DOWNLOAD = "tournament_download";
	private static final String TOURNAMENT_LASTDAY = "tournament_lastday";

	// 定数
	public static final int STATE_NEED_DOWNLOAD = 0;
	public static final int STATE_NEED_APPLICATION_UPDATE = 1;
	public static final int STATE_WAIT_DOWNLOAD = 2;
	public static final int STATE_NO_DOWNLOAD = 3;

	// 変数
	private static UToolApplication mInstance;
	/**
	 * Set before initialize reads the state, which matters because getDownloadState calls
	 * initialize again. Setting it first stops that call from recursing.
	 */
	private static boolean mInitializeFinish = false;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * application.
	 */
	private static Handler mHandler;

	// 子クラスからも利用するデータ
	protected static int mDownloadState = -1;
	protected static float mPictureRaito = 0.0f;

	// ヘルパ
	public static void postRunnable(Runnable runner)
	{
		if(runner != null)
		{
			mHandler.post(runner);
		}
	}

	// 各自実装が必要なもの
	public abstract int getImageVersion();

	protected abstract String getVersionInfoString();

	protected abstract boolean isDownloadSupportTCG();

	protected abstract float getDefaultPictureRaito();

	public abstract String getCheckFileUrl();

	// データ取得
	public static UToolApplication getInstance()
	{
		return mInstance;
	}

	// コンストラクタ
	public UToolApplication()
	{
		// Every static helper reads preferences through this instance, so none of them works
		// before the application object exists.
		mInstance = this;
		mHandler = new Handler();
	}

	// 初期化を実行
	protected static void initialize()
	{
		if(mInitializeFinish == false)
		{
			mInitializeFinish = true;

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);

			int nowState = getDownloadState();
			// If the stored state asks for an app update but the installed versionCode now reaches
			// the saved minimum, the state becomes STATE_NEED_DOWNLOAD and the DB version is reset
			// to 0 so data is fetched again. With no saved minimum the default 9999 keeps the
			// update state for any versionCode below it.
			if(nowState == STATE_NEED_APPLICATION_UPDATE)
			{
				// バージョン情報を取得する
				try
				{
					PackageManager manager = mInstance.getPackageManager();
					PackageInfo info = manager.getPackageInfo(mInstance.getPackageName(), PackageManager.GET_ACTIVITIES);

					// 設定されている必要なバージョン情報を取得する
					int mustAppVer = pref.getInt(MUST_APP_VERSION, 9999);
					int dbVer = pref.getInt(NOW_DB_VERSION, 0);

					// 再設定
					if(info.versionCode >= mustAppVer)
					{
						nowState = STATE_NEED_DOWNLOAD;
						dbVer = 0;
					}

					// 保存
					pref.edit().putInt(DOWNLOAD_DB_STATE, nowState).putInt(NOW_DB_VERSION, dbVer).commit();
				}
				catch(Exception e)
				{
					// do nothing
				}
			}
		}
	}

	// データ取得
	protected static int getDownloadState()
	{
		initialize();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		// With nothing stored the state defaults to STATE_NEED_DOWNLOAD.
		int nowState = pref.getInt(DOWNLOAD_DB_STATE, STATE_NEED_DOWNLOAD);
		UtoolLog.LogD(DEBUG, TAG, "nowState = " + nowState);
		return nowState;
	}

	// アプリケーションを利用可能かどうかを返す
	public static boolean canUseApplication()
	{
		int nowState = getDownloadState();
		// True only when the state is none of the three blocking states, which for the defined
		// constants means STATE_NO_DOWNLOAD.
		return (nowState == STATE_NEED_DOWNLOAD || nowState == STATE_NEED_APPLICATION_UPDATE || nowState == STATE_WAIT_DOWNLOAD) == true ? false : true;
	}

	// データ取得
	public static boolean isWaitDBDownload()
	{
		return getDownloadState() == STATE_WAIT_DOWNLOAD;
	}

	// データ取得
	public static boolean needApplicationUpdate()
	{
		return getDownloadState() == STATE_NEED_APPLICATION_UPDATE;
	}

	// データ取得
	public static String getDownloadApplicationUrl()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		return pref.getString(UPDATE_APP_URL, "https://contact.example/utool");
	}

	// 更新情報を確認して設定を更新し、成否を返す
	public static boolean checkDBUpdate()
	{
		// 返り値
		boolean succeeded = true;

		// 一時ファイルを作成
		File f = new File(mInstance.getFilesDir().getPath() + "/utool_cache");
		// Any exception, including a null or non-numeric line in Integer.parseInt or a package
		// lookup failure, deletes the temporary file and returns false without changing
		// preferences.
		try
		{
			// 一時ファイルがあれば削除
			if(f.exists())
			{
				f.delete();
			}

			// ダウンロードを開始
	    	if((DownloadUtil.downloadFile(mInstance.getCheckFileUrl(), f.getPath(), true)) && (f.exists()))
			{
				// 変数
	    		FileReader fr = new FileReader(f);
	    		BufferedReader br = new BufferedReader(fr);

	    		// 最低アプリバージョンを読み込み
	    		String mustVersion = br.readLine();
	    		int mustVer = Integer.parseInt(mustVersion);

	    		// 必要なDBバージョンを読み込み
	    		String nowVersion = br.readLine();
	    		int mustDBVer = Integer.parseInt(nowVersion);

	    		// DBURLを読み込み
	    		String downloadURL = br.readLine();

	    		// アプリ更新URL
	    		String updateURL = br.readLine();

	    		// トップ画面に表示する文字列を読み込み
	    		String text = br.readLine();

	    		// 画像バージョンを読み込み
	    		String imgVer = br.readLine();
	    		// The check file is read as six lines in this order: minimum app version, required
	    		// DB version, DB URL, app update URL, top-screen text and image version.
	    		br.close();
	    		int imgv = Integer.parseInt(imgVer);

	    		// 現在の設定値を取得する
	    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
	    		int nowState = getDownloadState();
	    		int nowDB = pref.getInt(NOW_DB_VERSION, 0);

	    		// インストール済みのアプリケーションのバージョンを取得
	    		PackageManager manager = mInstance.getPackageManager();
				PackageInfo info = manager.getPackageInfo(mInstance.getPackageName(), PackageManager.GET_ACTIVITIES);
	    		if(info.versionCode < mustVer)
	    		{
	    			// アプリケーションをアップデート必要
	    			nowState = STATE_NEED_APPLICATION_UPDATE;
	    		}
	    		else
	    		{
	    			// For example, with a stored DB version of 3 and a required one of 4, the
	    			// state becomes STATE_WAIT_DOWNLOAD. When neither version check triggers, the
	    			// current state is kept, so a finished download stays at STATE_NO_DOWNLOAD.
	    			if(nowDB < mustDBVer)
	    			{
	    				// DBを更新必要
	    				nowState = STATE_WAIT_DOWNLOAD;
	    			}
	    		}

	    		// 新しい設定値をセット
	    		SharedPreferences.Editor editor = pref.edit();
	    		editor.putInt(DOWNLOAD_DB_STATE, nowState);
	    		// Saving the minimum app version lets initialize later clear
	    		// STATE_NEED_APPLICATION_UPDATE once the app is upgraded. The required DB version
	    		// is what setDBDownloadFinish later copies into the current version.
	    		editor.putInt(MUST_APP_VERSION, mustVer);
	    		editor.putInt(DOWNLOAD_MUST_DB_VERSION, mustDBVer);
	    		editor.putString(DOWNLOAD_DB_URL, downloadURL);
	    		editor.putString(UPDATE_APP_URL, updateURL);
	    		editor.putString(TOP_ACTIVITY_TEXT, text);
	    		editor.putInt(PICTURE_VERSION, imgv);
	    		editor.commit();
			}
			else
			{
				succeeded = false;
			}
		}
		catch(Exception e)
		{
			// 途中でエラーが発生すると、一時ファイルをクリアして終わる
			if(f.exists())
			{
				f.delete();
			}
			succeeded = false;
		}

		return succeeded;
	}

	// データ取得
	public static String getAuthor()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		return pref.getString(AUTHOR, "みなとあおい");
	}

	// バージョン情報を返す
	public static CharSequence getVersionInfo()
	{
		// 返り値
		String ret = "";

		// 変数
		String add = "<br/><br/><br/>要望や不具合を発見された方はhttps://contact.example/utool まで連絡をお願いいたします。<br /><br/>" +
				"本ツールを利用したことによるいかなる障害についても、作者はその責を負いませんのでご注意ください。";
		int nowState = getDownloadState();

		// 現在の状態を入れたバージョン情報を作成
		if(isDownloadSupport() == false)
		{
			ret = mInstance.getVersionInfoString();
		}
		else
		{
			if(nowState == STATE_NEED_APPLICATION_UPDATE)
			{
				ret = "<font color=\"red\">現在利用しているバージョンは最新のカードデータには対応していません。<br />アプリケーションをアップデートして下さい<br /></font>";
				ret += add;
			}
			else if(nowState == STATE_NEED_DOWNLOAD || nowState == STATE_WAIT_DOWNLOAD)
			{
				ret = "アプリケーションで利用するカードデータをダウンロードする必要があります。<br /><font color=\"red\">カードデータダウンロードボタンを押して、カードデータをダウンロードして下さい。</font><br /><font color=\"blue\">カードデータのダウンロードは、約10MB前後の通信が必要です。<br />初回ダウンロード時はカード画像をキャッシュするため、1ギガ以上のファイルをダウンロードします。（過去にキャッシュした画像ファイルが存在するなら、重複DLは行いません。）<br />初回ダウンロード時はWI-FIを用いた通信を推奨致します。<br /></font>";
				ret += add;
			}
			else if(nowState == STATE_NO_DOWNLOAD)
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
				ret = pref.getString(TOP_ACTIVITY_TEXT, "");
				ret += "<br /><br />";
				ret += mInstance.getVersionInfoString();
				ret += add;
			}
		}


		return Html.fromHtml(ret);
	}

	// データ取得
	public static boolean isDownloadSupport()
	{
		return mInstance.isDownloadSupportTCG();
	}

	// データを取得
	public static String getDownloadUrl()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		return pref.getString(DOWNLOAD_DB_URL, "");
	}

	// ダウンロード完了時に呼び出し
	public static void setDBDownloadFinish()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		// Copies the required DB version into the current one, so the next checkDBUpdate with the
		// same requirement keeps STATE_NO_DOWNLOAD.
		pref.edit().putInt(DOWNLOAD_DB_STATE, STATE_NO_DOWNLOAD).putInt(NOW_DB_VERSION, pref.getInt(DOWNLOAD_MUST_DB_VERSION, 0)).commit();
	}

	// ダウンロード再有効化時に呼び出し
	public static void resetDBDownloadFinish()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		// A current version of 0 is below any positive required version, so the next checkDBUpdate
		// also asks for a download again.
		pref.edit().putInt(DOWNLOAD_DB_STATE, STATE_WAIT_DOWNLOAD).putInt(NOW_DB_VERSION, 0).commit();
	}

	// 大会情報をダウンロードする設定かどうかを取得
	public static boolean getTournamentDownload()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		return pref.getBoolean(TOURNAMENT_DOWNLOAD, false);
	}

	// 大会情報をダウンロードするかどうかを設定
	public static void setTournamentDownload(boolean flag)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		pref.edit().putBoolean(TOURNAMENT_DOWNLOAD, flag).commit();
	}

	// 大会情報をダウンロードする日にちかどうかを確認
	public static boolean isTournamentUpdate()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);

		// 最終DLの値を取得
		String data = pref.getString(TOURNAMENT_LASTDAY, "0000/00/00");

		// 今日の日付と比較
		return getTodayString().compareTo(data) > 0;
	}

	// 本日の情報を取得
	private static String getTodayString()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so February gives 1 and is stored as 2.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		return TournamentInfo.getDayString(year, month, day);
	}

	// 大会更新完了の設定に変更する
	public static void setTournamentLastDay()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mInstance);
		pref.edit().putString(TOURNAMENT_LASTDAY, getTodayString()).commit();
	}

	// DBファイルのテーブルが利用可能かどうかを返す
	public static boolean canUseDBFile(String path, String tableName)
	{
		// 返り値
		boolean succeeded = false;

		// 変数
		SQLiteDatabase db = null;
		Cursor c = null;

		// The query throws if the file or table is missing, which is caught and returns false. An
		// existing but empty table also gives false, and the finally block closes the cursor and
		// database on every path.
		try
		{
			// ヘルパ作成
			SimpleHelper helper = new SimpleHelper(mInstance, path);
			db = helper.getReadableDatabase();
			c = db.query(tableName, null, null, null, null, null, null);

			// カーソルがnullや要素無しだとうまく使えない
			if((c != null) && (c.getCount() > 0))
			{
				succeeded = true;
			}
			helper.getReadableDatabase().close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// カーソルを閉じる
			if(c != null)
			{
				c.close();
			}

			// 読み込み用DBを閉じる
			if(db != null)
			{
				db.close();
			}
		}

		return succeeded;
	}

	public static float getPictureRaito()
	{
		return mInstance.getDefaultPictureRaito();
	}

	// データサポート
	public static File getDatabaseFile(String name)
	{
		return mInstance.getDatabasePath(name);
	}
}
