/*
 * Offers one static helper taking a string and a delimiter, which returns null for every input.
 */
package net.dorrevio.archangel.android.utool.library.util;

import java.util.List;

public class StringUtil {

	public static List<String> getStringList(String data, String delimiter) {
		return null;
	}

}
