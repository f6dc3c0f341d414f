/*
 * String constants for unit types and trigger kinds, written as Unicode escapes. VGDeck compares
 * the unit constants with equals against the cached type column. It looks for the trigger
 * constants as substrings of the trigger column, so both must match the stored text exactly.
 */
package net.dorrevio.archangel.android.utool.vanguald.data;

public class VGConst {

	public static final String UNIT_G = "G\u30e6\u30cb\u30c3\u30c8";
	public static final String UNIT_TRIGGER = "\u30c8\u30ea\u30ac\u30fc\u30e6\u30cb\u30c3\u30c8";
	public static final String UNIT_NORMAL = "\u30ce\u30fc\u30de\u30eb\u30e6\u30cb\u30c3\u30c8";

	public static final String TRIGGER_HEAL = "\u30d2\u30fc\u30eb\u30c8\u30ea\u30ac\u30fc";
	public static final String TRIGGER_CLITICAL = "\u30af\u30ea\u30c6\u30a3\u30ab\u30eb\u30c8\u30ea\u30ac\u30fc";
	public static final String TRIGGER_STAND = "\u30b9\u30bf\u30f3\u30c9\u30c8\u30ea\u30ac\u30fc";
	public static final String TRIGGER_DRAW = "\u30c9\u30ed\u30fc\u30c8\u30ea\u30ac\u30fc";
}
