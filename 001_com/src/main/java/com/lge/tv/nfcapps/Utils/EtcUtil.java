package com.lge.tv.nfcapps.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class EtcUtil {
	public static int checkInstalledNfcService(Context mContext) {
		PackageManager packageManager = mContext.getPackageManager();

		int result = 0;

		try {
			PackageInfo info = packageManager.getPackageInfo(
					"com.lge.tv.nfcservice", 0);

			String installVersion = info.versionName;
			int versionCompareResult = "1.0.0"
					.compareTo(installVersion);

			if (versionCompareResult <= 0) {
				result = 0;
			} else {
				result = 2;
			}
			Log.d("EtcUtil", "checkInstalledNfcService() / result : "
					+ result + " (" + installVersion + ")");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			result = 1;
		}

		return result;
	}
}
