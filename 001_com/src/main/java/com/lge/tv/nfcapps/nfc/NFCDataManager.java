/*
 * Reads and writes NFC tags that carry a TV's wired MAC, wireless MAC and pairing key, and keeps
 * the last tag read in mCurrentNfcData. processNfcIntent accepts only one tag type, reads an
 * 8-byte tag ID over NfcA, then parses the first NDEF record's payload. If that payload has the
 * "LG TV" header but no "MAC" marker, and a saved, writable paired device has the same tag ID, it
 * calls writeNfcData to put the saved data on the tag. writeNfcData builds a two-record NDEF
 * message, either header-only when the static mWriteInitTag flag is set or header plus the saved
 * device's addresses and key. The remaining helpers shift a wireless MAC string into a P2P form
 * and query a remote app's content provider.
 */
package com.lge.tv.nfcapps.nfc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.util.Log;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class NFCDataManager {
	/**
	 * Result codes: zero and positive values are outcomes and negative values are errors;
	 * processNfcIntent treats any writeNfcData result below zero as failure.
	 */
	public static final int NFC_MAC = 0;
	public static final int NFC_ERROR = -1;
	public static final int NFC_TAG_ERROR = -2;
	public static final int NFC_DATA_ERROR = -3;
	public static final int NFC_ID_ERROR = -4;
	public static final int NFC_EMPTY_SAVED_MAC = 1;
	public static final int NFC_EMPTY_SAVED_EMPTY = 2;
	
	/**
	 * Starts as NFC_ID_ERROR and is set to NFC_MAC only after processNfcIntent has parsed a full
	 * MAC payload.
	 */
	private static int NFC_State = NFC_ID_ERROR;
	/**
	 * Static, so it is shared by every instance and by the static writeNfcData; when true,
	 * writeNfcData writes only the 5-byte header and reads no saved device.
	 */
	private static Boolean mWriteInitTag = false;
	
	private NfcData mCurrentNfcData = new NfcData();
	
	public NfcData getCurrentNfcData() {
		return mCurrentNfcData;
	}
	
	/**
	 * Resets all four fields to null; processNfcIntent later replaces tag_id with a new string on
	 * each read and sets the address and key fields to "" before it parses them.
	 */
	public void initNfcData() {
		mCurrentNfcData.Wired_Mac_Address = null;
    	mCurrentNfcData.Wireless_Mac_Address = null;
    	mCurrentNfcData.tag_id = null;
    	mCurrentNfcData.Paring_Key = null;
	}
	
	public static void setWriteInitTag(Boolean WriteInitTag) {
		mWriteInitTag = WriteInitTag;
	}
	
	public static Boolean getWriteInitTag() {
		return mWriteInitTag;
	}
	
	/**
	 * Returns NFC_MAC after a full read or a successful auto-write, NFC_EMPTY_SAVED_EMPTY for a
	 * tag with the header but no MAC data and no matching saved device, and a negative code
	 * otherwise; every failure path shows a toast before it returns.
	 */
	public int processNfcIntent(Context context, Intent intent) {
		Tag nfcTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(nfcTag == null) {
        	Toast.makeText(context, R.string.nfc_retouch, Toast.LENGTH_SHORT).show();
        	return NFC_ERROR;
        }		
		
        NfcA nfca = NfcA.get(nfcTag);
        // Only a tag with SAK 0 and a first ATQA byte of 0x44 passes; any other tag is reported as
        // a different tag type.
        if(nfca == null || nfca.getSak() != 0x0) {
        	Toast.makeText(context, R.string.nfc_another_tag, Toast.LENGTH_SHORT).show();
        	return NFC_TAG_ERROR;
        } 
    	        
        if(nfca.getAtqa()[0] != 0x0044) {
        	Toast.makeText(context, R.string.nfc_another_tag, Toast.LENGTH_SHORT).show();
        	return NFC_TAG_ERROR;
        }
        
        byte rBuf[];
		byte[] cmd_read16B = null;
		
		// Read ID from Tag
		cmd_read16B = new byte[2];
		// 16Byte Address
		cmd_read16B[0] = (byte) 0x30;
		
		if(nfca != null)
		{
			try
			{		
				// The tag is closed before connect so the read starts from a fresh connection; a
				// failure here or in connect aborts with NFC_ERROR.
				nfca.close();					
			}
			catch(IOException e)
			{
				Log.d("LG_TAG", "NFCA Close Fail");
				Toast.makeText(context, R.string.nfc_tag_error, Toast.LENGTH_LONG).show();
				return NFC_ERROR;
			}
			
			if (!nfca.isConnected()) {
				try
				{
					nfca.connect();						
				}
				catch(IOException e)
				{
					Log.d("LG_TAG", "NFCA Connection Fail");
					Toast.makeText(context, R.string.nfc_tag_error, Toast.LENGTH_LONG).show();
					return NFC_ERROR;
				}
			}

			try
			{
				rBuf = nfca.transceive(cmd_read16B);
				// Closed right after the read because Android allows only one tag technology to be
				// connected at a time, and the Ndef connect below needs the tag.
				nfca.close();
			}
			catch(IOException e)
			{
				Log.d("LG_TAG", "NFCA Transceive Fail : Read");
				try {nfca.close();} catch (IOException closeError) {}
				Toast.makeText(context, R.string.nfc_tag_error, Toast.LENGTH_LONG).show();
				return NFC_TAG_ERROR;
			}

            if(rBuf == null) {

            	Toast.makeText(context, R.string.nfc_another_tag, Toast.LENGTH_SHORT).show();		
            	return NFC_TAG_ERROR;
            }		
            
			// Each byte becomes two lowercase hex digits joined by colons; the high-nibble test
			// pads small values, so 0x04 gives "04" and 0xA1 gives "a1".
			mCurrentNfcData.tag_id = "";
			for (int i = 0; i < 8; i++) {
				if((rBuf[i] & 0xF0) == 0) {
					mCurrentNfcData.tag_id += "0";
					
				}
				mCurrentNfcData.tag_id += Integer.toHexString(rBuf[i] & 0xff);
				if(i != 7) mCurrentNfcData.tag_id += ":";
			}
        
            Log.e("LG_TAG","TagID: " + mCurrentNfcData.tag_id);
		} 
        
        // If Ndef.get returns null, the connect call below throws, and the generic catch returns
        // NFC_ERROR.
        Ndef ndef = Ndef.get(nfcTag);
        
        int nfc_cursor = 0;
        String Device;
        String Mac_Check = "";
        
        try {
            //Try to use the NFC tag as an NDEF formatted
            NdefMessage msg;
            ndef.connect();
            try { msg = ndef.getNdefMessage(); } finally { ndef.close(); }
            NdefRecord[] records = msg.getRecords();
            byte[] payload = records[0].getPayload();

            // writeNfcData stores byte 2 as 0x00, so the tag holds "LG", 0x00, "TV"; putting a
            // space back lets the header compare equal to "LG TV".
            payload[2] = 0x20;
            Device = new String(payload, 0, 5);
            nfc_cursor += 5;
        	if(!Device.equals("LG TV")) {
            	Toast.makeText(context, R.string.nfc_not_format, Toast.LENGTH_LONG).show();
            	intent.setClass(context, TagWriteBeforeActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	context.startActivity(intent);
            	return NFC_DATA_ERROR;
            }      
        	
        	// Bytes 5 to 7 are read only when the payload is longer than 7 bytes; a 5-byte
        	// header-only payload leaves Mac_Check as "" and takes the no-MAC branch.
        	if(payload.length > 7) Mac_Check = new String(payload, 5, 3);
        	if(!Mac_Check.equals("MAC")) {
        		// The auto-write runs only when writing is enabled and the saved tag ID matches
        		// this tag. The saved values are copied and mWriteInitTag is cleared so the full
        		// record is written. Afterwards the writable flag is cleared, so the next touch of
        		// the same tag does not write again.
        		NfcData pairedDevice = PreferenceUtil.getSavePairedDevice();
                if(PreferenceUtil.getWritableDataEnable() && pairedDevice != null) {
                	if(mCurrentNfcData.tag_id.equals(pairedDevice.tag_id)) {
                		mCurrentNfcData.Wired_Mac_Address = pairedDevice.Wired_Mac_Address;
                    	mCurrentNfcData.Wireless_Mac_Address = pairedDevice.Wireless_Mac_Address;
                    	mCurrentNfcData.Paring_Key = pairedDevice.Paring_Key;
                    	NFCDataManager.setWriteInitTag(false);
                    	
                    	// tagCheck is false because the tag type was already checked above; with
                    	// false, a write failure also makes writeNfcData open
                    	// TagWriteBeforeActivity.
                    	if(writeNfcData(context, intent, false) < 0) {
                    		return NFC_ERROR;
                    	} else {
                    		BasePie.flagWriteNFC = true;
                    		PreferenceUtil.setWritableDataEnable(false);
                    		Toast.makeText(context, R.string.nfc_has_info, Toast.LENGTH_SHORT).show();
                    		return NFC_MAC;
                    	}
                	} else {
                		Toast.makeText(context, R.string.nfc_new_tag, Toast.LENGTH_SHORT).show();
                		return NFC_EMPTY_SAVED_EMPTY;
                	}
                } else {
                	Toast.makeText(context, R.string.nfc_new_tag, Toast.LENGTH_SHORT).show();
                	return NFC_EMPTY_SAVED_EMPTY;
                }
        	}
        	
        	mCurrentNfcData.Wired_Mac_Address = "";
        	mCurrentNfcData.Wireless_Mac_Address = "";
        	mCurrentNfcData.Paring_Key = "";

        	nfc_cursor += 3;
        	
        	// Payload layout: bytes 0 to 4 are the header, 5 to 7 are "MAC", 8 to 13 the wired
        	// MAC, 14 to 19 the wireless MAC, and 20 to 25 the key, so nfc_cursor ends at 5 + 3 +
        	// 12 = 20. A shorter payload throws, and the catch returns NFC_ERROR.
        	for (int i = 0; i < 6; i++) {
        		if((payload[i+8] & 0xF0) == 0) mCurrentNfcData.Wired_Mac_Address += "0";
        		mCurrentNfcData.Wired_Mac_Address += Integer.toHexString(payload[i+8] & 0xff);
        		if(i != 5) mCurrentNfcData.Wired_Mac_Address += ":";
        		
        		if((payload[i+14] & 0xF0) == 0) mCurrentNfcData.Wireless_Mac_Address += "0";
        		mCurrentNfcData.Wireless_Mac_Address += Integer.toHexString(payload[i+14] & 0xff);
        		if(i != 5) mCurrentNfcData.Wireless_Mac_Address += ":";
        	}
        	
        	nfc_cursor += 12;
        	
        	// The six key bytes are decoded with the platform default charset.
        	mCurrentNfcData.Paring_Key = new String(payload, nfc_cursor, 6);
        	
        } catch (Exception e) {      	
            Toast.makeText(context, R.string.nfc_data_read_error, Toast.LENGTH_LONG).show();
            return NFC_ERROR;
        }        
        
        NFC_State = NFC_MAC;
        return NFC_MAC;
	}
	
	
	/**
	 * Returns NFC_MAC on success. mWriteInitTag decides both the header and whether the saved
	 * paired device is read.
	 */
	public static int writeNfcData(Context context, Intent intent, Boolean tagCheck) {
		Tag nfcTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		NfcData nfcData = null;
		
		if(nfcTag == null) {
        	Toast.makeText(context, R.string.nfc_retouch, Toast.LENGTH_SHORT).show();
        	return NFC_ERROR;
        }
		
		if(!mWriteInitTag) {
			nfcData = PreferenceUtil.getSavePairedDevice();
		}
		
		if(tagCheck) {
	        NfcA nfca = NfcA.get(nfcTag);
	        if(nfca == null || nfca.getSak() != 0x0) {
	        	Toast.makeText(context, R.string.nfc_another_tag, Toast.LENGTH_SHORT).show();
	        	return NFC_TAG_ERROR;
	        } 
	    	        
	        if(nfca.getAtqa()[0] != 0x0044) {
	        	Toast.makeText(context, R.string.nfc_another_tag, Toast.LENGTH_SHORT).show();
	        	return NFC_TAG_ERROR;
	        }
		}
		
        try {

			String Device;
			
			if(mWriteInitTag) {
				Device = "LG TV";
			} else {
				Device = "LG TVMAC";
			}
			
		    byte[] bDevice = Device.getBytes();
		    // Byte 2 is zeroed on write; processNfcIntent restores it to a space on read.
		    bDevice[2] = 0x00;
		    
		    byte[] wrbuf;
		    if(mWriteInitTag) {
		    	wrbuf = new byte[bDevice.length];
		    } else {
		    	// A full record is 8 + 12 + 6 = 26 bytes, which matches the layout parsed by
		    	// processNfcIntent.
		    	wrbuf = new byte[bDevice.length + 12 + 6];
		    }

		    System.arraycopy(bDevice, 0, wrbuf, 0, bDevice.length);
		    
			if(!mWriteInitTag) {
				if(nfcData == null) {
					return NFC_ERROR;
				} else if(nfcData.tag_id == null || nfcData.Wired_Mac_Address == null || nfcData.Wireless_Mac_Address == null || nfcData.Paring_Key == null) {
		        	Toast.makeText(context, R.string.write_auto_data_error, Toast.LENGTH_LONG).show();
		        	return NFC_DATA_ERROR;
				}
					// Each MAC is read as "aa:bb:cc:dd:ee:ff", taking two hex digits every three
					// characters, so "0a:1b:..." gives the bytes 0x0a and 0x1b. A shorter or
					// non-hex string throws, and the catch returns NFC_ERROR.
					byte[] bMac_Address;
		        	String Wired_Mac_Address = nfcData.Wired_Mac_Address;
		        	String Wireless_Mac_Address = nfcData.Wireless_Mac_Address;
		        	bMac_Address = new byte[6];
		        	int bMac_Cur = 0;
		        	for (int i = 0; i < 6; i++) {
		        		short shortvalue = Short.parseShort(Wired_Mac_Address.substring(bMac_Cur, bMac_Cur+2), 16);
		        		bMac_Address[i] = (byte)shortvalue;
		        		bMac_Cur += 3;
		 		    }
		        	System.arraycopy(bMac_Address, 0, wrbuf, bDevice.length, 6);
		        	bMac_Cur = 0;
		        	for (int i = 0; i < 6; i++) {
		        		short shortvalue = Short.parseShort(Wireless_Mac_Address.substring(bMac_Cur, bMac_Cur+2), 16);
		        		bMac_Address[i] = (byte)shortvalue;
		        		bMac_Cur += 3;
		 		    }
		        	System.arraycopy(bMac_Address, 0, wrbuf, bDevice.length + 6, 6);
		        	
		        	String ParingKey = nfcData.Paring_Key;
		        	byte[] bParingKey = ParingKey.getBytes();
		        	// The key starts at offset 20. A key longer than 6 bytes makes arraycopy throw
		        	// into the catch, and a shorter one leaves zero bytes at the end.
		        	System.arraycopy(bParingKey, 0, wrbuf, bDevice.length + 6 + 6, bParingKey.length);
				
			}
			
			NdefRecord[] records = new NdefRecord[2];
			// The first record carries the payload under a MIME type. The second is an Android
			// Application Record naming the package.
			records[0] = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/com.lge.tv.nfcapps".getBytes(Charset.forName("US-ASCII")), new byte[0], wrbuf);
			records[1] = NdefRecord.createApplicationRecord("com.lge.tv.nfcapps");

			NdefMessage msg = new NdefMessage(records);

			// An unformatted tag is formatted with the message and an NDEF tag is overwritten; a
			// tag that supports neither returns NFC_ERROR without a toast.
			NdefFormatable non_ndef = NdefFormatable.get(nfcTag);
			if (non_ndef == null) {
				Ndef ndef = Ndef.get(nfcTag);
				if (ndef == null) {
					return NFC_ERROR;
				}
				ndef.connect();
				try { ndef.writeNdefMessage(msg); } finally { ndef.close(); }
			} else {
				non_ndef.connect();
				try { non_ndef.format(msg); } finally { non_ndef.close(); }
			}

			// The success toast appears only for a tag-checked write, because processNfcIntent
			// shows its own toast after an auto-write.
			if(tagCheck) {
	            Toast.makeText(context, R.string.nfc_init_complete, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.nfc_critical_error, Toast.LENGTH_LONG).show();
			if(!tagCheck) {
				intent.setClass(context, TagWriteBeforeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
			return NFC_ERROR;
		}
		
	return NFC_MAC;
	}
	
	
	/**
	 * Works on the ASCII characters of a lowercase "aa:bb:cc:dd:ee:ff" string and skips colons
	 * (0x3a). It adds 2 to the character at index 1 and 8 to the one at index length-5, then wraps
	 * each digit within 0-9a-f with no carry. For example, "00:11:22:33:44:55" becomes
	 * "02:11:22:33:c4:55", since '4'+8 overflows '9' and maps to 'c'. Returns null for null input.
	 */
	public static String  convertWirelessMacToP2pMac( String WirelessMac ) {
		String P2pMac;
		if(WirelessMac != null) {
			byte[] bWirelessMac = WirelessMac.getBytes();
			for(int j = 0; j < bWirelessMac.length; j++) {
				if(bWirelessMac[j] != (byte)0x3a) {
					if	(j == 1) bWirelessMac[j] += 0x02;
					else 		 if(j == bWirelessMac.length-5) bWirelessMac[j] += 0x08;
					if(bWirelessMac[j] > (byte)0x66) {
						byte tempwriteWm = (byte)(bWirelessMac[j] - (byte)0x66);
						bWirelessMac[j] = (byte)0x2f;
						bWirelessMac[j] += tempwriteWm;
					} else if(bWirelessMac[j] < (byte)0x61) {
						if(bWirelessMac[j] > (byte)0x39) {
							byte tempwriteWm1 = (byte)(bWirelessMac[j] - (byte)0x39);
							bWirelessMac[j] = (byte)0x60;
							bWirelessMac[j] += tempwriteWm1;
						}
					}
				}
			}
			P2pMac = new String(bWirelessMac, 0, bWirelessMac.length);
			return P2pMac;
		}else{ 
			return null;
		}
	}
	
	/**
	 * Returns -2 if the remote app is not installed. Returns -1 if its provider gives no cursor or
	 * no row, or if the first two columns are not "nfc:support" and "version:3.0". Otherwise
	 * returns 0.
	 * Extra columns are not checked.
	 */
	public static int startIntentForRemote(Context context)
	{
		String Remoteapp_package_name = "com.lge.tv.remoteapps";			
		PackageManager packageManager = context.getPackageManager();
		// The installed-application list is scanned for the remote app's package, and the loop
		// stops at the first match through the break below.
		List<ApplicationInfo> packageinfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		
		int result = -2;
		
		for (ApplicationInfo packageInfo : packageinfo) {
			if(!Remoteapp_package_name.equals(packageInfo.packageName)) continue;
			ContentResolver cr = context.getContentResolver();			
			Cursor cursor = cr.query(Uri.parse("content://" + Remoteapp_package_name + "/info"), null, null, null, null);
			
			result = -1;
			if(cursor != null) {
				// a provider with no row, or with empty columns, supports nothing
				if(cursor.moveToNext()) result = 0;
				// Only runs while result is 0. It stops as soon as column 0 or column 1 fails to
				// match.
				for(int i = 0; result == 0 && i < cursor.getColumnCount(); i++) {
					String arg = cursor.getString(i);
					Log.e("lg", "arg==> " + arg);
					if(i == 0) {
						if(!"nfc:support".equals(arg)) {result = -1; break;}
					} else if(i == 1) {
						if(!"version:3.0".equals(arg)) {result = -1; break;}
					}
				}				

				if(cursor != null)
					cursor.close();
			} else {
				Log.e("lg", "cursor is null!");
			}
			
			
			break;
		}
		
		return result;		
	}		
	
	/**
	 * A plain holder for one tag's data. After processNfcIntent, the MAC fields are
	 * colon-separated lowercase hex and the key is six characters.
	 */
	public static class NfcData {
    	public String tag_id;
    	public String Wired_Mac_Address;	
    	public String Wireless_Mac_Address;
    	public String Paring_Key;
    }
}
