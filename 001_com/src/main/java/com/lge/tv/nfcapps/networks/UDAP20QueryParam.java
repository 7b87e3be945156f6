/*
 * Builds the UDP discovery request, an HTTP-style search message that asks for the nfc-onetouch
 * UDAP service and carries the phone's Android release and product name. The bytes are made once
 * in the constructor, and getPacket returns that same array.
 */
package com.lge.tv.nfcapps.networks;

import android.os.Build;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class UDAP20QueryParam {
	private byte[] packet = null;
	private String os_version = Build.VERSION.RELEASE;
	private String product = Build.PRODUCT;
	
	public UDAP20QueryParam(int type, String brodcastAddr, int port){
	
		StringBuffer packetBuf = new StringBuffer();
		// type selects the method: 0 gives M-SEARCH and 1 gives B-SEARCH. Any other value throws
		// ArrayIndexOutOfBoundsException.
		String[] prefix = {"M-SEARCH", "B-SEARCH"};
		packetBuf.append(prefix[type]+" * HTTP/1.1\r\n");
		packetBuf.append("HOST:" + brodcastAddr + ":" + port + "\r\n");
		packetBuf.append("MAN:\"ssdp:discover\"\r\n");
		packetBuf.append("MX:3\r\n");
		packetBuf.append("ST:urn:schemas-udap:service:nfc-onetouch:1\r\n");
		packetBuf.append("USER-AGENT:Android/"+ os_version +" UDAP/2.0 " + product +"\r\n\r\n" );
		
		// The text is encoded with the platform default charset.
		packet = packetBuf.toString().getBytes();
	}
	
	/**
	 * Checksums data from initialGap to the end; for example, a gap of 4 skips the first four
	 * bytes.
	 */
	private int makeCRC32(byte[] data, int initialGap) {
		Checksum checksum = new CRC32();
		checksum.update(data, initialGap, data.length - initialGap);
		return (int) checksum.getValue();
	}
	
	public byte[] getPacket(){
		return packet;
	}
	
}
