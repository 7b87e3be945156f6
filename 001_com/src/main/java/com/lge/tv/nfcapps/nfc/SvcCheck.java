package com.lge.tv.nfcapps.nfc;

/**
 * SvcCheck
 * 
 * 
 *         [Description]
 *         - check the service is supported or not
 *        
 */

public class SvcCheck {

	// flag for remote app svc
	private static boolean _bRemoteAppSupported = false;
	
	// flag for push control svc
	private static boolean _bPushControlSupported = false;
	
	// flag for wfd svc
	private static boolean _bWfdSupported = false;
	
	// flag for video playing
	private static boolean _bVideoPlaying = false;
	
	/**
	 * resetSvc
	 * 
	 * clears the remote app, push control and wfd flags
	 */
	public static void resetSvc() {
		// The video playing flag is left unchanged.
		_bRemoteAppSupported = false;
		_bPushControlSupported = false;
		_bWfdSupported = false;
	}
	
	/**
	 * setSvc
	 * 
	 * @param  b_remote_support - whether remote app service is supported or not
	 * @param  b_push_support - whether push control service is supported or not. 
	 * @param  b_wfd_support - whether wfd service is supported or not  
	 */
	public static void setSvc(boolean b_remote_support, boolean b_push_support, boolean b_wfd_support) {
		// Sets all three service flags at once; it does not touch the video playing flag.
		_bRemoteAppSupported = b_remote_support;
		_bPushControlSupported = b_push_support;
		_bWfdSupported = b_wfd_support;
	}
	
	/**
	 * isRemoteAppSupported
	 * 
	 * @return remote app service is supported (true) or not (false) 
	 */
	public static boolean isRemoteAppSupported() {
		// The flags are static, so their values are shared by the whole process until reset or set
		// again.
		return _bRemoteAppSupported;
	}
	
	/**
	 * isPushControlSupported
	 * 
	 * @return push control service is supported (true) or not (false) 
	 */
	public static boolean isPushControlSupported() {
		return _bPushControlSupported;
	}
	
	/**
	 * isWfdSupported
	 * 
	 * @return wfd service is supported (true) or not (false) 
	 */
	public static boolean isWfdSupported() {
		return _bWfdSupported;
	}
	
	/**
	 * isVideoPlaying
	 * 
	 * @return video is playing (true) or not (false) 
	 */
	public static boolean isVideoPlaying() {
		return _bVideoPlaying;
	}
	
	/**
	 * setRemoteAppSupported
	 * 
	 * @param  b_remote  whether remote app service is supported or not
	 */
	public static void setRemoteAppSupported(boolean b_remote) {
		_bRemoteAppSupported = b_remote;
	}
	
	/**
	 * setPushControlSupported
	 * 
	 * @param  b_push_control  whether push control service is supported or not
	 */
	public static void setPushControlSupported(boolean b_push_control) {
		_bPushControlSupported = b_push_control;
	}
	
	/**
	 * setWfdSupported
	 * 
	 * @param  b_wfd_support  whether wfd service is supported or not
	 */
	public static void setWfdSupported(boolean b_wfd_support) {
		_bWfdSupported = b_wfd_support;
	}
	
	/**
	 * setVideoPlaying
	 * 
	 * @param  b_video_playing  whether video is playing or not
	 */
	public static void setVideoPlaying(boolean b_video_playing) {
		_bVideoPlaying = b_video_playing;
	}
}
