/*
 * Represents one row of the SQLite tournament_table and keeps two user lists alongside it. The
 * Cursor constructor reads columns by position, in the order of the projection arrays, and derives
 * a sortable date key and an HTML date label. Favorite shop names and goto keys are held in static
 * sets. These sets are loaded lazily from default SharedPreferences, written back on each change
 * and mirrored into the favorite_flag and goto_flag columns. updateTournamentDB refreshes the
 * whole table in one transaction: it applies region preferences, deletes rows dated before today
 * and sets flags on the remaining rows of two types.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;

public class TournamentInfo implements Comparable<TournamentInfo> {
	public static final int ON_SALE_TYPE = 0;
	public static final int BIG_TOURNAMENT_TYPE = 1;
	public static final int TOURNAMENT_TYPE = 2;
	public static final int DELETED_TOURNAMENT_TYPE = 3;

	public static final String AUTHORITY = "TOURNAMENT_INFO";
	public static final String DELETE_AUTHORITY = "DELETE_TOURNAMENT_INFO";

	/**
	 * Column names, also used as ContentValues keys by the update methods below.
	 */
	public static final String TYPE = "type";
	public static final String REGION_FLAG = "region_flag";
	public static final String FAVORITE_FLAG = "favorite_flag";
	public static final String TOURNAMENT_FLAG = "tournament_flag";
	public static final String GOTO_FLAG = "goto_flag";

	/**
	 * Null means not yet loaded; every method that reads it loads it first if it is still null.
	 */
	private static Set<String> mfavoList = null;
	private static final String KEY_FAVORITE_SHOP = "favorite_shop";
	/**
	 * Holds keys built by getGotoString, which identify an event by date, time, shop and title
	 * rather than by id.
	 */
	private static Set<String> mGotoList = null;
	private static final String KEY_GOTO = "goto";

	public TournamentInfo() {
	}

	/**
	 * The cursor must use the column order of TOURNAMENT_LIST_PROJECTION or
	 * TOURNAMENT_DETAIL_PROJECTION. The type argument is separate from the row's own type column
	 * and only decides whether detail columns 15 to 20 are read; with LIST_INFO those fields stay
	 * null.
	 */
	public TournamentInfo(Cursor c, int type) {
		this.id = c.getLong(0);
		this.type = c.getInt(1);
		this.title = c.getString(2);
		final int year = c.getInt(3);
		final int month = c.getInt(4);
		final int day = c.getInt(5);
		this.youbi = c.getString(6);
		this.time = c.getString(7);
		this.shopname = c.getString(8);
		// Flags are stored as integers, and only the value 1 counts as true.
		this.region_flag = (c.getInt(9) == 1);
		this.favorite_flag = (c.getInt(10) == 1);
		this.tournament_flag = c.getInt(11) == 1;
		this.goto_flag = (c.getInt(12) == 1);

		this.date = Calendar.getInstance();
		// The stored month is 1-based while Calendar months start at 0, hence month - 1.
		this.date.set(year, month - 1, day);

		// Builds an HTML label of month, 月, day, 日, then the weekday in parentheses, with Saturday
		// in a blue font tag and Sunday in red, so it needs an HTML-aware view.
		StringBuilder sb = new StringBuilder();
		sb.append(month);
		sb.append("月");
		sb.append(day);
		sb.append("日");
		sb.append(" ( ");
		if (youbi.equals("土"))
			sb.append("<font color=\"Blue\">土</font>");
		else if (youbi.equals("日"))
			sb.append("<font color=\"Red\">日</font>");
		else
			sb.append(youbi);

		sb.append(" )");
		dateListString = sb.toString();

		// Zero-padded yyyyMMdd key used for sorting, goto keys and expiry checks.
		this.dateString = getDayString(year, month, day);
		this.url = c.getString(13);
		this.todohuken = c.getString(14);

		switch (type) {
		case DETAIL_INFO:
			this.capacity = c.getString(15);
			this.tel = c.getString(16);
			this.address = c.getString(17);
			this.addressLink = c.getString(18);
			this.regulation = c.getString(19);
			this.bikou = c.getString(20);
			break;
		}
	}

	public long id;
	public int type;
	public boolean region_flag;
	public boolean favorite_flag;
	public boolean tournament_flag;
	public boolean goto_flag;

	public String shopname;
	public String url;
	public String todohuken;
	public Calendar date;
	public String dateString;
	public String dateListString;
	public String youbi;
	public String time;
	public String title;

	public String capacity;
	public String tel;
	public String address;
	public String addressLink;
	public String regulation;
	public String bikou;

	@Override
	public int compareTo(TournamentInfo another) {
		// Lexical order of the yyyyMMdd strings matches date order as long as years have the same
		// number of digits; time is ignored, so two items on the same day compare as equal.
		return this.dateString.compareTo(another.dateString);
	}

	/**
	 * Null, empty or already present names are ignored. Otherwise the name is added to the cached
	 * set, the whole set is persisted, and favorite_flag is set on every row of that shop.
	 */
	public static void addFavoriteShop(String name) {
		if (name == null || name.equals(""))
			return;

		if (mfavoList == null) {
			loadFavoliteList();
		}
		if (!mfavoList.contains(name)) {
			mfavoList.add(name);
			saveFavoriteList();
			updateFavoriteDB(name, true);
		}
	}

	private static void saveFavoriteList() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(UToolApplication.getInstance());
		// commit writes synchronously before returning.
		pref.edit().putStringSet(KEY_FAVORITE_SHOP, mfavoList).commit();
	}

	private static void loadFavoliteList() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(UToolApplication.getInstance());
		// Copies into a new HashSet because the set returned by getStringSet must not be modified;
		// a missing key yields an empty set.
		mfavoList = new HashSet<String>(pref.getStringSet(KEY_FAVORITE_SHOP, new HashSet<String>()));
	}

	public static boolean isFavoriteShop(String name) {
		if (name == null || name.equals(""))
			return false;
		if (mfavoList == null) {
			loadFavoliteList();
		}
		return mfavoList.contains(name);
	}

	/**
	 * Acts only when the name is present: it removes the name, persists the set, and clears
	 * favorite_flag on that shop's rows.
	 */
	public static void removeFavoriteshop(String name) {
		if (name == null || name.equals(""))
			return;

		if (mfavoList == null) {
			loadFavoliteList();
		}
		if (mfavoList.contains(name)) {
			mfavoList.remove(name);
			saveFavoriteList();
			updateFavoriteDB(name, false);
		}
	}

	/**
	 * Saving prunes entries dated before today, then goto_flag is set on the single row with
	 * info.id.
	 */
	public static void addGoto(TournamentInfo info) {
		String data = getGotoString(info);
		if (data == null)
			return;

		if (mGotoList == null) {
			loadGotoList();
		}
		if (!mGotoList.contains(data)) {
			mGotoList.add(data);
			saveGotoList();
			updateGotoDB(info, true);
		}
	}

	/**
	 * Returns null when info or its dateString is missing, and callers treat that as nothing to
	 * do. The key is dateString, one space, then time, shopname and title with no separators; a
	 * null part is appended as the text null.
	 */
	public static String getGotoString(TournamentInfo info) {
		if (info == null || info.dateString == null
				|| info.dateString.equals("")) {
			return null;
		}
		if (mGotoList == null) {
			loadGotoList();
		}

		StringBuilder builder = new StringBuilder();

		builder.append(info.dateString);
		builder.append(" ");
		builder.append(info.time);
		builder.append(info.shopname);
		builder.append(info.title);
		return builder.toString();
	}

	/**
	 * Pads month and day to two digits, so month 3 and day 5 give 0305 after the year digits; the
	 * year itself is not padded.
	 */
	public static String getDayString(int year, int month, int day) {
		StringBuilder builder = new StringBuilder();
		builder.append(year);
		if (month < 10)
			builder.append("0");
		builder.append(month);
		if (day < 10)
			builder.append("0");
		builder.append(day);
		return builder.toString();
	}

	/**
	 * GOTOリストを保存する。 過去のデータは消す。
	 */
	private static void saveGotoList() {

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		String date = getDayString(year, month, day);

		// Iterates over an array copy so that removing from the set inside the loop is allowed.
		for (String d : mGotoList.toArray(new String[mGotoList.size()])) {
			// The first nine characters of a key are the eight-digit date and its space. Earlier
			// dates compare lower than today and are dropped. A key from today is kept because its
			// extra space makes it sort after today's string.
			if (date.compareTo(d.substring(0, 9)) > 0) {
				mGotoList.remove(d);
			}
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(UToolApplication.getInstance());
		pref.edit().putStringSet(KEY_GOTO, mGotoList).commit();
	}

	/**
	 * GOTOリストを取り込む。
	 */
	private static void loadGotoList() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(UToolApplication.getInstance());
		mGotoList = new HashSet<String>(pref.getStringSet(KEY_GOTO, new HashSet<String>()));
	}

	public static boolean isGoto(TournamentInfo info) {
		String data = getGotoString(info);
		if (data == null)
			return false;
		if (mGotoList == null) {
			loadGotoList();
		}
		return mGotoList.contains(data);
	}

	public static void removeGoto(TournamentInfo info) {
		String data = getGotoString(info);
		if (data == null) {
			return;
		}
		if (mGotoList == null) {
			loadGotoList();
		}

		if (mGotoList.contains(data)) {
			mGotoList.remove(data);
			saveGotoList();
			updateGotoDB(info, false);
		}
	}

	public static void updateGotoDB(TournamentInfo info, boolean flag) {
		// Rows with a negative id are skipped. Unlike updateFavoriteDB, database exceptions
		// propagate to the caller, though the helper is still closed.
		if (info == null || info.id < 0)
			return;

		int intFlag = flag ? 1 : 0;
		// updateのみだと、そのデータが存在しない場合何もしない
		SimpleHelper helper = null;
		try {
			helper = new SimpleHelper(UToolApplication.getInstance(),
					"tournament.db");
			SQLiteDatabase db = helper.getWritableDatabase();

			ContentValues v = new ContentValues();
			v.put(TournamentInfo.GOTO_FLAG, intFlag);

			db.update("tournament_table", v, "_id" + "=" + info.id, null);
		} finally {
			if (helper != null) {
				helper.close();
			}
		}
	}

	public static void updateFavoriteDB(String shopname, boolean flag) {
		if (shopname == null || shopname.equals(""))
			return;

		int favo_flag = flag ? 1 : 0;
		// updateのみだと、そのデータが存在しない場合何もしない
		SimpleHelper helper = null;
		try {
			helper = new SimpleHelper(UToolApplication.getInstance(),
					"tournament.db");
			SQLiteDatabase db = helper.getWritableDatabase();

			ContentValues v = new ContentValues();
			v.put(TournamentInfo.FAVORITE_FLAG, favo_flag);

			// SHOP_PROJECTION[1] is shop_name, so every row of that shop is updated; the name is
			// bound as an argument rather than concatenated into the SQL.
			db.update("tournament_table", v,
					TournamentInfo.SHOP_PROJECTION[1] + "=?",
					new String[] { shopname });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.close();
			}
		}
	}

	/**
	 * DBデータを最新に更新する。地域設定を region_flag に反映し、
	 * 本日より前の発売日・大会データを削除して、それらのフラグをオンにする。
	 */
	public static void updateTournamentDB(String name) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(UToolApplication.getInstance());
		SharedPreferences.Editor editor = pref.edit();
		SimpleHelper helper = null;
		SQLiteDatabase db = null;
		
		String[] regionList = UToolApplication.getInstance().getResources()
				.getStringArray(R.array.region_array);
		Cursor c = null;
		try {
			// name is the database file name passed to SimpleHelper.
			helper = new SimpleHelper(UToolApplication.getInstance(), name);
			db = helper.getWritableDatabase();
			db.acquireReference();

			// All updates and deletes below share one transaction. If anything throws,
			// setTransactionSuccessful is skipped and endTransaction rolls them back.
			db.beginTransaction();

			// 地域チェック
			for (int i = 0; i < 47; i++) {
				// Regions default to enabled, and writing the value back stores that default.
				// regionList must hold at least 47 names, indexed like the region_i keys.
				boolean value = pref.getBoolean("region_" + i,
						true);
				editor.putBoolean("region_" + i, value);

				ContentValues v = new ContentValues();
				v.put(TournamentInfo.REGION_FLAG, value ? 1 : 0);

				db.update("tournament_table", v, "todohuken"
						+ "=?", new String[] { regionList[i] });

			}

			// 期限チェック
			c = db.query("tournament_table", new String[] { "_id", "year",
					"month", "day", }, "type=" + TournamentInfo.ON_SALE_TYPE
					+ " OR type=" + TournamentInfo.BIG_TOURNAMENT_TYPE, null,
					null, null, null);
			if (c != null && c.getCount() > 0) {
				c.move(-1);
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				String today = getDayString(year, month, day);

				while (c.moveToNext()) {
					int dyear = c.getInt(1);
					int dmonth = c.getInt(2);
					int dday = c.getInt(3);
					String dbDay = getDayString(dyear, dmonth, dday);
					// Both strings are yyyyMMdd, so a row is deleted only when its date is
					// strictly before today; today's rows stay.
					if (today.compareTo(dbDay) > 0) {
						long id = c.getLong(0);
						db.delete("tournament_table", "_id=?",
								new String[] { String.valueOf(id) });
					}
				}
			}

			ContentValues value = new ContentValues();
			value.put(TournamentInfo.REGION_FLAG, 1);
			value.put(TournamentInfo.GOTO_FLAG, 1);
			value.put(TournamentInfo.FAVORITE_FLAG, 1);

			// Runs after the deletions, so only the remaining rows of the two types get all three
			// flags set to 1.
			db.update("tournament_table", value, "type=" + ON_SALE_TYPE
					+ " OR type=" + BIG_TOURNAMENT_TYPE, null);

			db.setTransactionSuccessful();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.endTransaction();
				db.releaseReference();
			}
			if (helper != null) {
				helper.close();
			}
			// Committed in finally, so region defaults are saved even when the database work
			// fails.
			editor.commit();
		}
	}

	/**
	 * Values for the constructor's type argument, which choose how many columns it reads.
	 */
	public static final int LIST_INFO = 1;
	public static final int DETAIL_INFO = 2;

	/**
	 * Order must match the constructor's indices 0 to 14.
	 */
	public static final String[] TOURNAMENT_LIST_PROJECTION = {
			"_id",
			"type",
			"tournament_name",
			"year",
			"month",
			"day",
			"week",
			"time",
			"shop_name",
			"region_flag",
			"favorite_flag",
			"tournament_flag", /* ON_SALE or BIG_TOURNAMENT */
			"goto_flag", "hp_url", "todohuken", };

	/**
	 * Same first 15 columns as the list projection, followed by the detail columns the constructor
	 * reads at 15 to 20 for DETAIL_INFO.
	 */
	public static final String[] TOURNAMENT_DETAIL_PROJECTION = {
			"_id",
			"type",
			"tournament_name",
			"year",
			"month",
			"day",
			"week",
			"time",
			"shop_name",
			"region_flag",
			"favorite_flag",
			"tournament_flag", /* ON_SALE or BIG_TOURNAMENT */
			"goto_flag", "hp_url", "todohuken",

			"capacity", "tel", "address", "address_url", "regulation", "bikou", };
	public static final String[] SHOP_PROJECTION = { "todohuken", "shop_name", };
}
