/*
 * Holds the table, column and path names shared by the provider, the database helper and callers.
 * It also builds content URIs from the provider authority that CardGameInfo.getDeckProvider
 * returns. DECK_DETAIL looks up that authority on first use and caches it, while the DECK_HISTORY
 * URIs stay null until Initialize has run.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.net.Uri;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;

public class DeckTable {
    private static DeckTable mInstance = null;
    public static final int GAME_VICTORY_SPARK = 1;
    public static final int GAME_CHAOS_TCT = 2;

    public static final String AUTHORITY = "net.dorrevio.archangel.android.utool.library.data.deck";

    private String mAuthority;

    public static class DECK_DETAIL {
        public static final String TABLE = "deck_detail";
        public static final String IMPORT = "import";
        public static final String EXPORT = "export";
        public static final String ID = "_id";
        public static final String CARD_ID = "card_id";
        public static final String DECK_COUNT = "deck_count";
        public static final String DECK_DATA = "deck_data";
        private static String mContent_Uri = null;
        /**
         * Reads the authority on the first call and stores it; every later call returns the stored
         * string.
         */
        public static String getContentUri() {
            if (mContent_Uri == null) {
                mContent_Uri = CardGameInfo.getDeckProvider();
            }
            return mContent_Uri;
        }
    }

    public static class DECK_HISTORY {
        /**
         * Plain mutable holder for one history row, with no behavior of its own.
         */
        public static class DeckHistoryInfo {
            public long id;
            public String name;
            public String fullPath;
            public String reguration;
            public long lastUpdate;
            public String info1;
            public String info2;
            public String picture;
            public int picture_res;
            public boolean isDeck;
        }

        public static Uri CONTENT_URI;
        public static Uri CONTENT_URI_START_TRANSACTION;
        public static Uri CONTENT_URI_END_COMMIT;
        public static Uri CONTENT_URI_END_ROLLBACK;
        public static final String START_TRANSACTION = "deck_history_transaction";
        public static final String END_COMMIT = "deck_history_commit";
        public static final String END_ROLLBACK = "deck_history_rollback";
        public static final String TABLE = "deck_history";
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String PATH = "path";
        public static final String REGURATION = "reguration";
        public static final String LASTUPDATE = "last_update";
        public static final String INFO_1 = "info_1";
        public static final String INFO_2 = "info_2";
        public static final String IS_DECK = "is_deck";
        /**
         * Projection whose order the SELECTION_* indexes follow: ID is column 0 and IS_DECK is
         * column 7, so reordering this array means renumbering those indexes.
         */
        public static final String[] FULL_SELECTION = new String[]{
            ID,
            NAME,
            PATH,
            REGURATION,
            LASTUPDATE,
            INFO_1,
            INFO_2,
            IS_DECK
        };
        /**
         * Chained so that each index is one more than the previous one, running from 0 to 7.
         */
        public static final int SELECTION_ID = 0;
        public static final int SELECTION_NAME = SELECTION_ID + 1;
        public static final int SELECTION_PATH = SELECTION_NAME + 1;
        public static final int SELECTION_REGURATION = SELECTION_PATH + 1;
        public static final int SELECTION_LASTUPDATE = SELECTION_REGURATION + 1;
        public static final int SELECTION_INFO_1 = SELECTION_LASTUPDATE + 1;
        public static final int SELECTION_INFO_2 = SELECTION_INFO_1 + 1;
        public static final int SELECTION_IS_DECK = SELECTION_INFO_2 + 1;
    }

    /**
     * Builds the four history URIs from CardGameInfo.getDeckProvider() each time it runs, and
     * neither argument is read. It must run before any DECK_HISTORY URI field is used.
     */
    public static void Initialize(DeckTable info, String authority) {
       DECK_HISTORY.CONTENT_URI = Uri.parse("content://" + CardGameInfo.getDeckProvider() + "/" + DECK_HISTORY.TABLE);
       DECK_HISTORY.CONTENT_URI_START_TRANSACTION = Uri.parse("content://" + CardGameInfo.getDeckProvider()
                + "/" + DECK_HISTORY.START_TRANSACTION);
       DECK_HISTORY.CONTENT_URI_END_COMMIT = Uri.parse("content://" + CardGameInfo.getDeckProvider() + "/" + DECK_HISTORY.END_COMMIT);
       DECK_HISTORY.CONTENT_URI_END_ROLLBACK = Uri.parse("content://" + CardGameInfo.getDeckProvider() + "/" + DECK_HISTORY.END_ROLLBACK);
    }

}
