/*
 * Loads one card's full detail row from the card content provider in the constructor and copies
 * each column into a public string field. The FULL_SELECTION_* values are column positions within
 * the FULL_SELECTION projection, so the projection and the positions must change together. When no
 * row matches, the fields declared here keep their null defaults.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

import android.content.Context;
import android.database.Cursor;

import net.dorrevio.archangel.android.utool.library.data.CardDetailInfo;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;

public class VGDetailInfo extends CardDetailInfo {
    private static final String TAG = "ChaosDetailInfo";
    private static final boolean DEBUG = true;

	public String clan;			//クラン
	public String nation;		//国
	public String cardboxNo;
	public String cardname_kana;	//カタカナ表記

	//個別共通キー
	public String type;			//種類
	public String syuzoku;		//種族	
	public String rarety;
	public String skillIcon;	//スキルアイコン
	public String grade;		//グレード
	public String power;
	public String shield;		//シールド
	public String clitical;		//クリティカル
	public String trriger;			//トリガー

	//種類ごとに変わる項目
	public String text;
	public String skill;		//スキル
	
	//イラストレーター
	public String illustrator;
	public String expantion;

	/**
	 * Runs the base constructor first; card_name and card_no set there are replaced by the row's
	 * values when a row is found.
	 */
	public VGDetailInfo(Context context, String cardno) {
		super(context, cardno);

		Cursor c = context.getContentResolver().query(CardInfoTable.CardList.CONTENT_URI, VGTCGCardInfoTable.CardList.FULL_SELECTION,
				"card_no = ?", new String[] { cardno }, null);
		// Only the first matching row is read. The cursor is closed in both non-null branches, and
		// a null cursor leaves every field unset.
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();

			card_name = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_CARD_NAME);
			cardname_kana = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_CARD_NAME_KANA);

			type = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_TYPE);

			card_no = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_CARD_NO);
			rarety = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_RARETY);

			skill = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_SKILL);
			text = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_TEXT);
			expantion = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_EXPANTION);
			illustrator = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_ILLUSTRATOR);

			power = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_POWER);
			trriger = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_TRIGGER);

			clan = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_CLAN);
			grade = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_GRADE);
			clitical = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_CLITICAL);

			shield = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_SHIELD);
			nation = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_NATION);

			syuzoku = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_SYUZOKU);
			cardboxNo = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_CARDBOX_NUMBER);
			skillIcon = c.getString(VGTCGCardInfoTable.CardList.FULL_SELECTION_SKILL_ICON);
			
			c.close();
		} else if (c != null) {
			c.close();
		}

	}
}
