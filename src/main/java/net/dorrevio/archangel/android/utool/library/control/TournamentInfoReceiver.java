/*
 * Keeps a local tournament database current by downloading a fresh copy at most once a day when a
 * broadcast arrives. onReceive checks the stored last-download day, then starts
 * TournamentDownloadTask off the main thread. The task downloads a zip into tournament_tmp.db,
 * passes it to TournamentInfo for updating, and checks that its tournament_table has rows. Only
 * then does it copy the file over tournament.db and record today as the last update. The receiver
 * and task share mListener, which is told the outcome at most once and then cleared, whether the
 * task finishes, fails or is cancelled.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import net.dorrevio.archangel.android.utool.library.data.TournamentInfo;
import net.dorrevio.archangel.android.utool.library.util.DownloadUtil;

public class TournamentInfoReceiver extends BroadcastReceiver
{
	// 定数
	private final static String TAG = "TournamentInfoReceiver";
	private static final boolean DEBUG = true;

	// 内部クラス
	protected class TournamentDownloadTask extends AsyncTask<String, Integer, Boolean>
	{
		/**
		 * Checks for cancellation before and after each slow step (download, update, copy), so a
		 * cancel takes effect only at those points. A cancelled AsyncTask does not get
		 * onPostExecute, so these branches notify the listener themselves.
		 */
		@Override
		protected Boolean doInBackground(String... params)
		{
			// 返り値
			boolean succeeded = false;

			// 変数
			File tmpFile = UToolApplication.getDatabaseFile("tournament_tmp.db");
			File orgFile = UToolApplication.getDatabaseFile("tournament.db");

			// キャンセルされたら止める
			if(isCancelled())
			{
				succeeded = false;
				if(mListener != null)
				{
					mListener.onFinishDownload(succeeded);
					mListener = null;
				}
				return succeeded;
			}

			// ダウンロード
			if(DownloadUtil.downloadZipFile(UToolApplication.getInstance(), CardGameInfo.getTournamentUrl(), tmpFile.getAbsolutePath()) == false
					)

			{
				// A failed download is reported through onPostExecute, since the task was not
				// cancelled.
				succeeded = false;
				return succeeded;
			}

			// キャンセルされたら止める
			if(isCancelled())
			{
				succeeded = false;
				if(mListener != null)
				{
					mListener.onFinishDownload(succeeded);
					mListener = null;
				}
				return succeeded;
			}

			// DBを更新する
			// 設定を取得
			PreferenceManager.getDefaultSharedPreferences(UToolApplication.getInstance());

			// 大会情報を更新
			TournamentInfo.updateTournamentDB("tournament_tmp.db");

			// キャンセルされたら止める
			if(isCancelled())
			{
				succeeded = false;
				if(mListener != null)
				{
					mListener.onFinishDownload(succeeded);
					mListener = null;
				}
				return succeeded;
			}

			// ファイルをコピーする
			if(UToolApplication.canUseDBFile(tmpFile.getAbsolutePath(), "tournament_table")
					&& copy(tmpFile, orgFile))
			{
				// Only a file whose table holds at least one row replaces the live database, so a
				// failed copy or an empty download leaves the last-update day unchanged and a
				// later broadcast retries.
				succeeded = true;
				// 本日の更新を保存
				UToolApplication.setTournamentLastDay();
			}

			UtoolLog.LogD(DEBUG, TAG, "tmp=" + tmpFile.getAbsolutePath() + " exist=" + tmpFile.exists());
			UtoolLog.LogD(DEBUG, TAG, "org=" + orgFile.getAbsolutePath() + " exist=" + orgFile.exists());

			return succeeded;
		}

		/**
		 * Copies the whole source with a single transferTo from position 0 to size.
		 * FileOutputStream truncates any existing destination first. Returns false on an
		 * IOException, and the finally block still closes both channels, ignoring errors on close.
		 */
		private boolean copy(File srcPath, File destPath)
		{
			FileChannel src = null;
			FileChannel dest = null;
			try
			{
				src = new FileInputStream(srcPath).getChannel();
				dest = new FileOutputStream(destPath).getChannel();
				src.transferTo(0, src.size(), dest);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				if(src != null)
				{
					try
					{
						src.close();
					}
					catch(IOException e)
					{
						// do nothing
					}
				}
				if(dest != null)
				{
					try
					{
						dest.close();
					}
					catch(IOException e)
					{
						// do nothing
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(mListener != null)
			{
				// A null result is treated as failure.
				boolean succeeded = result == null ? false : result.booleanValue();
				mListener.onFinishDownload(succeeded);
				// 参照を切っておく
				mListener = null;
			}
		}

		@SuppressWarnings("unused")
		private boolean downloadFile(String urlString, String fileName)
		{
			boolean succeeded = true;
			try
			{
				URL url = new URL(urlString);

				UtoolLog.LogD(DEBUG, TAG, "filename=" + fileName + " url=" + urlString);
				// ダウンロードを開始
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.connect();

				int response = httpConn.getResponseCode();
				if(response != HttpURLConnection.HTTP_OK)
				{
					throw new IOException();
				}

				// 変数
				int contentLength = httpConn.getContentLength();
				InputStream in = httpConn.getInputStream();
				File out = new File(fileName);

				FileOutputStream outStream = new FileOutputStream(out);
				DataInputStream dataInStream = new DataInputStream(in);
				DataOutputStream dataOutStream = new DataOutputStream(new BufferedOutputStream(outStream));
				byte[] b = new byte[4096];
				int readByte = 0;
				int totalByte = 0;

				while (-1 != (readByte = dataInStream.read(b)))
				{
					dataOutStream.write(b, 0, readByte);
					totalByte += readByte;
				}

				dataInStream.close();
				dataOutStream.close();

				if(contentLength < 0)
				{
					succeeded = false;
				}

			}
			catch(IOException e)
			{
				succeeded = false;
				e.printStackTrace();
			}
			return succeeded;
		}
	}

	// 変数
	private TournamentDownloadListener mListener = null;
	/**
	 * Holds the running task so cancel() can stop it; it is replaced on every qualifying
	 * broadcast.
	 */
	private TournamentDownloadTask mTask;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// isTournamentUpdate is false once today has been recorded, so further broadcasts on the
		// same day start nothing.
		if(UToolApplication.isTournamentUpdate())
		{
			// 大会情報のダウンロードを開始
			mTask = new TournamentDownloadTask();
			mTask.execute(new String[0]);
		}
	}

	// インターフェース定義
	public interface TournamentDownloadListener
	{
		public void onFinishDownload(boolean succeeded);
	}

	// セッター
	public void setTounementDownloadListener(TournamentDownloadListener listener)
	{
		mListener = listener;
	}

	// ダウンロードをキャンセル
	public void cancel()
	{
		if(mTask != null)
		{
			if(mTask.isCancelled() == false)
			{
				// cancel(false) does not interrupt the worker thread, so it stops only at its next
				// isCancelled check. The listener is told false at once and cleared, so the task's
				// own cancel branches find no listener to call again.
				mTask.cancel(false);
				if(mListener != null)
				{
					mListener.onFinishDownload(false);
					mListener = null;
				}
				mTask = null;
			}
		}
	}
}
