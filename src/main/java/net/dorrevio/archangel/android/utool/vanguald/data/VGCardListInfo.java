/*
 * Extends the shared card list row with game-specific public fields, all strings except sort_id,
 * max_cout and flag, and adds no behaviour of its own.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

import net.dorrevio.archangel.android.utool.library.data.CardListInfo;

public class VGCardListInfo extends CardListInfo {

	public String rarety;
	public String skill_icon;
	public int sort_id;
	public String type;
	public String power;
	public String trigger;
	public String clitical;
	public String shield;
	public String syuzoku;
	public String grade;
	public int max_cout;
	public String expantion;
	public long flag;

}
