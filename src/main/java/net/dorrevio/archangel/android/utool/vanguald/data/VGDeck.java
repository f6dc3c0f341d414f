/*
 * Keeps one deck on top of the shared Deck base. Card numbers are looked up in the card content
 * provider, and each card's type, grade, trigger, name, flag and max count are cached in maps
 * keyed by number. Sorting, counting, drawing and validation then read those maps.
 * getSortedCardList and updateDeckInfo both recompute the counters that canPrintOut checks, so
 * isDeck, canPrintOut and getAnalyzeString report on whichever of the two ran last. The chosen
 * thumbnail card number, mYome, travels through XML, Parcel and the deck history row alongside the
 * base data.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcel;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.data.DeckTable;
import net.dorrevio.archangel.android.vanguard.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VGDeck extends Deck {

	private static final String YOME_TAG = "Yome";
	/**
	 * Counters read by canPrintOut. Within this class, mGuardian and mHealTriger are set only by
	 * updateDeckInfo, while the other three are also reset by getSortedCardList.
	 */
	protected int mGuardian;
	protected int mHealTriger;
	protected int mGCardCount;
	protected int mNormalCardCount;
	
	protected int mTCardCount;

	/**
	 * Looks up one card number and caches each queried column under cardNo. It returns the type
	 * column, or an empty string when the provider returns no row, in which case nothing is
	 * cached.
	 */
	@Override
	protected String getDeckData(Context context, String cardNo) {
		Cursor c = null;
		String data = "";
		try {
			String selection = "card_no=?";
			String[] selectionarg = { cardNo };
			c = context.getContentResolver().query(CardInfoTable.CardList.CONTENT_URI,
					new String[] { "type", "max_count",
							"grade", "trigger", "card_name",
							"flag" }, selection, selectionarg,
					null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				data = c.getString(0);
				
				mCardInfo.put(cardNo, data);
				mMaxCount.put(cardNo, c.getInt(1));
				mGradeData.put(cardNo, c.getString(2));
				mTriggerData.put(cardNo, c.getString(3));
				mCardName.put(cardNo, c.getString(4));
				mFlagData.put(cardNo, c.getLong(5));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * Returns the cached name when it is non-empty, otherwise queries the name column and caches
	 * the result. An unknown number caches an empty string, which fails the non-empty test, so
	 * later calls query again.
	 */
	protected String getCardName(Context context, String cardNo) {

		String name = mCardName.get(cardNo);
		if (name != null && !name.isEmpty()) {
			return name;
		}

		Cursor c = null;
		String data = "";
		try {
			String selection = "card_no=?";
			String[] selectionarg = { cardNo };
			c = context.getContentResolver().query(CardInfoTable.CardList.CONTENT_URI,
					new String[] { "card_name" }, selection, selectionarg,
					null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				data = c.getString(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		mCardName.put(cardNo, data);
		return data;
	}

	private String mYome = "";
	/**
	 * Pairs carried only through writeToDeckData and readToDeckData; nothing else in this class
	 * fills or reads it.
	 */
	HashMap<String, String> mLimitData = new HashMap<String, String>();

	@Override
	public String getDeckRecipeText(Context context) {
		return null;
	}

	/**
	 * Batch form of getDeckData: one query for all numbers, caching the same columns per returned
	 * row. It returns the numbers the provider found, in cursor order, so numbers with no row are
	 * absent from both the list and the maps.
	 */
	@Override
	protected List<String> getDeckDatas(Context context, List<String> cardNo) {

		Cursor c = null;
		ArrayList<String> resultList = new ArrayList<String>();

		StringBuilder where = new StringBuilder();
		// Builds one placeholder per number joined by OR, e.g. three numbers give card_no=? OR
		// card_no=? OR card_no=?, so the placeholder count matches the argument array passed
		// below.
		for (int i = 0; i < cardNo.size(); i++) {
			where.append("card_no");
			where.append("=?");
			if (i != cardNo.size() - 1)
				where.append(" OR ");
		}

		try {
			c = context.getContentResolver().query(
					CardInfoTable.CardList.CONTENT_URI,
					new String[] { "card_no", "type",
							"max_count", "grade",
							"trigger", "card_name", "flag" },
					where.toString(), cardNo.toArray(new String[0]), null);
			if (c != null && c.getCount() > 0) {
				// Stepping back one row after moveToFirst leaves the cursor before the first row,
				// so the moveToNext loop below also visits the first row.
				c.moveToFirst();
				c.move(-1);
				while (c.moveToNext()) {
					String no = c.getString(0);
					resultList.add(no);
					
					String data = c.getString(1);
					mCardInfo.put(no, data);
					mMaxCount.put(no, c.getInt(2));
					mGradeData.put(no, c.getString(3));
					mTriggerData.put(no, c.getString(4));
					mCardName.put(no, c.getString(5));
					mFlagData.put(no, c.getLong(6));
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return resultList;
	}

	@Override
	public String getTocageUrl(Context context) {
		return null;
	}

	/**
	 * Valid exactly when canPrintOut finds no broken rule, which means it uses the counters from
	 * the last getSortedCardList or updateDeckInfo call.
	 */
	@Override
	public boolean isDeck() {

		return canPrintOut() == null;
	}

	public static final String ROOT_TAG = "VGDeck";

	HashMap<String, String> mGradeData = new HashMap<String, String>();
	HashMap<String, String> mTriggerData = new HashMap<String, String>();
	HashMap<String, Long> mFlagData = new HashMap<String, Long>();

	@Override
	protected String getRootTag() {
		return ROOT_TAG;
	}

	/**
	 * Writes a Yome element only when a thumbnail card is set, so an empty mYome leaves no tag and
	 * a later parse keeps the default.
	 */
	@Override
	protected void writeInformationTag(Document document, Element information) {
		if (mYome != null && !mYome.equals("")) {
			Element tmp = document.createElement(YOME_TAG);
			Text tmpText = document.createTextNode(mYome);
			tmp.appendChild(tmpText);
			information.appendChild(tmp);
		}
	}

	/**
	 * On a Yome start tag, steps onto its text, stores it as mYome and steps once more past it.
	 * Parser errors are only printed. Returns false for every event.
	 */
	@Override
	protected boolean parseEvent(int type, final XmlPullParser parser) {

		if (type == XmlPullParser.START_TAG) {
			String firstName = parser.getName();
			if (YOME_TAG.equals(firstName)) {
				try {
					parser.next();
					mYome = parser.getText();
					parser.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Coordinates below are in base print units and multiplied by sx or sy. For example, on a
	 * canvas half the base width, sx is 0.5 and the left margin of 200 lands at 100 pixels.
	 */
	@Override
	public void drawDeckPaper(Context context, Canvas canvas) {
		// 登録用紙の基準サイズから実際の用紙の大きさへ縮尺する
		CardGameInfo.DeckPrintoutActivityInfo info = CardGameInfo.getDeckPrintoutActivityInfo();
		float sx = canvas.getWidth() / (float) info.getPrintBaseWidth();
		float sy = canvas.getHeight() / (float) info.getPrintBaseHeight();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// Falls back to the application-wide author when the deck has none.
		String author = mAuthor != null ? mAuthor : UToolApplication.getAuthor();
		canvasDrawText(canvas, "デッキ名：" + mDeckName, new RectF(200 * sx, 200 * sy, 2279 * sx, 300 * sy), paint, 100 * sy);
		canvasDrawText(canvas, "作成者：" + author, new RectF(200 * sx, 350 * sy, 2279 * sx, 430 * sy), paint, 80 * sy);
		canvasDrawText(canvas, "レギュレーション：" + mRegulation.name, new RectF(200 * sx, 480 * sy, 2279 * sx, 560 * sy), paint, 80 * sy);

		// カード番号・カード名・枚数を1行ずつ書く
		CardListInfo[] cards = getSortedCardList();
		float top = 700;
		// Row height in base units shrinks so that all distinct card numbers fit in 2600 units
		// below top 700. For example, 20 numbers give 130, capped to 100, while 40 give 65. The
		// max with 1 keeps an empty deck from dividing by zero.
		float line = Math.min(100, 2600f / Math.max(mCardData.size(), 1));
		// The sorted list has one entry per copy with copies adjacent, so skipping a number equal
		// to the previous one prints each number once, with its count taken from mCardData.
		String before = null;
		for (CardListInfo card : cards) {
			if (card.card_no.equals(before)) {
				continue;
			}
			before = card.card_no;
			float bottom = top + line * 0.8f;
			canvasDrawText(canvas, card.card_no, new RectF(200 * sx, top * sy, 700 * sx, bottom * sy), paint, line * 0.8f * sy);
			// May hit the provider for each name not yet cached.
			canvasDrawText(canvas, getCardName(context, card.card_no), new RectF(750 * sx, top * sy, 2000 * sx, bottom * sy), paint, line * 0.8f * sy);
			canvasDrawText(canvas, String.valueOf(mCardData.get(card.card_no)), new RectF(2050 * sx, top * sy, 2279 * sx, bottom * sy), paint, line * 0.8f * sy);
			top += line;
		}
	}

	/**
	 * Draws each copy in sorted order as a card image on white, ten per row.
	 */
	@Override
	public void drawDeckPicture(Context context, Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		VGDeck editDeck = (VGDeck) getEditDeck();
		CardListInfo[] cards = getSortedCardList();
		// 1行10枚で並べ、全ての行がキャンバスに収まる大きさにする
		Point size = CardGameInfo.getCardSize();
		// Rows rounded up, e.g. 41 copies give 5 rows; at least 1 so the division below is
		// defined.
		int rows = Math.max((cards.length + 9) / 10, 1);
		// Card width is the smaller of a tenth of the canvas width and the width that lets all
		// rows fit the canvas height at the card's aspect ratio, so the grid fits both ways.
		float width = Math.min(canvas.getWidth() / 10f, canvas.getHeight() / (float) rows * size.x / size.y);
		float height = width * size.y / size.x;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int i = 0; i < cards.length; i++) {
			float left = (i % 10) * width;
			float top = (i / 10) * height;
			// Each image is inset 2 pixels on every side to leave a gap between cards.
			canvas.drawBitmap(CardGameInfo.getCardImageBitmap(context, cards[i].card_no), null,
					new RectF(left + 2, top + 2, left + width - 2, top + height - 2), paint);
		}
	}

	/**
	 * Write order must match readToDeckData exactly: Yome, normal count, G count, pair count, then
	 * key and value per pair. The trigger, heal and guardian counters are not written and must be
	 * recomputed after reading.
	 */
	@Override
	protected void writeToDeckData(Parcel dest) {
		if ("".equals(mYome)) {
			dest.writeString("");
		} else
			dest.writeString(mYome);

		dest.writeInt(mNormalCardCount);
		dest.writeInt(mGCardCount);
		dest.writeInt(mLimitData.size());
		for (String key : mLimitData.keySet()) {
			dest.writeString(key);
			dest.writeString(mLimitData.get(key));
		}
	}

	@Override
	protected void readToDeckData(Parcel source) {

		mYome = source.readString();
		mNormalCardCount = source.readInt();
		mGCardCount = source.readInt();
		int count = source.readInt();
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so the key is read before its value,
			// matching the write order. Entries are added to whatever mLimitData already holds.
			mLimitData.put(source.readString(), source.readString());
		}

	}

	@Override
	public int getDefaultMaxCount() {
		return 4;
	}

	public String getYome() {
		return mYome;
	}

	public void setYome(String cardno) {
		mYome = cardno;
		mIsEdited = true;
	}

	/**
	 * Returns the message of the first rule broken, in this order, or null when all pass.
	 * mNormalCardCount is the total copy count, so the first test is on non-G copies: 66 total
	 * with 16 G gives 50 and passes, while 67 with 16 G gives 51 and fails.
	 */
	@Override
	public String canPrintOut() {
		String result = null;
		// 総数50枚
		// Gユニット16枚
		if ((mNormalCardCount - mGCardCount) > 50) {
			result = "デッキ枚数が50枚以上あります。";
		} else if (mGCardCount > 16) {
			result = "Gユニットが16枚以上あります。";
		}
		// トリガーユニット16枚
		else if (mTCardCount != 16) {
			// The trigger count must equal 16 exactly, so both 15 and 17 fail here.
			result = "トリガーユニットが16枚ではありません。";
		}
		// ヒールトリガー4枚まで
		else if (mHealTriger > 4) {
			result = "ヒールトリガーが4枚以上あります。";
		} else if (mGuardian > 4) {
			result = "守護者が4枚以上あります。";
		}
		return result;
	}

	/**
	 * Image file path of the Yome card, or null when none is chosen.
	 */
	@Override
	public String getThumbnail() {
		String Result = null;
		if (mYome != null && !mYome.equals("")) {
			Result = CardGameInfo.getCardFilePath(mYome);
		}
		return Result;
	}

	/**
	 * Stores the drawable id and the Yome card number as the pair that getDeckDB reads back.
	 */
	@Override
	public void setDeckDB(ContentValues resultValue) {
		resultValue.put("info_1", getDeckResource());
		resultValue.put("info_2", mYome);
	}

	public int getDeckResource() {
		return R.drawable.ic_regulation_clan;
	}

	// 保存されてる情報を元にデータベース情報を表示させる
	@Override
	public void getDeckDB(Cursor c,
			DeckTable.DECK_HISTORY.DeckHistoryInfo info) {

		// Uses the stored thumbnail card (info_2) when set, otherwise the drawable id in info_1.
		String yome = c.getString(DeckTable.DECK_HISTORY.SELECTION_INFO_2);
		if (yome != null && !"".equals(yome)) {
			info.picture = yome;
		} else
			info.picture_res = c.getInt(DeckTable.DECK_HISTORY.SELECTION_INFO_1);
	}

	/**
	 * Returns the cached type for a number, loading it through getDeckData with the application
	 * instance on a miss. It stays null if the provider has no such card.
	 */
	public String getCardInfo(String no) {
		String result = mCardInfo.get(no);
		if (result == null) {
			getDeckData(UToolApplication.getInstance(), no);
			result = mCardInfo.get(no);
		}
		return result;
	}

	@Override
	public String getDeckKeyWord() {
		return null;
	}

	/**
	 * Orders numbers by string, then moves groups to the front in passes: trigger units, grades 0
	 * to 3, then G units. Each pass prepends, so the group handled last ends up first. For
	 * example, A (trigger, grade 0), B (grade 1), C (G unit, grade 4) and D (grade 0) become C B A
	 * D. Each number is then repeated by its count, and mTCardCount, mGCardCount and
	 * mNormalCardCount are recomputed.
	 */
	@Override
	public CardListInfo[] getSortedCardList() {
		String[] keyList = new String[mCardData.size()];
		mCardData.keySet().toArray(keyList);
		LinkedList<String> sortList = new LinkedList<String>();
		LinkedList<String> sortListtmp = new LinkedList<String>();

		mTCardCount = 0;
		mNormalCardCount = 0;
		mGCardCount = 0;

		Integer c;

		for (int i = 0; i < keyList.length; i++) {
			sortList.add(keyList[i]);
		}
		Collections.sort(sortList);// ナンバー順
		// sortListtmp is a snapshot the passes iterate, because sortList changes under them.
		// Walking it backwards and prepending each match keeps matches in their earlier relative
		// order.
		for (String no : sortList) {
			sortListtmp.add(no);
		}

		// トリガーユニット登録
		for (int i = sortListtmp.size() - 1; i >= 0; i--) {
			String name = sortListtmp.get(i);
			String info = mCardInfo.get(name);
			if (VGConst.UNIT_TRIGGER.equals(info)) {
				sortList.remove(name);
				sortList.addFirst(name);

				c = mCardData.get(name);
				if (c != null && c > 0) {
					mTCardCount += c;
				}
			}
		}

		// This snapshot serves all four grade passes, so within each grade the trigger units stay
		// ahead of the rest.
		sortListtmp.clear();
		for (String no : sortList) {
			sortListtmp.add(no);
		}

		// カードグレード登録
		// グレード０
		for (int i = sortListtmp.size() - 1; i >= 0; i--) {
			String name = sortListtmp.get(i);
			String info = mGradeData.get(name);
			if ("0".equals(info)) {
				sortList.remove(name);
				sortList.addFirst(name);
			}
		}

		// グレード１
		for (int i = sortListtmp.size() - 1; i >= 0; i--) {
			String name = sortListtmp.get(i);
			String info = mGradeData.get(name);
			if ("1".equals(info)) {
				sortList.remove(name);
				sortList.addFirst(name);
			}
		}

		// グレード２
		for (int i = sortListtmp.size() - 1; i >= 0; i--) {
			String name = sortListtmp.get(i);
			String info = mGradeData.get(name);
			if ("2".equals(info)) {
				sortList.remove(name);
				sortList.addFirst(name);
			}
		}

		// グレード３
		for (int i = sortListtmp.size() - 1; i >= 0; i--) {
			String name = sortListtmp.get(i);
			String info = mGradeData.get(name);
			if ("3".equals(info)) {
				sortList.remove(name);
				sortList.addFirst(name);
			}
		}
		sortListtmp.clear();
		for (String no : sortList) {
			sortListtmp.add(no);
		}

		// Gユニット
		for (int i = sortListtmp.size() - 1; i >= 0; i--) {
			String name = sortListtmp.get(i);
			String info = mCardInfo.get(name);
			if (VGConst.UNIT_G.equals(info)) {
				sortList.remove(name);
				sortList.addFirst(name);

				c = mCardData.get(name);
				if (c != null && c > 0) {
					mGCardCount += c;
				}
			}
		}

		sortListtmp.clear();
		for (String no : sortList) {
			sortListtmp.add(no);
		}

		// ここからカードデータの構成
		CardListInfo[] resultList = new CardListInfo[mCount];
		int count = 0;
		for (int i = 0; count < mCount && i < sortList.size(); i++) {
			String CardNo = sortList.get(i);
			c = mCardData.get(CardNo);
			if (c == null || c == 0) {
				continue;
			}

			for (int j = 0; j < c; j++) {
				CardListInfo info = new CardListInfo();
				info.card_no = CardNo;
				resultList[count] = info;
				count++;
				if (count >= mCount) {
					break;
				}
			}

		}
		// Holds the total copy count, G units included, which canPrintOut subtracts.
		mNormalCardCount = mCount;

		return resultList;
	}

	/**
	 * Tallies copies per unit type, per trigger kind and per grade, skipping cards without a
	 * positive count, then appends any canPrintOut message. Each counted card needs non-null
	 * trigger and grade entries, because indexOf and the string switch are called on them
	 * directly.
	 */
	@Override
	public String getAnalyzeString() {
		StringBuilder Analyze = new StringBuilder();

		int g0 = 0;
		int g1 = 0;
		int g2 = 0;
		int g3 = 0;
		int g4 = 0;

		int g = 0;
		int t = 0;
		int n = 0;

		int ct = 0;
		int ht = 0;
		int dt = 0;
		int st = 0;

		for (String key : mCardData.keySet()) {
			Integer count = mCardData.get(key);
			if (count == null || count <= 0) {
				continue;
			}
			String data = mCardInfo.get(key);
			String grad = mGradeData.get(key);
			String trigger = mTriggerData.get(key);

			if (VGConst.UNIT_G.equals(data)) {
				g += count;
			} else if (VGConst.UNIT_NORMAL.equals(data)) {
				n += count;
			} else if (VGConst.UNIT_TRIGGER.equals(data)) {
				t += count;
			}

			// Substring match, counted under only the first kind found, checked in the order
			// critical, heal, stand, draw.
			if (trigger.indexOf(VGConst.TRIGGER_CLITICAL) >= 0) {
				ct += count;
			} else if (trigger.indexOf(VGConst.TRIGGER_HEAL) >= 0) {
				ht += count;
			} else if (trigger.indexOf(VGConst.TRIGGER_STAND) >= 0) {
				st += count;
			} else if (trigger.indexOf(VGConst.TRIGGER_DRAW) >= 0) {
				dt += count;
			}

			// Grades other than 0 to 4 are counted nowhere.
			switch (grad) {
			case "0":
				g0 += count;
				break;

			case "1":
				g1 += count;
				break;

			case "2":
				g2 += count;
				break;

			case "3":
				g3 += count;
				break;

			case "4":
				g4 += count;
				break;
			}

		}

		Analyze.append(String.format("Gカード：%1$3d枚\n", g));
		Analyze.append(String.format("ノーマルカード：%1$3d枚\n", n));
		Analyze.append(String.format("トリガーカード：%1$3d枚\n\n", t));

		Analyze.append(String.format(
				"ヒールトリガー:%1$3d枚\nドロートリガー%2$3d枚\n", ht, dt));
		Analyze.append(String.format(
				"クリティカルトリガー:%1$3d枚\nスタンドトリガー%2$3d枚\n\n", ct, st));
		Analyze.append(String.format("グレード0:%1$3d枚   グレード:1:%2$3d枚\n",
				g0, g1));
		Analyze.append(String.format("グレード2:%1$3d枚   グレード:3:%2$3d枚\n",
				g2, g3));
		Analyze.append(String.format("グレード4:%1$3d枚", g4));

		// Uses the counters from the last getSortedCardList or updateDeckInfo, not the tallies
		// above.
		String error = canPrintOut();

		if (error != null) {
			Analyze.append("\n\n");
			Analyze.append(error);
		}
		return Analyze.toString();
	}

	/**
	 * Recounts heal triggers by substring, G units, trigger units and flagged guardians from the
	 * cached maps, setting every counter canPrintOut reads. If a TextView is given, it shows non-G
	 * copies and G copies, white when valid and red otherwise.
	 */
	@Override
	public void updateDeckInfo(Context context, TextView deckInfo) {

		mHealTriger = 0;
		mGuardian = 0;
		int gCount = 0;

		int TriggerCount = 0;

		for (String key : mCardData.keySet()) {
			String data = mTriggerData.get(key);
			String info = mCardInfo.get(key);
			// Unboxed without a check, as is the trigger entry below, so every number in mCardData
			// must already be cached.
			long flg = mFlagData.get(key);
			if (data.indexOf(VGConst.TRIGGER_HEAL) >= 0) {
				int count = mCardData.get(key);
				mHealTriger += count;
			}

			if (VGConst.UNIT_G.equals(info)) {
				int count = mCardData.get(key);
				gCount += count;
			}

			if (VGConst.UNIT_TRIGGER.equals(info)) {
				int count = mCardData.get(key);
				TriggerCount += count;
			}
			// 守護者フラグ
			if ((0x40L & flg) > 0) {
				int count = mCardData.get(key);
				mGuardian += count;
			}
		}
		mNormalCardCount = mCount;

		mGCardCount = gCount;
		mTCardCount = TriggerCount;

		if (deckInfo != null) {
			// For example, mCount 66 with 16 G units shows 50 / G 16.
			deckInfo.setText("デッキ枚数  " + (mCount - gCount) + "/ G " + gCount);

			if (canPrintOut() == null)
				deckInfo.setTextColor(Color.WHITE);
			else
				deckInfo.setTextColor(Color.RED);
		}
	}
}
