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
	 * Loads one card's full row. Indexes follow the FULL_SELECTION column order, so reordering
	 * that projection changes which field each value lands in. When no row matches, every field
	 * here stays null.
	 */
	public VGDetailInfo(Context context, String cardno) {
		super(context, cardno);

		Cursor c = context.getContentResolver().query(CardInfoTable.CardList.CONTENT_URI, VGTCGCardInfoTable.CardList.FULL_SELECTION,
				"card_no = ?", new String[] { cardno }, null);
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();

			// Column 4 is the display name and column 5 its katakana reading.
			card_name = c.getString(4);
			cardname_kana = c.getString(5);

			type = c.getString(14);

			card_no = c.getString(1);
			rarety = c.getString(6);

			skill = c.getString(17);
			text = c.getString(18);
			expantion = c.getString(2);
			illustrator = c.getString(3);

			power = c.getString(15);
			trriger = c.getString(16);

			clan = c.getString(8);
			grade = c.getString(9);
			clitical = c.getString(10);

			shield = c.getString(11);
			nation = c.getString(12);

			syuzoku = c.getString(13);
			cardboxNo = c.getString(21);
			skillIcon = c.getString(7);
			
			c.close();
		} else if (c != null) {
			c.close();
		}

	}
}
