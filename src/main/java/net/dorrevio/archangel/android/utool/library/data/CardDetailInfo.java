/*
 * Holds one card's id, number, name and box number; the constructor fills in only the number.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.Context;

public class CardDetailInfo {
	public long id;
	public String card_no;
	public String card_name;
	public String cardboxNumber;
	
	public CardDetailInfo(Context con, String cardno)
	{
		card_no = cardno;
	}
}
