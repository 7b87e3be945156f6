/*
 * Holds shared numeric and byte-order constants: network ports, buffer size and timing values,
 * Wi-Fi Direct state codes, negative result codes, key-press codes, and display durations and
 * image-count limits.
 */
package com.lge.tv.nfcapps.Base;

import java.nio.ByteOrder;

public class BaseNumber {
	public static final int B_SEARCH_PORT = 1990;
	public static final int M_SEARCH_PORT = 1900;
	public static final int TV_BROADCAST_PORT = 9740;

	public static final int VIDEOPLAYER_MIN_VER = 33003;
	public static final int TV_UDAP_PORT = 8080;
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * Big-endian is the network byte order, so values written with this order match the byte
	 * layout used on the wire.
	 */
	public static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
	public static final float DEVICE_SCAN_DURATION = 3.0f;	
	
	public static final int SOCKET_MILLI = 0x0BB8;
	
	
	//WiFi Direct
	public static final int WFD_STATE_DISABLED	= 0;
	/**
	 * The Wi-Fi Direct states take consecutive values from 0 to 8, one distinct code per state.
	 */
	public static final int WFD_STATE_ENABLING	= 1;
	public static final int WFD_STATE_NOT_CONNECTED	= 2;
	public static final int WFD_STATE_CONNECTING	= 3;
	public static final int WFD_STATE_LINK_CONNECTED	= 4;
	public static final int WFD_STATE_WFD_PAIRED 	= 5;
	public static final int WFD_STATE_DISCONNECTING	= 6;
	public static final int WFD_STATE_DISABLING	= 7;
	public static final int WFD_STATE_UNKNOWN	= 8;
	
	//for WiFi Direct
	public static final int CRITICAL_TASK = -1;
	/**
	 * These two codes, like CRITICAL_TASK, are negative so that BasePie.setSelectedDeviceUnit(int)
	 * can return them apart from its success value of 0.
	 */
	public static final int WIFI_DIRECT_LISTEN_OFF = -2;
	public static final int MIRACAST_OFF = -3;

	
	//Min Version
	public static final int TVREMOTE_MIN_VER = 0;
	public static final int WFD_MIN_VER = 0;
	public static final int WFD_OFF_MIN_VER = 0;

	/**
	 * At -1 it lies below the press codes 0 to 3, so it cannot be mistaken for any of them.
	 */
	public static final int _MOTION_STATE_UP = -1;
	
	/**
	 * The channel and volume codes here are not interchangeable with the ones in BaseIndex: here
	 * channel down is 0 and channel up is 1, while BaseIndex uses 1 for up and 2 for down.
	 */
	public static final int _CHA_DOWN_PRESSED = 0;
	public static final int _CHA_UP_PRESSED = 1;
	public static final int _VOL_DOWN_PRESSED = 2;
	public static final int _VOL_UP_PRESSED = 3;
	
	public static final int SHOW_GESTURE_GUIDE_DURATION = 5000;
	
	//Streaming Scroll
	public static final int STREAM_FILE_NUM = 2;
	public static final int STREAM_DURATION = 2000;
	
	public static final int STREAM_ERROR_PROGRESS_IMAGE_DURATION = 10000;
	
	/**
	 * The image limit depends on whether an SD card is present: 1000 with one, 300 without.
	 */
	public static final int MAX_CP_NAVI_IMAGE_NUM_SDCARD = 1000;
	public static final int MAX_CP_NAVI_IMAGE_NUM_NO_SDCARD = 300;
}
