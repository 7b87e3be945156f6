/*
 * Small helpers for the share screens. They pick the phone's address for sharing, format a
 * playback time, and choose a sample size for decoding.
 */
package com.lge.tv.nfcapps.share.utils;

import android.graphics.BitmapFactory;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.networks.UDPHelper;

import java.util.Locale;

public class Utils {

	/**
	 * The phone's own address on the link to the connected TV: the Wi-Fi Direct one when the TV
	 * is active on p2p0, the wlan0 one otherwise. Null when the phone has no such address.
	 */
	public static String getShareIpAddress() {
		DiscoveredDeviceUnit unit = BasePie.connectedDeviceUnit;
		// Putting the literal first keeps a null ActiveInterface from throwing. With no connected
		// unit, the wlan0 address is used.
		if (unit != null && "p2p0".equals(unit.ActiveInterface)) {
			return UDPHelper.getWifiP2pIpAddress();
		}
		return UDPHelper.getWifiIpAddress();
	}

	/**
	 * Milliseconds as "HH:MM:SS". Negative times show as 00:00:00.
	 */
	public static String getIntToTimeFormat(int time) {
		int seconds = Math.max(time, 0) / 1000;
		// 3725000 ms gives 3725 s, that is 1 hour, 2 minutes and 5 seconds, so "01:02:05". Hours
		// above 99 get more digits. Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * The largest power of two that keeps both decoded sides at least the requested size. The
	 * options must hold the bounds from an inJustDecodeBounds pass.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request leaves the image at full size.
		if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;

		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// For a 1000x800 image asked at 200x200, the halves are 500 and 400. A size of 1 passes, 2
		// passes (250 and 200), and 4 fails (125 < 200). The result is 4, which decodes at
		// 250x200.
		while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
