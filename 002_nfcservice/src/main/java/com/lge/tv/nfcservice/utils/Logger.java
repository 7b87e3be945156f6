/*
 * Thin gate in front of android.util.Log: each level method forwards to the matching Log call only
 * when the static switches allow it and both arguments are non-null, otherwise the message is
 * dropped silently.
 */
package com.lge.tv.nfcservice.utils;

import android.util.Log;

/**
 * Logger class wrapping android.util.Log.
 * 
 */
public class Logger {

	/**
	 * Boolean to indicate log should be displayed or not.
	 */
	
	private static boolean SHOW_LOG = true;
	/**
	 * Only the debug level checks this second switch, so setting it false mutes d() while w, e, i
	 * and v still log as long as SHOW_LOG is true.
	 */
	private static boolean SHOW_DEBUG_LOG = true;

	/**
	 * 
	 * @param tag
	 *            Tag
	 * @param description
	 *            Description
	 */
	public static void d(String tag, String description) {

		if (SHOW_LOG && SHOW_DEBUG_LOG) {

			// A null tag or a null description skips the call entirely instead of passing null on
			// to Log, so no exception and no log line result.
			if (tag != null && description != null) {

				Log.d(tag, description);
			}
		}
	}

	/**
	 * 
	 * @param tag
	 *            Tag
	 * @param description
	 *            Description
	 */
	public static void w(String tag, String description) {

		if (SHOW_LOG) {

			if (tag != null && description != null) {

				Log.w(tag, description);
			}
		}
	}

	/**
	 * 
	 * @param tag
	 *            Tag
	 * @param description
	 *            Description
	 */
	public static void e(String tag, String description) {

		if (SHOW_LOG) {

			if (tag != null && description != null) {

				Log.e(tag, description);
			}
		}
	}

	/**
	 * 
	 * @param tag
	 *            Tag
	 * @param description
	 *            Description
	 */
	public static void i(String tag, String description) {

		if (SHOW_LOG) {

			if (tag != null && description != null) {

				Log.i(tag, description);
			}
		}
	}

	/**
	 * 
	 * @param tag
	 *            Tag
	 * @param description
	 *            Description
	 */
	public static void v(String tag, String description) {

		if (SHOW_LOG) {

			if (tag != null && description != null) {

				Log.v(tag, description);
			}
		}
	}

}
