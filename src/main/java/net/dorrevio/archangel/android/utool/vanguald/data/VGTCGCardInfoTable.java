/*
 * Supplies the game-specific settings that the CardInfoTable base class asks for through its
 * ...Inner methods: the database asset names, the database version and the content provider
 * authority. Regulations are passed through unchanged. The nested CardList class holds the
 * card_list column names and two column projections used when querying that table.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;

public class VGTCGCardInfoTable extends CardInfoTable {

	// Database file name
	private static final String[] DATABASE_NAME_LIST = { "VG.db" };

	// Database version
	private static final int DB_VERSION = 1;

	private static final String AUTHORITY = "net.dorrevio.archangel.android.utool.vanguard";

	@Override
	protected int getDatabaceVersionInner() {
		return DB_VERSION;
	}

	@Override
	protected String[] getDatabaceAssetNamesInner() {
		return DATABASE_NAME_LIST;
	}

	@Override
	protected String getAuthorityInner() {
		return AUTHORITY;
	}

	/**
	 * Returns the given regulation as it is, so this game applies no change to it.
	 */
	@Override
	public CardInfoTable.RegulationList.Regulation changeRegulation(CardInfoTable.RegulationList.Regulation reg) {
		return reg;
	}

	/**
	 * VGQueryParcelable writes several of these columns (power, shield, rarety, type, grade,
	 * card_name, skill, illustrator) as literal text in its SQL, so renaming a constant here does
	 * not update those clauses.
	 */
	public static class CardList {
		// Define the table name
		public static final String TABLE = "card_list";

		// Definition of the column name.
		public static final String ID = "_id";
		public static final String CARD_NO = "card_no";
		public static final String EXPANTION = "expantion";
		public static final String ILLUSTRATOR = "illustrator";
		public static final String CARD_NAME = "card_name";
		public static final String CARD_NAME_KANA = "card_name_kana";
		public static final String RARETY = "rarety";
		public static final String SKILL_ICON = "skill_icon";
		public static final String CLAN = "clan";
		public static final String GRADE = "grade";
		public static final String CLITICAL = "clitical";
		public static final String SHIELD = "shield";
		public static final String NATION = "nation";
		public static final String SYUZOKU = "syuzoku";
		public static final String TYPE = "type";
		public static final String POWER = "power";
		public static final String TRIGGER = "trigger";
		public static final String SKILL = "skill";
		public static final String TEXT = "text";
		public static final String PICTURE_URL = "url_name";
		public static final String RELATION = "relation_name";
		public static final String FLAG = "flag";
		public static final String REGULATION = "regulation";
		public static final String MAX_COUNT = "max_count";
		public static final String CARDBOX_NUMBER = "cardbox_number";
		/**
		 * VGQueryParcelable uses this as the ORDER BY column when it loads the card list.
		 */
		public static final String SORT_ID = "sort_id";

		// An array of all the columns to be included in the result
		// set of the cursor
		public static final String[] FULL_SELECTION =
		{ ID, CARD_NO, EXPANTION, ILLUSTRATOR, CARD_NAME, CARD_NAME_KANA, RARETY, SKILL_ICON, CLAN, GRADE, CLITICAL,
				SHIELD, NATION, SYUZOKU, TYPE, POWER, TRIGGER, SKILL, TEXT, FLAG, MAX_COUNT, CARDBOX_NUMBER };
		/**
		 * Each index is a column's position in FULL_SELECTION; for example, FULL_SELECTION_GRADE
		 * is 9 because GRADE is the tenth entry. Adding or reordering columns there means
		 * renumbering these. FULL_SELECTION leaves out PICTURE_URL, RELATION, REGULATION and
		 * SORT_ID.
		 */
		public static final int FULL_SELECTION_ID = 0;
		public static final int FULL_SELECTION_CARD_NO = 1;
		public static final int FULL_SELECTION_EXPANTION = 2;
		public static final int FULL_SELECTION_ILLUSTRATOR = 3;
		public static final int FULL_SELECTION_CARD_NAME = 4;
		public static final int FULL_SELECTION_CARD_NAME_KANA = 5;
		public static final int FULL_SELECTION_RARETY = 6;
		public static final int FULL_SELECTION_SKILL_ICON = 7;
		public static final int FULL_SELECTION_CLAN = 8;
		public static final int FULL_SELECTION_GRADE = 9;
		public static final int FULL_SELECTION_CLITICAL = 10;
		public static final int FULL_SELECTION_SHIELD = 11;
		public static final int FULL_SELECTION_NATION = 12;
		public static final int FULL_SELECTION_SYUZOKU = 13;
		public static final int FULL_SELECTION_TYPE = 14;
		public static final int FULL_SELECTION_POWER = 15;
		public static final int FULL_SELECTION_TRIGGER = 16;
		public static final int FULL_SELECTION_SKILL = 17;
		public static final int FULL_SELECTION_TEXT = 18;
		public static final int FULL_SELECTION_FLAG = 19;
		public static final int FULL_SELECTION_MAX_COUNT = 20;
		public static final int FULL_SELECTION_CARDBOX_NUMBER = 21;

		/**
		 * This narrower projection of sixteen columns is the one createLoader uses. It has no
		 * index constants, and it includes SORT_ID, which FULL_SELECTION lacks.
		 */
		public static final String[] LIST_SELECTION =
		{ ID, CARD_NO, EXPANTION, CARD_NAME, RARETY, SKILL_ICON, GRADE, CLITICAL, SHIELD, SYUZOKU, TYPE, POWER,
				TRIGGER, FLAG, MAX_COUNT, SORT_ID };
	}

}
