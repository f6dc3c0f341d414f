/*
 * Wraps android.util.Log with a fixed "LOG_TAG[TAG]" tag prefix, gated by a per-call DEBUG
 * argument and compile-time flags.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.util.Log;

public class UtoolLog
{
	// デバック用フラグ
	public static final boolean IS_DEBUG_MODE = false;

	// テスト用フラグ
	private static final boolean OUTPUT_LOG = false && IS_DEBUG_MODE;
	/**
	 * Every level flag is false ANDed with OUTPUT_LOG, which is itself false, so LogE, LogV, LogD
	 * and LogI never reach android Log whatever DEBUG is passed. Enabling one level means changing
	 * both its own flag and OUTPUT_LOG.
	 */
	private static final boolean OUTPUT_LOGV = false && OUTPUT_LOG;
	private static final boolean OUTPUT_LOGD = false && OUTPUT_LOG;
	private static final boolean OUTPUT_LOGE = false && OUTPUT_LOG;
	private static final boolean OUTPUT_LOGI = false && OUTPUT_LOG;

	// ＴＡＧ名
	private static String LOG_TAG = "UtoolLog";

	// setter
	public static void setTag(String tag)
	{
		// A null tag is ignored and the previous prefix kept.
		if(tag != null)
		{
			LOG_TAG = tag;
		}
	}

	// デバック用
	public static void OutputStack()
	{
	}

	static public void LogE(String TAG, String message)
	{
		if (OUTPUT_LOG && OUTPUT_LOGE)
		{
			Log.e(LOG_TAG + "[" + TAG + "]", "" + message);

			OutputStack();
		}
	}

	static public void LogV(boolean DEBUG, String TAG, String message)
	{
		if (DEBUG)
		{
			if (OUTPUT_LOG && OUTPUT_LOGV)
			{
				Log.v(LOG_TAG + "[" + TAG + "]", "" + message);
			}
		}
	}

	static public void LogD(boolean DEBUG, String TAG, String message)
	{
		if (DEBUG)
		{
			if (OUTPUT_LOG && OUTPUT_LOGD)
			{
				Log.d(LOG_TAG + "[" + TAG + "]", "" + message);
			}
		}
	}

	static public void LogI(boolean DEBUG, String TAG, String message)
	{
		if (DEBUG)
		{
			if (OUTPUT_LOG && OUTPUT_LOGI)
			{
				Log.i(LOG_TAG + "[" + TAG + "]", "" + message);
			}
		}
	}
}
