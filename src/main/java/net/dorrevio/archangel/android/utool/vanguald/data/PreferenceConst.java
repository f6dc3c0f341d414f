/*
 * Groups the string constants used as keys for saved search conditions, plus LIST_KEY, an array
 * that picks out two of them.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

public class PreferenceConst {

	// 検索条件の保存で使用するキーを定数化しておく
	public static final String KEY_TYPE = "key_type";
	public static final String KEY_RARITY = "key_rarity";
	public static final String KEY_GRADE = "key_grade";
	public static final String KEY_POWER_MIN = "key_power_min";
	public static final String KEY_POWER_MAX = "key_power_max";
	public static final String KEY_SHIELD_MIN = "key_shield_min";
	public static final String KEY_SHIELD_MAX = "key_shield_max";
	public static final String KEY_CLITICAL_MIN = "key_clitical_min";
	public static final String KEY_CLITICAL_MAX = "key_clitical_max";
	public static final String KEY_TRIGGER = "key_trigger";
	public static final String KEY_SKILL_ICON = "key_skill_icon";
	/**
	 * These last four values lack the key_ prefix the others carry; entries are found by the exact
	 * value, so changing any value stops finding entries saved under the old one.
	 */
	public static final String KEY_SEARCH_KEYWORD = "search_keyword";
	public static final String KEY_TARGET_NAME = "target_name";
	public static final String KEY_TARGET_TEXT = "target_text";
	public static final String KEY_TARGET_ILLUSTRATOR = "target_illustrator";

	/**
	 * Holds only the rarity and trigger keys, in that order.
	 */
	public static final String[] LIST_KEY = { KEY_RARITY, KEY_TRIGGER };

}
