/*
 * Finds the device's own addresses and derives subnet broadcast addresses for UDP use. The Wi-Fi
 * and Wi-Fi P2P results are kept in static fields shared by every caller. getIPAddress scans the
 * network interfaces and fills that cache; the getters start the scan lazily only while both sides
 * are still empty, and resetIpAddresses clears it so the next getter scans again.
 * getConnectedInterface, isP2pHostAddr and isConcurrent read the cached broadcast addresses
 * without scanning, so a getter or getIPAddress must run first or they see only their defaults.
 */
package com.lge.tv.nfcapps.networks;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UDPHelper {
    
    /**
     * Static cache filled by getIPAddress and cleared by resetIpAddresses; each Wi-Fi field has a
     * P2P twin, and the broadcast and name fields are always set together with the address they
     * belong to.
     */
    private static String wifiIpAddr = null;
    private static String wifiP2pIpAddr = null;
    
    private static String wifiBcAddr = null;
    private static String wifiP2pBcAddr = null;
    
    private static String wifiInterfaceName = null;
    private static String wifiP2pInterfaceName = null;
    
    /**
     * Works from the DHCP lease reported by the Wi-Fi manager rather than from the interface list,
     * and returns null when no DHCP info is available.
     */
    public static InetAddress getBroadcastAddress(WifiManager wifiMngr) throws IOException {
        DhcpInfo kDhcp = wifiMngr.getDhcpInfo();        

        if(kDhcp != null) {
            int kBroadcast = (kDhcp.ipAddress & kDhcp.netmask) | ~kDhcp.netmask;
            byte[] kQuadByteArr = new byte[4];

            // Byte k takes bits k*8 to k*8+7, so the lowest byte of the int becomes the first
            // octet of the returned address.
            for (int k = 0; k < 4; k++) {
              kQuadByteArr[k] = (byte) ((kBroadcast >> k * 8) & 0xFF);
            }

            return InetAddress.getByAddress(kQuadByteArr);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the last non-loopback address found on any interface whose name lacks "usb", since
     * later matches overwrite earlier ones; IPv6 addresses count here too, while only IPv4 ones
     * are logged. Returns null when nothing matches or the interface list cannot be read.
     */
    public static String getLocalIPAddress() {
        String ipAddress = null;

        try {
            // The null check in the loop condition covers a null result from getNetworkInterfaces.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
                        Log.w("lg" , "KCH Local ip : " + inetAddress.getHostAddress().toString());
                    }
                   
                    if (!inetAddress.isLoopbackAddress() && !intf.getName().contains("usb")) {
                        ipAddress = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }

        return ipAddress;
    }
    
    /**
     * Fills the cache from every non-loopback IPv4 address: wlan0 feeds the Wi-Fi fields and
     * P2P-named interfaces feed the P2P fields. Fields with no match keep their previous values
     * unless resetIpAddresses ran first, and a SocketException or NullPointerException ends the
     * scan silently with the cache as filled so far.
     */
    public static void getIPAddress() {
        
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Log.d("LG_TAG", "IP Address : " + getDottedDecimalIP(inetAddress.getAddress()) + " ( " + intf.getName() + " )");
                      // Only the exact name wlan0 counts as Wi-Fi; if it carries several IPv4
                      // addresses, the last one wins.
                      if(intf.getName() != null && intf.getName().equals("wlan0")) {
                          wifiIpAddr = getDottedDecimalIP(inetAddress.getAddress());
                          wifiBcAddr = getDottedDecimalBcIP(inetAddress.getAddress());
                          wifiInterfaceName = intf.getName();
                      }
                      // Interface names differ by model; the first "p2p" match is used as a fallback
                      else if(intf.getName() != null && intf.getName().startsWith("p2p-wlan0-")) {
                          // A name starting with p2p-wlan0- always overwrites the P2P fields, even
                          // after the fallback branch below has already set them.
                          wifiP2pIpAddr = getDottedDecimalIP(inetAddress.getAddress());
                          wifiP2pBcAddr = getDottedDecimalBcIP(inetAddress.getAddress());
                          wifiP2pInterfaceName = intf.getName();
                      }
                      else if(wifiP2pIpAddr == null && intf.getName() != null && intf.getName().contains("p2p")) {
                          wifiP2pIpAddr = getDottedDecimalIP(inetAddress.getAddress());
                          wifiP2pBcAddr = getDottedDecimalBcIP(inetAddress.getAddress());
                          wifiP2pInterfaceName = intf.getName();
                      }
                    }
                }
            }
            
        } catch (SocketException ex) {

        } catch (NullPointerException ex) {

        }  
    }

    /**
     * Joins the bytes as unsigned decimals separated by dots; & 0xFF turns a byte of -64 into 192.
     * An empty array gives an empty string.
     */
    private static String getDottedDecimalIP(byte[] ipAddr) {
        String ipAddrStr = "";
        for (int i=0; i<ipAddr.length; i++) {
          if (i > 0) {
            ipAddrStr += ".";
          }
          ipAddrStr += ipAddr[i]&0xFF;
        }
        return ipAddrStr;
      }
    
    private static String getDottedDecimalBcIP(byte[] ipAddr) {
      String ipAddrStr = "";
      for (int i=0; i<ipAddr.length; i++) {
        if (i > 0) {
        	ipAddrStr += ".";
        }
        // broadcast ip should end at *.255
        if(i == 3)
          ipAddrStr += 255;
        else 
          ipAddrStr += ipAddr[i]&0xFF;
      }
      return ipAddrStr;
    }
    
    /**
     * These getters scan only while both the Wi-Fi and P2P values are null, so once either side is
     * found the other is not looked up again until resetIpAddresses runs; null means no matching
     * interface was seen.
     */
    public static String getWifiIpAddress() {
        if(wifiIpAddr == null && wifiP2pIpAddr == null)
            getIPAddress();
        
        return wifiIpAddr;
    }
    
    public static String getWifiP2pIpAddress() {
        if(wifiIpAddr == null && wifiP2pIpAddr == null)
            getIPAddress();
        
        return wifiP2pIpAddr;
    }
    
    public static String getWifiBroadcastIpAddress() {
        if(wifiBcAddr == null && wifiP2pBcAddr == null)
            getIPAddress();
        
        return wifiBcAddr;
    }
    
    public static String getWifiP2pBroadcastIpAddress() {
        if(wifiBcAddr == null && wifiP2pBcAddr == null)
            getIPAddress();
        
        return wifiP2pBcAddr;
    }
    
    /**
     * The name getters test the broadcast fields instead of the address fields; getIPAddress sets
     * both together, so the condition behaves the same.
     */
    public static String getWifiInterfaceName() {
        if(wifiBcAddr == null && wifiP2pBcAddr == null)
            getIPAddress();
        
        return wifiInterfaceName;
    }
    
    public static String getWifiP2pInterfaceName() {
        if(wifiBcAddr == null && wifiP2pBcAddr == null)
            getIPAddress();
        
        return wifiP2pInterfaceName;
    }
    
    /**
     * True only when both broadcast addresses are cached; it does not scan, so it stays false
     * until a getter or getIPAddress has run.
     */
    public static boolean isConcurrent() {
        return wifiBcAddr != null && wifiP2pBcAddr != null;
    }

    public static void resetIpAddresses() {
        wifiIpAddr = null;
        wifiP2pIpAddr = null;

        wifiBcAddr = null;
        wifiP2pBcAddr = null;

        wifiInterfaceName = null;
        wifiP2pInterfaceName = null;
    }
  /**
   * Test hostAddress which interface should be used
   * @param hostAddr host address, may be null
   * @return String intfName which is name of interface
   */
  public static String getConnectedInterface(String hostAddr){
    // With both networks cached, a host matching the P2P broadcast prefix maps to the P2P
    // interface and any other host maps to Wi-Fi; with only one network cached, that network's
    // interface is returned whatever the host. Missing names fall back to wlan0 or p2p0.
    String intfName = "wlan0";
    if( hostAddr == null)
     return intfName;
    else if( wifiBcAddr != null && wifiP2pBcAddr != null ){
     
      if( hostAddr.contains(wifiP2pBcAddr.substring(0,wifiP2pBcAddr.length()-4))){
       intfName=(wifiP2pInterfaceName != null) ? 
           wifiP2pInterfaceName : "p2p0";
      } else {
       intfName= (wifiInterfaceName != null) ?
           wifiInterfaceName : "wlan0"; 
      }
    } else if( wifiP2pBcAddr == null ){
      // Also reached when nothing is cached, which yields wlan0 unless a Wi-Fi name was stored.
      intfName = (wifiInterfaceName != null) ? 
          wifiInterfaceName : "wlan0";
    } else { // if( wifiBcAddr == null ) 
      intfName = (wifiP2pInterfaceName != null) ?
          wifiP2pInterfaceName : "p2p0";
    }
    return intfName;
  }
  
  /**
   * Uses the same prefix test as getConnectedInterface; with only P2P cached any non-null host
   * counts as P2P, and a null host or no P2P cache gives false.
   */
  public static boolean isP2pHostAddr(String hostAddr) {
      boolean isP2p = false;
      
      if(hostAddr != null) {
          if( wifiBcAddr != null && wifiP2pBcAddr != null ) {
              if( hostAddr.contains(wifiP2pBcAddr.substring(0,wifiP2pBcAddr.length()-4))) {
                  isP2p = true;
              }
          }
          else if( wifiP2pBcAddr != null ) {
              isP2p = true;
          }
      }
      
      return isP2p;
  }
}
