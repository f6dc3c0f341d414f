/*
 * A plain row holder with public fields and no methods, filled and read directly by its users.
 */
package net.dorrevio.archangel.android.utool.library.data;

/**
 * カード一覧の1行分のデータ。isCategory はグループの見出し行を表す。
 */
public class CardListInfo {

	public long id;
	public String card_no;
	public String card_name;
	public boolean isCategory;

}
