/*
 * Holds the single shared description of the discovered device, which SsdpResponse fills in. It
 * also keeps a static found flag that gates discovery. getInstance creates the one instance on
 * first use, while found and reset set and clear the flag and isFound reads it, so every caller
 * sees the same flag.
 */
package com.lge.tv.nfcapps.Upnp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class UpnpDevice {

	protected static UpnpDevice _instance = null;

	/**
	 * Static, so reset clears it without touching the description fields, which keep their last
	 * values.
	 */
	private static boolean _bFound = false;

	/*
     * UPnP Device Description. 
     */	
    public String hostIp;
    public int port;
    public String deviceType;
    public String friendlyName;
    public String manufacturer;
    public String manufacturerURL;
    public String modelDescription;
    public String modelName;
    public String modelNumber;
    public String modelURL;
    public String serialNumber;
    public String UDN;
    /**
     * Service types in document order; the map below holds the same services keyed by type.
     */
    public ArrayList<String> serviceList;
    public Map<String, Service> service;
 

    /********************************************************
     * inner classes
     ********************************************************/
	
    /*
     * UPnP Service Description
     */
    public class Service {
        public String serviceType;
        public String serviceId;
        public String SCPDURL;
        public String controlURL;
        public String eventSubURL;
        public SCPD scpd;
    }

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UpnpDevice getInstance() {
		Log.d("LG_TAG", "UpnpDevice " + new Throwable().getStackTrace()[0].getMethodName());
		if (_instance == null) {
			Log.d("LG_TAG", "UpnpDevice instance is null");
			_instance = new UpnpDevice();
		}
		return _instance;
	}
	
	public static void reset() {
		_bFound = false;
	}
	
	public static void found() {
		_bFound = true;
	}

	public boolean isFound() {
		return _bFound;
	}
}
