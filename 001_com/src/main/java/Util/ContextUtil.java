/*
 * One public static field, null until a BaseActivity's onCreate first runs.
 */
package Util;

import android.content.Context;

/**
 * Application context shared by the static helpers. BaseActivity sets it in onCreate.
 */
public class ContextUtil {
	public static Context CONTEXT = null;
}
