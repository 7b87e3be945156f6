/*
 * Keeps application-wide mutable state in static fields: the current activity, TV details, session
 * flags and two discovery lists, one of device units and one of Wi-Fi P2P devices. The
 * addDeviceToLst overloads append to these lists and create them on first use. The overload taking
 * a UDAP20 response builds a DiscoveredDeviceUnit and skips null responses, a MiraCast status of
 * "None" and repeated UUIDs. setSelectedDeviceUnit(int) treats the two lists as one index range,
 * device units first, and leaves at most one of selectedDeviceUnit and selectedP2pDevice set.
 */
package com.lge.tv.nfcapps.Base;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

import com.lge.tv.nfcapps.networks.UDAP20ResponseParam;
import com.lge.tv.nfcapps.nfc.SvcCheck;

import java.util.ArrayList;

public class BasePie {
	public static boolean enableDLNATestCode = true;

	public static String dmsUUID = "kchuuid";
	public static String publishDate = " (2013/09/10)";
	public static final boolean _enableLGTagLog = true;	
	public static boolean _isNewNFCTag = false;		
	
	public static float majorVersion = 3.0f;
	
	public static LGBaseActivity curActivity = null;
	public static String wifiMacAddr = null;
	
	public static String mainTVSourceName = null;
	public static String tvLocale = null;
	
	public static boolean mirroringMode = true;
	/**
	 * The order of this list followed by discoveredP2pDeviceLst forms the combined index that
	 * setSelectedDeviceUnit(int) reads.
	 */
	public static ArrayList<DiscoveredDeviceUnit> discoveredDeviceUnitLst;
	public static ArrayList<WifiP2pDevice> discoveredP2pDeviceLst;
	public static DiscoveredDeviceUnit connectedDeviceUnit = null;
	public static DiscoveredDeviceUnit selectedDeviceUnit = null;
	public static WifiP2pDevice selectedP2pDevice = null;
	
	public static int timeoutErrorCount = 0;
	public static int connectionErrorCount = 0;
    public static boolean isAuthorized = false;
    public static boolean isNeedCheckContextUi = false;

    public static boolean _isReleaseMode = false;
    public static boolean _isFirstStarted = false;
    
    public static boolean _enableTestLog = false;
    
	//for Connect To PP
	public static boolean isAutoConnected = false;
	public static boolean flagAutoSelectFail = false;
	public static boolean flagSettingsTagInit = false;
	public static boolean flagNotCloseProgressDialog = false;
	public static boolean flagWriteNFC = false;
    
    public static String targetIpAddressforNFC = null;
    public static boolean isApChannel24G = false;
    public static String tvActiveInterface = null;

	/**
	 * Resets the session. discoveredDeviceUnitLst becomes null and is recreated on the next add,
	 * while the P2P list, selectedP2pDevice, tvLocale and the error counters keep their values.
	 */
	public static void init(){
		curActivity = null;
		wifiMacAddr = null;
		mainTVSourceName = null;
		discoveredDeviceUnitLst = null;
		connectedDeviceUnit = null;
		selectedDeviceUnit = null;
        isAuthorized = false;
        isNeedCheckContextUi = false;
        isAutoConnected = false;
        flagWriteNFC = false;
        _isNewNFCTag = false;
	}

	/**
	 * Creates the list only when it is absent, so calling this again keeps the existing entries.
	 */
	public static void initialzeDiscoveredDeviceLst() {
		if (discoveredDeviceUnitLst == null) {
			discoveredDeviceUnitLst = new ArrayList<DiscoveredDeviceUnit>();
		}
	}
	
	public static void initialzeDiscoveredP2pDeviceLst() {
		if (discoveredP2pDeviceLst == null) {
			discoveredP2pDeviceLst = new ArrayList<WifiP2pDevice>();
		}
	}
	
	
	/**
	 * Adds with no duplicate check, unlike the UDAP20 overload. aUnit must not be null, because
	 * its name is read for the log before anything else.
	 */
	public static void addDeviceToLst(DiscoveredDeviceUnit aUnit){
		Log.i ("lg", "add device to lst " + aUnit.name);
		if (discoveredDeviceUnitLst == null) {
			initialzeDiscoveredDeviceLst ();
		}
		
		discoveredDeviceUnitLst.add(aUnit);
	}
	
	public static void addDeviceToLst(WifiP2pDevice aUnit){
		if (discoveredP2pDeviceLst == null) {
			initialzeDiscoveredP2pDeviceLst ();
		}
		
		discoveredP2pDeviceLst.add(aUnit);
	}
	
