/*
 * Holds what is known about one discovered TV as public fields: its name split into type and
 * model, network address and port, uuid, pairing key, session number, interface addresses and
 * several status flags. Each setInfo overload with fewer arguments passes nulls on until the
 * seven-argument form, which derives deviceType and deviceModel from the name. The ten-argument
 * form takes the model separately and leaves deviceType untouched. isEqual identifies units by
 * uuid alone. setCapabilityWithResultXml parses a response envelope down to its service entries,
 * logging and swallowing any exception.
 */
package com.lge.tv.nfcapps.Base;

import Util.ConverterUtil;

import android.util.Log;

import com.lge.tv.nfcapps.Utils.ResponseXmlParser;

import java.util.ArrayList;

public class DiscoveredDeviceUnit {
    public String name = null;
    public String hostAddr = null;
    public int port;
    public String uuid;
    public String ActiveInterface = null;
    /**
     * Starts as "disable", the same text as BaseString.DISABLE, until setTVStatus replaces it.
     */
    public String MiraCastStatus = "disable";
    public boolean CriticalTask = false;
    public boolean WiFiDirectListen = true;
    public boolean isNetcastSU = false;
    public String deviceType;
    public String deviceModel;
    public String deviceDescription;
    public String rodpid;
    public String address_eth;
    public String address_wlan;
    public String pairingKey;
    /**
     * Defaults to 0 until a setSession call assigns it.
     */
    public int session;
    public String wfdid;

    public void setWfdUUID(String wfdUUID) {
        this.wfdid = wfdUUID;
    }

    public void setTVStatus(String InterfaceLive, String MiraCastStatus, boolean Critical, boolean WiFiDirectListen, boolean NetcastSU) {
        this.ActiveInterface = InterfaceLive;
        this.MiraCastStatus = MiraCastStatus;
        this.CriticalTask = Critical;
        this.WiFiDirectListen = WiFiDirectListen;
        this.isNetcastSU = NetcastSU;
    }

    /**
     * Passes null for uuid, pairing key and both interface addresses, so calling it on a filled
     * unit clears those fields.
     */
    public void setInfo(String name, String _hostAddr, int _port) {
        setInfo(name, _hostAddr, _port, null);
    }

    public void setInfo(String name, String _hostAddr, int _port, String _uuid) {
        setInfo(name, _hostAddr, _port, _uuid , null);
    }
    public void setInfo(String name, String _hostAddr, int _port, String _uuid, String pairingKey) {
        setInfo(name, _hostAddr, _port, _uuid, pairingKey, null, null);
    }

    /**
     * name must be non-null, since split is called on it. Splitting on a literal dot, "tv.X100"
     * gives type "tv" and model "X100" and keeps any description already set. "tv" gives type
     * "tv", and "a.b.c" gives type "a"; in both the model is the whole name and the description is
     * reset to "LG Smart TV". split drops trailing empty parts, so "tv." counts as one part.
     */
    public void setInfo(String name, String _hostAddr, int _port, String _uuid, String pairingKey, String address_eth, String address_wlan) {

        this.name = name;
        String[] _Device = name.split("\\.");
        this.deviceType = _Device[0];
        if(_Device.length == 2) {
            this.deviceModel = _Device[1];
            Log.d("lgYOUNGMI", "deviceModel :" + this.deviceModel);
            if(this.deviceDescription == null)
            {
                Log.w("lg", "deviceDescription is null!!!!");
                this.deviceDescription = "LG Smart TV";
            }
        } else {
            this.deviceDescription = "LG Smart TV";
        }
        // the full name stands as the model only when it holds no "type.model" pair
        if(_Device.length != 2) this.deviceModel = name;

        this.uuid = _uuid;
        this.hostAddr = _hostAddr;
        this.port = _port;
        this.pairingKey = pairingKey;
        this.address_eth = address_eth;
        this.address_wlan = address_wlan;

    }

    /**
     * Unlike the name-splitting form, this one never touches deviceType and always overwrites
     * deviceDescription.
     */
    public void setInfo(String friendlyName, String modelName, String _hostAddr, int _port, String _uuid, String _rodpid, String _wfdid, String pairingKey, String address_eth, String address_wlan)
    {
        this.name = friendlyName;
        this.deviceDescription = "LG Smart TV";
        this.deviceModel = modelName;
        this.uuid = _uuid;
        this.hostAddr = _hostAddr;
        this.port = _port;
        this.rodpid = _rodpid;
        this.address_eth = address_eth;
        this.address_wlan = address_wlan;
        this.pairingKey = pairingKey;
        this.wfdid = _wfdid;

    }

    public void setMacAddress(String address_eth, String address_wlan) {
        this.address_eth = address_eth;
        this.address_wlan = address_wlan;
    }

    public void setPairingKey(String pairingKey) {
        this.pairingKey = pairingKey;
    }

    /**
     * A null string leaves the previous session unchanged; the int overload always overwrites it.
     */
    public void setSession(String _session) {
        if(_session != null) {
            Log.i("lg", "session : " + _session);
            this.session = ConverterUtil.stringToInt(_session);
        }
    }

    public void setSession(int _session) {
        Log.i("lg", "session : " + _session);
        this.session = _session;
    }

    /**
     * Units match on uuid alone, ignoring case. A null argument gives false, and a null other.uuid
     * also gives false through equalsIgnoreCase. A null uuid on this unit throws
     * NullPointerException.
     */
    public boolean isEqual(DiscoveredDeviceUnit other) {
        if(other == null) return false;
        return (uuid.equalsIgnoreCase(other.uuid));
    }


    /**
     * Each level (the string, the parsed root, the serviceList node and the service list) is
     * checked for null before going deeper. Any exception is logged under tag "lg" and not
     * rethrown.
     */
    public void setCapabilityWithResultXml(String xmlString)
    {
        try {
            if(xmlString != null) {
                LGNodePacket root = ResponseXmlParser.parseEnvelopeXml(xmlString);
                if(root != null) {
                    LGNodePacket serviceListNode = root.getLGNodePacketWithName("serviceList");
                    if(serviceListNode != null) {
                        ArrayList<LGNodePacket> typeLst = serviceListNode.getLGNodePacketList("service");
                        if(typeLst != null) {
                            for(LGNodePacket service : typeLst)
                            {

                            }
                        }
                    }
                }
            }

        } catch (Exception e)
        {
            Log.e("lg", "setCapabilityWithResultXml  exception " + e.toString());
        }

    }
}
