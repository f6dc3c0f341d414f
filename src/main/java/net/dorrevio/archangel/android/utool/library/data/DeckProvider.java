/*
 * Content provider that serves two SQLite tables, deck detail and deck history, through URIs whose
 * paths are matched to integer codes. Every public operation first calls initializeUri, which
 * builds the shared static matcher and the database helper, and then switches on the match. The
 * detail and history paths map to plain query, insert, update and delete calls. Three more paths,
 * reached only through insert, open, commit or roll back a transaction on the writable database. A
 * transaction opened by the start path stays open until an insert to the commit or rollback path
 * ends it, so history writes in between form one unit.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_DETAIL;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY;

public class DeckProvider extends ContentProvider {
    /**
     * Match codes returned by mUriMatcher, each bound to one path in initializeUri; an
     * unregistered path yields UriMatcher.NO_MATCH (-1), which falls to the default branch of
     * every switch.
     */
    private static final int DECK_INFO = 1;
    private static final int DECK_IMPORT = 2;
    private static final int DECK_EXPORT = 3;
    private static final int DECK_UPDATE_HISTORY = 4;
    private static final int DECK_UPDATE_HISTORY_TRANSACTION = 5;
    private static final int DECK_UPDATE_HISTORY_COMMIT = 6;
    private static final int DECK_UPDATE_HISTORY_ROLLBACK = 7;

    /**
     * Opened by initializeUri; every public operation calls initializeUri before it uses this
     * helper.
     */
    private DeckTableDatabaseHelper mHelper;
    private static final boolean DEBUG = true;
    private static final String TAG = "DeckProvider";
    /**
     * Static, so one matcher is shared by all instances and is built once inside the synchronized
     * initializeUri.
     */
    private static UriMatcher mUriMatcher;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        UtoolLog.LogI(DEBUG, TAG, "start DeckProvider delete");
        initializeUri();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int num = 0;
        // Only the detail and history paths delete rows; every other match, including the
        // transaction paths, returns 0 without touching the database.
        switch (mUriMatcher.match(uri)) {
        case DECK_INFO:
            num = db.delete(DECK_DETAIL.TABLE, selection, selectionArgs);
            break;
        case DECK_UPDATE_HISTORY:
            num = db.delete(DECK_HISTORY.TABLE, selection, selectionArgs);
            break;
        case DECK_IMPORT:
        case DECK_EXPORT:
        case DECK_UPDATE_HISTORY_TRANSACTION:
        case DECK_UPDATE_HISTORY_COMMIT:
        case DECK_UPDATE_HISTORY_ROLLBACK:
        default:
            break;
        }
        UtoolLog.LogI(DEBUG, TAG, "end   DeckProvider delete");

        return num;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        UtoolLog.LogI(DEBUG, TAG, "start DeckProvider insert");
        initializeUri();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri ret = null;
        switch (mUriMatcher.match(uri)) {
        case DECK_INFO:
            long id = db.insert(DECK_DETAIL.TABLE, null, values);
            ret = ContentUris.withAppendedId(Uri.parse("content://" + DECK_DETAIL.getContentUri() + "/" + DECK_DETAIL.TABLE), id);
            break;
        // History inserts return null, so callers get no row URI for them.
        case DECK_UPDATE_HISTORY:
            db.insert(DECK_HISTORY.TABLE, null, values);
            break;
        case DECK_IMPORT:
            break;
        case DECK_EXPORT:
            break;
        // the following URIs only control a transaction on the database
        case DECK_UPDATE_HISTORY_TRANSACTION:
            // SQLiteDatabase transactions are bound to the calling thread, so the begin, the
            // history writes and the commit or rollback must all run on the same thread.
            db.beginTransaction();
            break;
        case DECK_UPDATE_HISTORY_COMMIT:
            // Marking success before endTransaction makes the writes permanent; the rollback case
            // calls endTransaction alone, which discards them.
            db.setTransactionSuccessful();
            db.endTransaction();
            break;
        case DECK_UPDATE_HISTORY_ROLLBACK:
            db.endTransaction();
            break;
        default:

        }

        UtoolLog.LogI(DEBUG, TAG, "end   DeckProvider insert");
        return ret;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        UtoolLog.LogI(DEBUG, TAG, "start DeckProvider query");
        initializeUri();
        // Queries pass no GROUP BY or HAVING; every path other than the two tables returns a null
        // cursor.
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = null;
        switch (mUriMatcher.match(uri)) {
        case DECK_INFO:
            c = db.query(DECK_DETAIL.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case DECK_UPDATE_HISTORY:
            c = db.query(DECK_HISTORY.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case DECK_IMPORT:
            break;
        case DECK_EXPORT:
            break;
        case DECK_UPDATE_HISTORY_TRANSACTION:
            break;
        case DECK_UPDATE_HISTORY_COMMIT:
            break;
        case DECK_UPDATE_HISTORY_ROLLBACK:
            break;
        default:

        }

        UtoolLog.LogI(DEBUG, TAG, "end   DeckProvider query");
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UtoolLog.LogI(DEBUG, TAG, "start DeckProvider update");
        initializeUri();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int num = 0;
        switch (mUriMatcher.match(uri)) {
        case DECK_INFO:
            // Returns the number of rows changed; the non-table paths report 0.
            num = db.update(DECK_DETAIL.TABLE, values, selection, selectionArgs);
            break;
        case DECK_UPDATE_HISTORY:
            num = db.update(DECK_HISTORY.TABLE, values, selection, selectionArgs);
            break;
        case DECK_IMPORT:
            break;
        case DECK_EXPORT:
            break;
        case DECK_UPDATE_HISTORY_TRANSACTION:
            break;
        case DECK_UPDATE_HISTORY_COMMIT:
            break;
        case DECK_UPDATE_HISTORY_ROLLBACK:
            break;
        default:

        }

        UtoolLog.LogI(DEBUG, TAG, "end   DeckProvider update update = " + num);
        return num;
    }

    /**
     * Synchronized so that concurrent first calls build the matcher only once. Every path is
     * registered under the authority from DECK_DETAIL.getContentUri(), which is the same value
     * DeckTable.Initialize uses to build the history URIs, so those URIs match here.
     */
    private synchronized void initializeUri() {
        if (mUriMatcher == null) {
            mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_DETAIL.TABLE, DECK_INFO);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_DETAIL.IMPORT, DECK_IMPORT);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_DETAIL.EXPORT, DECK_EXPORT);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_HISTORY.TABLE, DECK_UPDATE_HISTORY);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_HISTORY.START_TRANSACTION,
                    DECK_UPDATE_HISTORY_TRANSACTION);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_HISTORY.END_COMMIT, DECK_UPDATE_HISTORY_COMMIT);
            mUriMatcher.addURI(DECK_DETAIL.getContentUri(), DECK_HISTORY.END_ROLLBACK, DECK_UPDATE_HISTORY_ROLLBACK);
            mHelper = new DeckTableDatabaseHelper(getContext());
        }
    }
}
