/*
 * Decides whether the com.lge.tv.nfcservice package needs installing or updating. It looks the
 * package up in the package manager and compares its versionName with 1.0.0.
 */
package com.lge.tv.nfcapps.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lge.tv.nfcapps.Base.BaseIndex;

public class EtcUtil {
	public static int checkInstalledNfcService(Context mContext) {
		PackageManager packageManager = mContext.getPackageManager();

		int result = BaseIndex.NFC_SERVICE_WORK_NEED_NONE;

		try {
			PackageInfo info = packageManager.getPackageInfo(
					"com.lge.tv.nfcservice", 0);

			String installVersion = info.versionName;
			// String compareTo compares character by character, not as numbers. Against 1.0.2 the
			// result is negative, so nothing is needed; against 0.9 it is positive, so an update
			// is needed; against 10.0 it is negative, because '.' sorts before '0'.
			int versionCompareResult = "1.0.0"
					.compareTo(installVersion);

			if (versionCompareResult <= 0) {
				result = BaseIndex.NFC_SERVICE_WORK_NEED_NONE;
			} else {
				result = BaseIndex.NFC_SERVICE_WORK_NEED_UPDATE;
			}
			Log.d("EtcUtil", "checkInstalledNfcService() / result : "
					+ result + " (" + installVersion + ")");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An unknown package means the service is absent, so it must be installed.
			result = BaseIndex.NFC_SERVICE_WORK_NEED_INSTALL;
		}

		return result;
	}
}
