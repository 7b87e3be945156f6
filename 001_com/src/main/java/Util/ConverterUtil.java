/*
 * Parses text to int, logging and returning 0 on any failure.
 */
package Util;

import android.util.Log;

public class ConverterUtil {
	private static final String TAG = "ConverterUtil";

	/**
	 * Surrounding spaces are ignored. A null or non-numeric string gives 0.
	 */
	public static int stringToInt(String str) {
		try {
			// " 42 " gives 42, while "4.2" or "3000000000" gives 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			Log.e(TAG, "stringToInt error : " + str);
			return 0;
		}
	}
}
