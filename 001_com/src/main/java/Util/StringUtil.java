/*
 * An emptiness check only: a string of spaces counts as non-empty.
 */
package Util;

public class StringUtil {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}
}