	/**
	 * Turns a discovery response into a unit and records the TV status on it. getMiraCastStatus()
	 * must not return null, since it is compared before anything else; a status of "None" in any
	 * letter case leaves the list unchanged.
	 */
	public static void addDeviceToLst(UDAP20ResponseParam aParam){
	    if(aParam == null){
	        return;
	    }
	    String kWfdStatus = aParam.getMiraCastStatus();
	    if(kWfdStatus.equalsIgnoreCase("None")){
	        return;
	    }
	    int kPort = aParam.getPort();
		DiscoveredDeviceUnit kUnit = new DiscoveredDeviceUnit();
		kUnit.setInfo (
				aParam.getFriendlyName(), 
				aParam.getModelName(), 
				aParam.getHostIP(), 
				kPort, 
				aParam.getUUID2(), 
				aParam.getRODPID(), 
				aParam.getWFDID(), null, aParam.getEthAddress(), aParam.getWifiAddress());
		
		Log.i("lg", "add device to lst " + kUnit.name + "================== uuid " +  aParam.getRODPID());
		
		Log.w("LG_TAG_Test", "MiraCastStatus:"+aParam.getMiraCastStatus()+"/CriticalTask:"+aParam.getCriticalTask()+"/WiFiDirectListen:"+aParam.getWiFiDirectListen());
		kUnit.setTVStatus(aParam.getActiveInterface(), aParam.getMiraCastStatus(), aParam.getCriticalTask(), aParam.getWiFiDirectListen(), aParam.getIsNetcastSU());

		if (discoveredDeviceUnitLst == null) {
			initialzeDiscoveredDeviceLst ();
		}
		
		// The loop only sets the flag, so a match with any entry keeps the new unit out. A
		// response with a null UUID2, or entries with a null uuid, never match, so such units are
		// always added.
		boolean isExistDeviceLst = false;
		for (DiscoveredDeviceUnit compareUnit : discoveredDeviceUnitLst) {
			//compare uuid
			if (aParam.getUUID2() != null && compareUnit.uuid != null) {
				if (compareUnit.uuid.equals (aParam.getUUID2())) {
					Log.i("lg", "Already exist in discoveredDeviceUnitLst");
					isExistDeviceLst = true;
				}
			}
		}
		
		if (!isExistDeviceLst) {
			discoveredDeviceUnitLst.add(kUnit);
		}
	}
	
	/**
	 * Returns 0 on success and also for an index beyond both lists; in that last case both
	 * selections are cleared. Negative codes mean the unit was refused and both selections were
	 * cleared. Example: with 3 units and 2 P2P devices, index 4 selects P2P device 1 (4 - 3), and
	 * index 5 clears both and returns 0. discoveredDeviceUnitLst must not be null, and the P2P
	 * list must not be null once the index reaches its size.
	 */
	public static int setSelectedDeviceUnit(int aIndex){
		int kResult = 0;
		if (aIndex < discoveredDeviceUnitLst.size()){
			// The checks run in this order: critical task, then Wi-Fi Direct listen off, then
			// MiraCast disabled. The MiraCast check applies only when push control or WFD is
			// supported.
			if(discoveredDeviceUnitLst.get(aIndex).CriticalTask == true){
				selectedDeviceUnit = null;
				selectedP2pDevice = null;
				return BaseNumber.CRITICAL_TASK;
			}else if(discoveredDeviceUnitLst.get(aIndex).WiFiDirectListen == false){
				selectedDeviceUnit = null;
				selectedP2pDevice = null;
				return BaseNumber.WIFI_DIRECT_LISTEN_OFF;
			}else if(SvcCheck.isPushControlSupported() || SvcCheck.isWfdSupported()){
			    if(discoveredDeviceUnitLst.get(aIndex).MiraCastStatus.equalsIgnoreCase("disable")){
	                selectedDeviceUnit = null;
	                selectedP2pDevice = null;
	                return BaseNumber.MIRACAST_OFF;
	            }
			}
			setSelectedDeviceUnit(discoveredDeviceUnitLst.get(aIndex));
		}else if (aIndex >= discoveredDeviceUnitLst.size() && 
				aIndex < (discoveredDeviceUnitLst.size() + discoveredP2pDeviceLst.size())) {
			// The combined index is shifted down by the unit-list size to index the P2P list.
			setSelectedDeviceUnit(discoveredP2pDeviceLst.get(aIndex - discoveredDeviceUnitLst.size()));
		}else{	
			selectedDeviceUnit = null;
			selectedP2pDevice = null;
		}
		return kResult;
	}
	

	/**
	 * Selecting one kind of device clears the other, so at most one selection is held.
	 */
	public static void setSelectedDeviceUnit(DiscoveredDeviceUnit aParam){
		selectedDeviceUnit = aParam;	
		selectedP2pDevice = null;
	}
	public static void setSelectedDeviceUnit(WifiP2pDevice aParam){
		selectedDeviceUnit = null;	
		selectedP2pDevice = aParam;
	}
	/**
	 * Stored as given, with no link to the current selection.
	 */
	public static void setConnectedDeviceUnit(DiscoveredDeviceUnit aParam){
		connectedDeviceUnit = aParam;
	}
}
