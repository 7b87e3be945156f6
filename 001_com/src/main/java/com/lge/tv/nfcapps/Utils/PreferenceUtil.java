/*
 * Stores and reads app settings through the key-value helpers inherited from BasePreferenceUtil.
 * These settings are the last device paired from an NFC tag, kept as four string entries, and two
 * boolean flags. savePairedDevice and getSavePairedDevice share the same key constants, and a
 * device counts as saved only when its wired MAC entry reads back non-null.
 */
package com.lge.tv.nfcapps.Utils;

import Util.BasePreferenceUtil;

import android.util.Log;

import com.lge.tv.nfcapps.nfc.NFCDataManager;

public final class PreferenceUtil extends BasePreferenceUtil {
  private static final String SET_WRITABLE_DATA = "set_writable_data";
  public static final String CONTENTS_PUSH_POPUP = "push_popup";

  //paired list key
  public static final String DEVICE_WIRELESSMAC = "Wireless_Mac_Address";
  /**
   * Saved values are found by these strings, so renaming one stops earlier saved data from being
   * read back.
   */
  public static final String DEVICE_WIREDMAC = "Wired_Mac_Address";
  public static final String DEVICE_PAIRINGKEY = "Paring_Key";
  public static final String DEVICE_TAGID = "tag_id";
  private static final String NEVER_SHOW_WELCOME = "never_show_welcome";

  public static void savePairedDevice(NFCDataManager.NfcData $kUnit)
  {
    Log.i("lg_PreferenceUtil savePairedDevice", "-------------------------------------------------------"+" "+$kUnit.Wired_Mac_Address);
    try
    {
      // A NullPointerException from any of these calls is swallowed, so the setKey calls after it
      // are skipped and no error reaches the caller.
      setKey(DEVICE_WIREDMAC, $kUnit.Wired_Mac_Address);
      setKey(DEVICE_WIRELESSMAC, $kUnit.Wireless_Mac_Address);
      setKey(DEVICE_PAIRINGKEY, $kUnit.Paring_Key);
      setKey(DEVICE_TAGID, $kUnit.tag_id);
    } catch (NullPointerException e) {

    }
  }

  public static NFCDataManager.NfcData getSavePairedDevice()
  {
    NFCDataManager.NfcData kUnit = new NFCDataManager.NfcData();
    kUnit.Wired_Mac_Address = getString(DEVICE_WIREDMAC);
    Log.i("lg_PreferenceUtil getSavePairedDevice", "-------------------------------------------------------"+" "+kUnit.Wired_Mac_Address);
    // The wired MAC entry alone decides whether a device is saved. If it is null, the other three
    // keys are not read and null is returned.
    if (kUnit.Wired_Mac_Address == null)
    {
      return null;
    }
    kUnit.Wireless_Mac_Address = getString(DEVICE_WIRELESSMAC);
    kUnit.tag_id = getString(DEVICE_TAGID);
    kUnit.Paring_Key = getString(DEVICE_PAIRINGKEY);
    return kUnit;
  }

  public static void setNeverShowWelcome(boolean $value)
  {
    setKey(NEVER_SHOW_WELCOME, $value);
  }

  public static boolean getNeverShowWelcome()
  {
    // False is passed as the default, so a flag that was never set reads as false.
    return getBoolean(NEVER_SHOW_WELCOME, false);
  }



  public static void setWritableDataEnable(boolean $value)
  {
    setKey(SET_WRITABLE_DATA, $value);
  }

  public static boolean getWritableDataEnable()
  {
    return getBoolean(SET_WRITABLE_DATA, false);
  }
}
