/*
 * Typed reads and writes of string and boolean values in the default preferences. Each call
 * fetches the preferences anew through the shared context.
 */
package Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default shared preferences, through ContextUtil.CONTEXT.
 */
public class BasePreferenceUtil {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ContextUtil.CONTEXT);
	}

	public static void setKey(String key, String value) {
		// commit writes synchronously before it returns, and its success result is dropped.
		getPreferences().edit().putString(key, value).commit();
	}

	public static void setKey(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * Unset means null.
	 */
	public static String getString(String key) {
		return getPreferences().getString(key, null);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		// Like every method here, this needs ContextUtil.CONTEXT to be set first.
		return getPreferences().getBoolean(key, defValue);
	}
}
