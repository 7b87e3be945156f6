package com.lge.tv.nfcapps.Utils;

import android.util.Log;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.Upnp.UpnpDevice;

public class URLMaker {

    private final static String _SUBPATH_UDAP_CMD = "/udap/api/command";
    private final static String _SUBPATH_UDAP_PAIRING = "/udap/api/pairing";

    public static String getFullUrlForUdapPairing() {
        // Element 0 of a new Throwable's stack trace is the current method, so the log names the
        // method that was called.
        Log.d("LG_TAG", "URLMaker  " + new Throwable().getStackTrace()[0].getMethodName());
        return getCompleteUrl(BasePie.selectedDeviceUnit, _SUBPATH_UDAP_PAIRING);
    }

    public static String getFullUrlForUdapCommand() {
        Log.d("LG_TAG", "URLMaker  " + new Throwable().getStackTrace()[0].getMethodName());
        return getCompleteUrl(BasePie.selectedDeviceUnit, _SUBPATH_UDAP_CMD);
    }

    private static String getCompleteUrl(String subPath){
        return getCompleteUrl(BasePie.connectedDeviceUnit, subPath);
    }

    private static String getCompleteUrl(DiscoveredDeviceUnit device, String subPath){
        String url = null;

        // With no device, the result is null instead of a URL.
        if(device==null){
            return url;
        }

        String kIP = device.hostAddr;
        int kPort = device.port;

        StringBuilder builder = new StringBuilder();

        builder.append("http://");
        builder.append(kIP);
        builder.append(":");
        builder.append(kPort);
        builder.append(subPath);

        url = builder.toString();

        return url;
    }

    /**
     * This overload has no null check, and StringBuilder appends a null host as the text "null".
     */
    public static String getCompleteUrl(String hostIp, int port, String subPath){
        StringBuilder builder = new StringBuilder();
        String url = null;

        builder.append("http://");
        builder.append(hostIp);
        builder.append(":");
        builder.append(port);
        builder.append(subPath);

        url = builder.toString();

        return url;
    }

    public static String getCompleteUrl(UpnpDevice upnpDevice, String subPath)
    {
        if (upnpDevice == null)
            return null;

        StringBuilder builder = new StringBuilder();
        String url = null;

        builder.append("http://");
        builder.append(upnpDevice.hostIp);
        builder.append(":");
        builder.append(upnpDevice.port);
        builder.append(subPath);

        url = builder.toString();

        return url;
    }

}
