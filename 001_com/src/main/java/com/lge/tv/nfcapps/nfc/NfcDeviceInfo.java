package com.lge.tv.nfcapps.nfc;

import android.util.Log;

/**
 * NfcDeviceInfo
 * 
 *
 *         [Description]
 *         - set or get UUID, Address, ID, key....
 */

public class NfcDeviceInfo {
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	protected static NfcDeviceInfo _instance;

	/**
	 * Values callers pass as the tagged state of setNfcDeviceInfo.
	 */
	public static int NOT_TAGGED = 0;
	public static int TAGGED = 1;
	public static int NEW_TAG  = 2;
	
	private String _wired_address;
	private String _tv_udap_uuid;
	private String _tv_upnp_uuid;
	private String _tv_wfd_uuid;
	private String _wifi_address;
	private String _nfc_tag_uuid;
	private String _pairing_key;
	private int _tagged; 
	
	/**
	 * getInstance
	 * 
	 * If NfcDeviceInfo isn't created, It will create NfcDeviceInfo.
	 */
	public static NfcDeviceInfo getInstance() {
		// Frame 0 of a new Throwable is this method, so this logs "getInstance".
		Log.d("LG_TAG", "NfcDeviceInfo " + new Throwable().getStackTrace()[0].getMethodName());
		if (_instance == null) {
			Log.d("LG_TAG", "NfcDeviceInfo instance is null");
			_instance = new NfcDeviceInfo();
			return _instance;
		} else {
			return _instance;
		}
	}
	
	/**
	 * setNfcDeviceInfo
	 * 
	 * @param  wired_address  wired address
	 * @param  wifi_address  wifi address
	 * @param  nfc_tag_uuid  nfc tag id
	 * @param  pairing_key  pairing key
	 * @param  tagged  tagged state
	 */
	public void setNfcDeviceInfo(String wired_address, String wifi_address, String nfc_tag_uuid,
			 String pairing_key, int tagged) {
		// Setters and getters go through _instance rather than this, so every reference reads and
		// writes the same values.
		_instance._wired_address = wired_address;
		_instance._wifi_address = wifi_address;
		_instance._nfc_tag_uuid = nfc_tag_uuid;
		_instance._pairing_key = pairing_key;
		_instance._tagged = tagged;
	}
	/**
	 * setUUID
	 * 
	 * @param  udap_tv_uuid  udap tv uuid
	 * @param  upnp_uuid  upnp tv uuid
	 * @param  wfd_uuid  wfd uuid
	 */
	public void setUUID(String udap_tv_uuid, String upnp_uuid, String wfd_uuid) {
		
		Log.d("LG_TAG", "setUUID rodpid-"+ udap_tv_uuid + ", uuid-" + upnp_uuid);
		_instance._tv_upnp_uuid = upnp_uuid;
		_instance._tv_udap_uuid = udap_tv_uuid;
		_instance._tv_wfd_uuid = wfd_uuid;
	}
	
	/**
	 * getWiredAddress
	 * 
	 * @return  wired address  
	 */
	public String getWiredAddress() {
		return _instance._wired_address;
	}
	
	/**
	 * getWifiAddress
	 * 
	 * @return  wifi address  
	 */
	public String getWifiAddress() {
		return _instance._wifi_address;
	}
	
	/**
	 * getTagUuid
	 * 
	 * @return  nfc tag id  
	 */
	public String getTagUuid() {
		return _instance._nfc_tag_uuid;
	}
	
	/**
	 * getPairingkey
	 * 
	 * @return  pairing key  
	 */
	public String getPairingkey() {
		return _instance._pairing_key;
	}
	
	/**
	 * getUpnpUuid
	 * 
	 * @return  upnp uuid  
	 */
	public String getUpnpUuid() {
		return _instance._tv_upnp_uuid;
	}
	
	/**
	 * getUdapUuid
	 * 
	 * @return  udap uuid  
	 */
	public String getUdapUuid() {
		return _instance._tv_udap_uuid;
	}
	
	/**
	 * getWfdUuid
	 * 
	 * @return  wfd uuid  
	 */
	public String getWfdUuid() {
		return _instance._tv_wfd_uuid;
	}
	
	/**
	 * isTagged
	 * 
	 * @return  tagged  
	 */
	public int isTagged() {
		// Returns one of NOT_TAGGED, TAGGED or NEW_TAG, as passed to setNfcDeviceInfo; the value
		// is not checked.
		Log.d("LG_TAG", "NfcDeviceInfo " + new Throwable().getStackTrace()[0].getMethodName() + " b_tagged = " + _instance._tagged);
		return _instance._tagged;
	}
}
