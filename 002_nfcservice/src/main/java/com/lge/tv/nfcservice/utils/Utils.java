/*
 * Helpers that read the device's network identity from Android system services. getLocalIpAddress
 * uses the Wi-Fi connection state to decide which network interface's IPv4 address to report;
 * getMacAddress reads the current Wi-Fi connection info.
 */
package com.lge.tv.nfcservice.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
    private static String TAG = Utils.class.getSimpleName();
	/**
	 * Walks every interface and address in enumeration order and returns the first non-loopback
	 * IPv4 text. If Wi-Fi is connected, only interfaces whose names start with "wlan" qualify, so
	 * a wired address seen first is skipped. If Wi-Fi is not connected, the first qualifying
	 * address on any interface wins. Returns null when nothing matches or when the enumeration
	 * throws.
	 */
	public static String getLocalIpAddress(Context context) {
		
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		boolean isWifi = false;
		// No Wi-Fi NetworkInfo at all is treated like a disconnected Wi-Fi, so any interface may
		// then supply the address.
		if (wifiNetworkInfo != null) {
			isWifi = wifiNetworkInfo.isConnected();
		}
		Logger.d(TAG, "getLocalIpAddress()- is wifi : " + isWifi);
		
		try {
			for (Enumeration<java.net.NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ip4 = inetAddress.getHostAddress().toString();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip4)) {
						Logger.d(TAG, "getLocalIpAddress()- network name : " + intf.getName() + " / ip : " + ip4);
						if (isWifi) {
							if (intf.getName().startsWith("wlan")) {
								return ip4;
							}
						} else {
							return ip4;
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "ServerUtils: getLocalIpAddress(): " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns null when there is no current connection info; otherwise whatever WifiInfo reports
	 * as its MAC address.
	 */
	public static String getMacAddress(Context context){
		String addrMAC = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if(info != null){
			addrMAC = info.getMacAddress();
		}
		return addrMAC;
	}
}
