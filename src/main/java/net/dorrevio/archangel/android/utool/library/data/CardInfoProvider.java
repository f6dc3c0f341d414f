/*
 * Answers queries on the copied card database through a content provider, mapping URIs under
 * CardInfoTable's authority to tables. query and update first build the shared URI matcher and the
 * database helper on first use, and query keeps one readable database open for later calls. insert
 * stores no row; it creates a new helper and opens the readable database. Only card_list can be
 * updated, and only its list_sort column.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import net.dorrevio.archangel.android.utool.library.control.UtoolLog;

public class CardInfoProvider extends ContentProvider {

	private CardInfoDatabaseHelper mHelper;
	private static UriMatcher mUriMatcher;
	private static final boolean DEBUG = true;
	private static final String TAG = "CardInfoProvider";
	/**
	 * Opened once by insert or the first query and reused for every later query.
	 */
	private SQLiteDatabase mReadDB = null;

	/**
	 * Codes returned by the URI matcher; each selects a case in query or update.
	 */
	private static final int CARD_LIST = 1;
	private static final int CARD_DETAIL = 2;
	private static final int REGULATION_LIST = 3;
	private static final int REGULATION_DETAIL = 4;
	private static final int EXPANTION_LIST =5;
	private static final int EXPANTION_DETAIL = 6;
	private static final int KEYWORD_LIST = 7;
	private static final int KEYWORD_DETAIL = 8;
	private static final int EASY_SEARCH = 9;
	private static final int LINK_INFO = 10;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// insertは行わず、DBを開くのみ。
		mHelper = new CardInfoDatabaseHelper(getContext());
		mReadDB = mHelper.getReadableDatabase();
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		initializeUri();

		// Opens the readable database only if insert or an earlier query has not already done so.
		if(mReadDB == null){
			mReadDB = mHelper.getReadableDatabase();
		}
		SQLiteDatabase db = mReadDB;
		Cursor result = null;
		try{
			// Detail and keyword URIs break out of the switch and return null, as does any
			// exception thrown by a query.
			switch (mUriMatcher.match(uri)) {
			case CARD_LIST:
				result= db.query("card_list", projection, selection, selectionArgs, null, null, sortOrder);
				return result;
			case CARD_DETAIL:
				break;
			case REGULATION_LIST:
				result= db.query("regulation_list", projection, selection, selectionArgs, null, null, sortOrder);
				UtoolLog.LogD(DEBUG, TAG, "getCount=" + result.getCount());
				return result;
			case REGULATION_DETAIL:
				break;
			case EXPANTION_LIST:
				result= db.query("expantion_list", projection, selection, selectionArgs, null, null, sortOrder);
				return result;
			case EXPANTION_DETAIL:
				break;
			case KEYWORD_LIST:
				break;
			case KEYWORD_DETAIL:
				break;
			case EASY_SEARCH:
				result = db.query("easy_search_index", projection, selection, selectionArgs, null, null, sortOrder);
				return result;
			case LINK_INFO:
				result = db.query("card_link", projection, selection, selectionArgs, null, null, sortOrder);
				return result;
			default:
				// This exception is caught by the empty catch below, so an unmatched URI yields
				// null instead of an error.
				throw new IllegalArgumentException("query Uri is missmatch = " + uri);
			}
		}catch(Exception e){

		}

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		initializeUri();
		// Each update gets the writable database from the helper; unlike query it does not reuse
		// mReadDB.
		SQLiteDatabase db = mHelper.getWritableDatabase();

		UtoolLog.LogD(DEBUG, TAG, "update uri=" + uri);
		UtoolLog.LogD(DEBUG, TAG, "update selection=" + selection);

		switch (mUriMatcher.match(uri)) {
		case CARD_LIST:
			ContentValues val = new ContentValues();
			// Only list_sort is copied from values, and other keys are ignored. A missing or null
			// list_sort becomes 0, e.g. an empty ContentValues sets list_sort to 0 on every row
			// the selection matches.
			Integer listSort = values.getAsInteger("list_sort");
			listSort = listSort== null?0: listSort.intValue();
			val.put("list_sort", listSort);
			return db.update("card_list", val, selection, selectionArgs);

		default:
			// Here the exception is not caught, so it reaches the caller.
			throw new IllegalArgumentException("query Uri is missmatch = " + uri);
		}

	}

	/**
	 * Runs its body once: the matcher is static, so a later call on any instance finds it set and
	 * skips creating a helper too.
	 */
	private synchronized void initializeUri(){
		if(mUriMatcher == null){
			mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			mUriMatcher.addURI(CardInfoTable.getAuthority(), "card_list", CARD_LIST);
			mUriMatcher.addURI(CardInfoTable.getAuthority() + "/*", "card_list", CARD_DETAIL);
			mUriMatcher.addURI(CardInfoTable.getAuthority(), "regulation_list", REGULATION_LIST);
			mUriMatcher.addURI(CardInfoTable.getAuthority() + "/*", "regulation_list", REGULATION_DETAIL);
			mUriMatcher.addURI(CardInfoTable.getAuthority(), "expantion_list", EXPANTION_LIST);
			mUriMatcher.addURI(CardInfoTable.getAuthority() + "/*", "expantion_list", EXPANTION_DETAIL);
			mUriMatcher.addURI(CardInfoTable.getAuthority(), "keyword_list", KEYWORD_LIST);
			mUriMatcher.addURI(CardInfoTable.getAuthority() + "/*", "keyword_list", KEYWORD_DETAIL);
			mUriMatcher.addURI(CardInfoTable.getAuthority(), "easy_search_index", EASY_SEARCH);
			mUriMatcher.addURI(CardInfoTable.getAuthority(), "card_link", LINK_INFO);
			mHelper = new CardInfoDatabaseHelper(getContext());
		}
	}
}
