/*
 * Static queries about the display, the app's package and its process state. All of them go
 * through the shared application context, so none may be called before ContextUtil.CONTEXT is set.
 */
package Util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * Device and app facts read through ContextUtil.CONTEXT.
 */
public class SystemUtil {
	private static final String TAG = "SystemUtil";

	/**
	 * Height in pixels of the current display area.
	 */
	public static int getScreenHeight() {
		// Follows the current orientation, so the value changes when the screen turns.
		return ContextUtil.CONTEXT.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The app's version name, or an empty string if it cannot be read.
	 */
	public static String versionName() {
		try {
			// Looks up the app's own package, so the not-found branch is only a fallback.
			return ContextUtil.CONTEXT.getPackageManager()
					.getPackageInfo(ContextUtil.CONTEXT.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "versionName error : " + e.toString());
			return "";
		}
	}

	/**
	 * True while this app's process is the foreground one.
	 */
	public static boolean isForegrdound() {
		ActivityManager am = (ActivityManager) ContextUtil.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The list can be null. That counts as not foreground.
		if (processes == null) return false;

		String packageName = ContextUtil.CONTEXT.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only an exact process-name match counts, so a process whose name adds a suffix to
			// the package is skipped.
			if (packageName.equals(info.processName)) {
				// The first match decides. Any importance other than foreground, such as visible,
				// gives false.
				return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
