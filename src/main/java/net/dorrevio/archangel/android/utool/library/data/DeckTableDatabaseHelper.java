/*
 * Creates and upgrades the SQLite file deck.db that the deck provider reads, at schema version 3
 * with a detail table and a history table.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeckTableDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version the next time the
     * database is opened.
     */
    private static final int VERSION = 3;

    public DeckTableDatabaseHelper(Context context) {
        super(context, "deck.db", null, VERSION);
    }

    private static final String TABLE_DECK_DETAIL = "CREATE TABLE " + DeckTable.DECK_DETAIL.TABLE + " ("
            + DeckTable.DECK_DETAIL.ID + " INTEGER PRIMARY KEY, "
            + DeckTable.DECK_DETAIL.CARD_ID + " INTEGER NOT NULL, "
            + DeckTable.DECK_DETAIL.DECK_COUNT + " INTEGER NOT NULL, "
            + DeckTable.DECK_DETAIL.DECK_DATA + " TEXT);";

    private static final String TABLE_DECK_HISTORY = "CREATE TABLE " + DeckTable.DECK_HISTORY.TABLE + " ("
            + DeckTable.DECK_HISTORY.ID + " INTEGER PRIMARY KEY, "
            + DeckTable.DECK_HISTORY.NAME + " TEXT NOT NULL, "
            + DeckTable.DECK_HISTORY.PATH + " TEXT NOT NULL, "
            + DeckTable.DECK_HISTORY.REGURATION + " TEXT NOT NULL, "
            + DeckTable.DECK_HISTORY.LASTUPDATE + " INTEGER, "
            + DeckTable.DECK_HISTORY.IS_DECK + " INTEGER NOT NULL, "
            + DeckTable.DECK_HISTORY.INFO_1 + " TEXT, "
            + DeckTable.DECK_HISTORY.INFO_2 + " TEXT );";

    /**
     * Plain DROP with no IF EXISTS, used only on the version 2 upgrade path, where the history
     * table exists.
     */
    private static final String TABLE_DECK_DELETE_HISTORY = "DROP TABLE " + DeckTable.DECK_HISTORY.TABLE;

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_DECK_DETAIL);
        db.execSQL(TABLE_DECK_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 had no history table, so the upgrade creates it. Version 2 drops the history
        // table and recreates it with the current columns, which loses its rows. The detail table
        // is kept in both cases.
        if (oldVersion == 1) {
            db.execSQL(TABLE_DECK_HISTORY);
        } else if (oldVersion == 2) {
            db.execSQL(TABLE_DECK_DELETE_HISTORY);
            db.execSQL(TABLE_DECK_HISTORY);
        }
    }
}
