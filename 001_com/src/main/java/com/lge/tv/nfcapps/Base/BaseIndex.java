package com.lge.tv.nfcapps.Base;

/**
 * Shared int codes. Values need to be distinct only within each group, so the same number means
 * different things across groups.
 */
public class BaseIndex {
	public static final int TYPE_CATEGORY = 0;		// Category level
	public static final int TYPE_CONTENT = 1;		// Releases level
	public static final int TYPE_DETAIL = 2;		// Details level
	
	public static final int PREMIUM_AND_MYAPPS = 1;	// Both option(Premium + myApps)
	public static final int PREMIUM = 2;		    // Premium Only
	public static final int MYAPPS = 3;	        	// MyApps Only

	public static final int HANDLE_RESULT_STRING = 1;		// get device list from Server
	
	/**
	 * Error codes sit at 101+ and capture failures at 201+, apart from result code 1 and
	 * DEVICE_LIST 300.
	 */
	public static final int HANDLE_TIMEOUT_ERROR = 101; // TimeoutError handle
	public static final int HANDLE_CONNECTION_ERROR = 102; // Connection error handle
	
	
	public static final int HANDLE_CAPTURE_FAIL_ERROR = 201; // Screen capture fail
	public static final int HANDLE_CAPTURE_BADIMAGE_ERROR = 202; // Fail capture image
	
	
	public static final int DEVICE_LIST = 300; // get device list from Server

	public static final int SWIPE_MAX_OFF_PATH = 250; 
	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200; 

	public static final int INIT_FLAG = 0; 
	public static final int EXIST_FLAG = 1; 
	public static final int NEW_FLAG = 2; 
	public static final int DELETE_FLAG = 3; 
	
	public static final int DEFAULT_APP_NONE = 0; 
	public static final int DEFAULT_APP_PHONE = 1; 
	public static final int DEFAULT_APP_PAD = 2; 
	
	/**
	 * 999 stays outside every other code range here.
	 */
	public static final int RESULT_BYEBYE = 999;	// finish all  activity without GoodBye Activity

	public static final int MINI_TV_IMAGE = 0;		// Mini Tv - Image
	public static final int MINI_TV_VIDEO = 1; 		// Mini Tv - Video
	
	/**
	 * These start at 1, while the _CHA_ and _VOL_ pressed states in BaseNumber start at 0. Do not
	 * mix the two sets.
	 */
	public static final int CHANNEL_UP = 1;
	public static final int CHANNEL_DOWN = 2;
	public static final int VOLUME_UP = 3;
	public static final int VOLUME_DOWN = 4;

	
	public static final int NFC_SERVICE_WORK_NEED_NONE = 0;
	public static final int NFC_SERVICE_WORK_NEED_INSTALL = 1;
	public static final int NFC_SERVICE_WORK_NEED_UPDATE = 2;
}
