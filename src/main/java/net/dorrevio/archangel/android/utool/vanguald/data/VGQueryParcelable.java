/*
 * Holds the state of a card search for the card list screen and turns it into a CursorLoader
 * query. createCache reads the search options from an Intent's extras into an SQL fragment in
 * mWhere. createLoader joins mRegulation, the clause for the current card type and mWhere into the
 * selection. The loaded cards come back through setCardList, which builds grouped lists for all
 * three sort modes of the current type and caches them in mMap under getCacheKey(type, sort), and
 * getCache serves the current mode. Of the fields declared here, only mType is written to a
 * Parcel.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.data.CardQueryParcelable;
import net.dorrevio.archangel.android.vanguard.R;

public class VGQueryParcelable extends CardQueryParcelable {
	// Sort modes
	/** By card number */
	public static final int SORT_NO = 1;
	/** By grade */
	public static final int SORT_GRADE = 2;
	/** By race */
	public static final int SORT_SYUZOKU = 3;
	/** One past the last sort mode */
	public static final int SORT_END = 4;

	/**
	 * Packs a type and a sort into one map key: TYPE_CX (3) with SORT_GRADE (2) gives 302. Keys
	 * stay distinct while sort is below 100.
	 */
	public int getCacheKey(int type, int sort) {
		return type * 100 + sort;
	}

	protected static final String SAVE_TYPE = "type";
	/**
	 * Type values index TYPE_WHERE and run from TYPE_ALL up to, but not including, TYPE_END, where
	 * changeType wraps back to TYPE_ALL.
	 */
	public static final int TYPE_ALL = 0;
	// Unit cards
	public static final int TYPE_CH = 1;
	// Event cards
	public static final int TYPE_EV = 2;
	// Climax cards
	public static final int TYPE_CX = 3;

	public static final int TYPE_END = 4;

	/**
	 * One SQL clause per type, picked by mType in createLoader, so the order must follow the TYPE_
	 * constants. The TYPE_ALL entry "(1)" is always true and filters nothing.
	 */
	protected static final String[] TYPE_WHERE = new String[] { "(1)", "(type = '\u30ad\u30e3\u30e9')",
			"(type = '\u30a4\u30d9\u30f3\u30c8')", "(type = '\u30af\u30e9\u30a4\u30de\u30c3\u30af\u30b9')" };

	// Current sort mode
	protected int mSort = SORT_NO;

	// Current card type filter
	protected int mType = TYPE_ALL;

	// Sorted lists cached by getCacheKey(type, sort)
	protected HashMap<Integer, CardListSortInfo> mMap = new HashMap<Integer, CardListSortInfo>();

	public VGQueryParcelable() {
	}

	/**
	 * Reads the superclass fields first and then mType, the same order writeToParcel uses. mSort
	 * and mMap are not restored, so an unparcelled query starts at SORT_NO with an empty cache.
	 */
	public VGQueryParcelable(Parcel in) {
		super(in);
		mType = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mType);
	}

	@Override
	public CursorLoader createLoader(Context context) {
		// mWhere is either empty or carries its own AND, so it is appended straight after the type
		// clause. Rows come back ordered by sort_id, and the in-memory sort modes are applied
		// later in setCardList.
		String selection = mRegulation + " AND " + TYPE_WHERE[mType] + mWhere;
		CursorLoader loader = new CursorLoader(context, CardInfoTable.CardList.CONTENT_URI,
				VGTCGCardInfoTable.CardList.LIST_SELECTION, selection, null, VGTCGCardInfoTable.CardList.SORT_ID);
		return loader;
	}

	/**
	 * Cycles the type 0, 1, 2, 3 and back to 0. Entering TYPE_EV or TYPE_CX resets the sort to
	 * SORT_NO, while wrapping to TYPE_ALL keeps the current sort.
	 */
	public void changeType() {
		mType++;
		if (mType == TYPE_END) {
			mType = TYPE_ALL;
		} else {
			if (mType == TYPE_EV || mType == TYPE_CX) {
				mSort = SORT_NO;
			}
		}
	}

	/**
	 * A type outside the four known values yields 0.
	 */
	public int getTypeResource() {
		int ret = 0;
		switch (mType) {
		case TYPE_ALL:
			ret = R.drawable.ic_tab_all;
			break;
		case TYPE_CH:
			ret = R.drawable.ic_tab_ch;
			break;
		case TYPE_EV:
			ret = R.drawable.ic_tab_ev;
			break;
		case TYPE_CX:
			ret = R.drawable.ic_tab_cx;
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public void changeSort() {
		// For TYPE_ALL, TYPE_CH and TYPE_CX the sort cycles 1, 2, 3 and back to 1. For TYPE_EV it
		// stays at SORT_NO.
		if (mType == TYPE_ALL || mType == TYPE_CH || mType == TYPE_CX) {
			mSort++;
			if (mSort == SORT_END) {
				mSort = SORT_NO;
			}
		} else {
			mSort = SORT_NO;
		}
	}

	@Override
	public int getSortResource() {
		// The same system icon is returned for every sort mode.
		return android.R.drawable.ic_menu_sort_alphabetically;
	}

	@Override
	public CardListSortInfo getCache() {
		// Returns null when the current type and sort have not been built yet, for example right
		// after clearCache.
		CardListSortInfo info = mMap.get(getCacheKey(mType, mSort));
		return info;
	}

	@Override
	public void setCardList(CardListInfo[] list) {

		// One call fills the cache for all three sort modes of the current type from the same
		// list, so later changeSort calls within that type find their entry without a reload. If
		// the current mode is already cached, the list passed in is ignored.
		CardListSortInfo info = getCache();
		if (info == null) {
			info =  createSortInfo(list, SORT_NO);
			mMap.put(getCacheKey(mType, SORT_NO), info);

			info =  createSortInfo(list, SORT_GRADE);
			mMap.put(getCacheKey(mType, SORT_GRADE), info);

			info =  createSortInfo(list, SORT_SYUZOKU);
			mMap.put(getCacheKey(mType, SORT_SYUZOKU), info);
		}

	}
	
	/**
	 * Every element of list must be a VGCardListInfo, or the cast below throws ClassCastException.
	 */
	protected CardListSortInfo createSortInfo(CardListInfo[] list, int sort) {
		CardListSortInfo info = new CardListSortInfo();
		Object[] target = new Object[list.length];
		for (int i = 0; i < list.length; i++) {
			VGCardListInfo card = (VGCardListInfo) list[i];
			// target[i] holds the grouping value for list[i]: expantion for SORT_NO, grade for
			// SORT_GRADE and syuzoku for SORT_SYUZOKU. Cards whose grade is "-" keep a null target
			// under SORT_SYUZOKU.
			switch (sort) {
			case VGQueryParcelable.SORT_GRADE:
				target[i] = card.grade;
				break;
			case VGQueryParcelable.SORT_NO:
				target[i] = card.expantion;
				break;
			case VGQueryParcelable.SORT_SYUZOKU:
				if (!card.grade.equals("-")) {
					target[i] = card.syuzoku;
				}
				break;
			}
		}
		switch(sort) {
		case VGQueryParcelable.SORT_NO:
			ArrayList<String> category = new ArrayList<String>();
			ArrayList<ArrayList> data = new ArrayList<ArrayList>();
			// info.sort fills the parallel lists category and data, one group per index. The loop
			// then copies them into CategoryList and CategoryData arrays of the same size.
			info.sort(list, target, category, data);
			info.CategoryList = new String[data.size()];
			info.CategoryData = new CardListInfo[data.size()][];
			for(int i=0; i < category.size(); i++) {
				info.CategoryList[i] = category.get(i);
				ArrayList<CardListInfo> cateList = data.get(i);
				info.CategoryData[i] = new CardListInfo[cateList.size()];
				for(int j=0; j < cateList.size(); j++) {
					info.CategoryData[i][j] = cateList.get(j);
				}
			}
			break;
		case VGQueryParcelable.SORT_GRADE:
			info.sortByTarget(list, target, "Grade:", new String[] { "0", "1", "2", "3", "4" });
			break;
		case VGQueryParcelable.SORT_SYUZOKU: 
			info.sortByCount(list, target, "", true, false);
			break;
		// Any other sort value returns the new CardListSortInfo without grouping.
		default:
			break;
		}
		return info;
	}

	@Override
	public int getCacheKey() {
		// This is the same key that getCache reads.
		return getCacheKey(mType, mSort);
	}

	@Override
	public void clearCache(boolean deleteEasySearch) {
		
		// After the three keys of the current type are removed, the whole map is emptied, so every
		// type must be rebuilt through setCardList. mWhere returns to empty, which createLoader
		// treats as no extra filter, and mEasySearch is kept unless deleteEasySearch is true.
		int key = getCacheKey(mType, SORT_NO);
		if(mMap.containsKey(key)) {
			mMap.remove(key);
		}
		key = getCacheKey(mType, SORT_GRADE);
		if(mMap.containsKey(key)) {
			mMap.remove(key);
		}
		key = getCacheKey(mType, SORT_SYUZOKU);
		if(mMap.containsKey(key)) {
			mMap.remove(key);
		}
		
		if(deleteEasySearch) mEasySearch = null;
		mMap.clear();
		mWhere  = "";
	}

	@Override
	public void createCache(Context context, Intent intent) {
		// Each filter appends its own " AND (...)" to builder. mWhere is replaced by the result
		// only at the end; each early return instead sets a clause that matches no row.
		StringBuilder builder = new StringBuilder();

		Bundle bundle = intent.getExtras();

		// Power (upper limit)
		String limit = bundle.getString("key_power_max", "");
		// A missing key or "-" means no limit. Integer.valueOf throws NumberFormatException on
		// non-numeric text. For example, "10000" appends " AND (power <= '10000')".
		if (!"-".equals(limit) && !"".equals(limit)) {
			builder.append(" AND (power <= '");
			builder.append(Integer.valueOf(limit));
			builder.append("')");
		}
		// Power (lower limit)
		limit = bundle.getString("key_power_min", "");
		if (!"-".equals(limit) && !"".equals(limit)) {
			builder.append(" AND (power >= '");
			builder.append(Integer.valueOf(limit));
			builder.append("')");
		}
		// Shield (upper limit)
		limit = bundle.getString("key_shield_max", "");
		if (!"-".equals(limit) && !"".equals(limit)) {
			builder.append(" AND (shield <= '");
			builder.append(Integer.valueOf(limit));
			builder.append("')");
		}
		// Shield (lower limit)
		limit = bundle.getString("key_shield_min", "");
		if (!"-".equals(limit) && !"".equals(limit)) {
			builder.append(" AND (shield >= '");
			builder.append(Integer.valueOf(limit));
			builder.append("')");
		}
		// Rarity
		String[] vals = bundle.getStringArray("key_rarity");
		// A null array, or one as long as the whole list_rarity resource, adds no clause, since
		// selecting every rarity means no filter. Otherwise the values are ORed with single quotes
		// doubled: {"R", "RR"} gives " AND (rarety ='R' or rarety ='RR')".
		if (vals == null || vals.length == 0
				|| (vals.length == context.getResources().getStringArray(R.array.list_rarity).length)) {
		} else {
			builder.append(" AND (");
			boolean first = true;
			for (String val : vals) {
				if (!first) {
					builder.append(" or ");
				}
				first = false;
				builder.append("rarety ='");
				builder.append(val.replace("'", "''"));
				builder.append("'");
			}
			builder.append(")");
		}
		// An empty selection can match nothing, so mWhere becomes a false clause and the filters
		// built so far are discarded.
		if (vals != null && vals.length == 0) {
			mWhere = "AND (0)";
			return;
		}
		// Card type
		vals = bundle.getStringArray("key_type");
		// This follows the same rule as rarity, checked against list_type. The values here are
		// appended after type= without quotes.
		if (vals == null || vals.length == 0 || (vals.length == context.getResources().getStringArray(R.array.list_type).length)) {
		} else {
			builder.append(" AND (");
			boolean first = true;
			for (String val : vals) {
				if (!first) {
					builder.append(" or ");
				}
				first = false;
				builder.append("type=");
				builder.append(val);
			}
			builder.append(")");
		}
		if (vals != null && vals.length == 0) {
			mWhere = "AND (0)";
			return;
		}
		// Grade
		vals = bundle.getStringArray("key_grade");
		// This follows the same rule again, checked against list_grade.
		if (vals == null || vals.length == 0 || (vals.length == context.getResources().getStringArray(R.array.list_grade).length)) {
		} else {
			builder.append(" AND (");
			boolean first = true;
			for (String val : vals) {
				if (!first) {
					builder.append(" or ");
				}
				first = false;
				builder.append("grade='");
				builder.append(val.replace("'", "''"));
				builder.append("'");
			}
			builder.append(")");
		}
		if (vals != null && vals.length == 0) {
			mWhere = "AND (0)";
			return;
		}

		String keyword = bundle.getString("search_keyword", "");
		boolean targetName = bundle.getBoolean("target_name", true);
		boolean targetText = bundle.getBoolean("target_text", true);
		boolean targetIllustrator = bundle.getBoolean("target_illustrator", true);
		// The keyword filter runs only when the keyword is non-empty and at least one target
		// column is on.
		if (keyword != null && !keyword.isEmpty() && (targetName | targetText | targetIllustrator)) {
			// Split the keyword on spaces (full-width included) for an AND search
			keyword = keyword.replaceAll("\u3000", " ");
			// After the full-width spaces are replaced and runs of spaces collapse, the text is
			// cut at each space, and the tail after the last space is trimmed. So "ab", a
			// full-width space, "cd", two spaces, "ef" yields keyList ["ab", "cd", "ef"].
			keyword = keyword.replaceAll(" +", " ");
			ArrayList<String> keyList = new ArrayList<String>();
			int po = 0;
			while (true) {
				int p = keyword.indexOf(" ", po);
				if (p == -1) {
					break;
				}
				keyList.add(keyword.substring(po, p));
				po = p + 1;
			}
			String tmp = keyword.substring(po);
			if (!tmp.equals(" ")) {
				keyList.add(keyword.substring(po).trim());
			}

			// Within each enabled column every word must appear, and the columns are then ORed.
			// Words "ab cd" with name and text on give " AND(((card_name like '%ab%') AND
			// (card_name like '%cd%')) OR ((skill like '%ab%') AND (skill like '%cd%')))".
			builder.append(" AND(");
			if (targetName) {
				builder.append("(");
				boolean first = true;
				for (String where : keyList) {
					if (!first) {
						builder.append(" AND ");
					}
					first = false;
					builder.append("(");
					builder.append("card_name like '%");
					builder.append(where.replace("'", "''"));
					builder.append("%'");
					builder.append(")");
				}
				builder.append(")");
			}
			if (targetText) {
				// The OR separator is written only when an earlier column block was written.
				if (targetName) {
					builder.append(" OR ");
				}
				builder.append("(");
				boolean first = true;
				for (String where : keyList) {
					if (!first) {
						builder.append(" AND ");
					}
					first = false;
					builder.append("(");
					builder.append("skill like '%");
					builder.append(where.replace("'", "''"));
					builder.append("%'");
					builder.append(")");
				}
				builder.append(")");
			}
			if (targetIllustrator) {
				if (targetName || targetText) {
					builder.append(" OR ");
				}
				builder.append("(");
				boolean first = true;
				for (String where : keyList) {
					if (!first) {
						builder.append(" AND ");
					}
					first = false;
					builder.append("(");
					builder.append("illustrator like '%");
					builder.append(where.replace("'", "''"));
					builder.append("%'");
					builder.append(")");
				}
				builder.append(")");
			}
			builder.append(")");
		} else if (!targetName && !targetText && !targetIllustrator) {
			mWhere = " AND (0)";
			return;
		}
		// mEasySearch is appended as one more ANDed clause after all other filters.
		if (mEasySearch != null) {
			builder.append(" AND (");
			builder.append(mEasySearch);
			builder.append(")");
		}

		mWhere = builder.toString();
		UtoolLog.LogD(true, "CardQueryParcelable", mWhere);
	}

	/**
	 * Parcelable requires this; it rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<VGQueryParcelable> CREATOR = new Parcelable.Creator<VGQueryParcelable>() {
		@Override
		public VGQueryParcelable createFromParcel(Parcel in) {
			return new VGQueryParcelable(in);
		}

		@Override
		public VGQueryParcelable[] newArray(int size) {
			return new VGQueryParcelable[size];
		}
	};

}
