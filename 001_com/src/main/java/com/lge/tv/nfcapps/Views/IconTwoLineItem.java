/*
 * Holds the data of one two-line row: id, icon, title, message, an optional Wi-Fi Direct peer and
 * a text-only flag that IconTwoLineAdapter reads when drawing. Constructors differ in where the
 * text and icon come from. A peer item takes its title from the device name and prefixes the
 * message with the device address.
 */
package com.lge.tv.nfcapps.Views;

import Util.ContextUtil;
import Util.UiUtil;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.p2p.WifiP2pDevice;

public class IconTwoLineItem {
	public static int DEVICE_TYPE_AP = 0;
	public static int DEVICE_TYPE_P2P = 1;
  
	int _id = 0;
	Drawable _icon;
	CharSequence _title;
	CharSequence _msg;
	WifiP2pDevice p2pDevice = null;
	boolean flagOnlyText = false;

	public IconTwoLineItem(int id, int icon, CharSequence title,CharSequence msg) {
		_id = id;
		_icon = UiUtil.getDrawableFromResId(ContextUtil.CONTEXT, icon);
		_title = title;
		_msg = msg;
	}

	public IconTwoLineItem(int id, Bitmap icon, CharSequence title, CharSequence msg) {
		_id = id;
		_icon = UiUtil.getDrawableFromBitmap(icon);
		_title = title;
		_msg = msg;
	}

	/**
	 * The peer must be non-null because its name and address are read here. The message becomes
	 * the address, a space, then msg, and the stored peer later selects the Wi-Fi Direct badge.
	 */
	public IconTwoLineItem(int id, Drawable icon, WifiP2pDevice p2pDevice, String msg) {
		_id = id;
		_icon = icon;
		_title = p2pDevice.deviceName;
		_msg = p2pDevice.deviceAddress + " " + msg;
		this.p2pDevice = p2pDevice;
	}	
	
	public IconTwoLineItem(int id, Drawable icon, CharSequence title, CharSequence msg) {
		_id = id;
		_icon = icon;
		_title = title;
		_msg = msg;
	}

	/**
	 * Leaves the icon null and the text-only flag false, so the row draws with no icon but keeps
	 * normal styling and the Wi-Fi badge.
	 */
	public IconTwoLineItem(int id, CharSequence title, CharSequence msg) {
		_id = id;
		_icon = null;
		_title = title;
		_msg = msg;
	}		
	
	public IconTwoLineItem(int id, CharSequence title, CharSequence msg, boolean onlyText) {
		_id = id;
		_icon = null;
		_title = title;
		_msg = msg;
		flagOnlyText = onlyText;
	}	
	
	public String getItem() {
		// Joins title and message on a newline; title "A" and message "B" give "A\nB".
		return _title + "\n" + _msg;
	}
	
	public WifiP2pDevice getP2pItem() {
		return p2pDevice;
	}	

	/**
	 * Maps a WifiP2pDevice status constant to an English label; any other code yields "Unknown".
	 */
	private static String getDeviceStatus(int statusCode) {
		String status = new String();
		switch (statusCode) {
		case WifiP2pDevice.CONNECTED:
			status = "Connected";
			break;
		case WifiP2pDevice.INVITED:
			status = "Invited";
			break;
		case WifiP2pDevice.FAILED:
			status = "Failed";
			break;			
		case WifiP2pDevice.AVAILABLE:
			status = "Available";
			break;
		case WifiP2pDevice.UNAVAILABLE:
			status = "Unavailable";
			break;
		default:
			status = "Unknown";
			break;
		}
		return status;
	}
}
