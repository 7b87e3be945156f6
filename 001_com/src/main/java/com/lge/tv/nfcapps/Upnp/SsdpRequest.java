/*
 * Builds one SSDP discovery request as bytes at construction time: a request line, a User-Agent
 * naming the Android release, HOST, an ST target of uuid plus the given id, MX 5 and the
 * ssdp:discover MAN header, closed by a blank line.
 */
package com.lge.tv.nfcapps.Upnp;

import android.os.Build;
import android.util.Log;

public class SsdpRequest {    
	private byte[]  packet = null;
	private String 	os_version = Build.VERSION.RELEASE;
	private String	product    = Build.PRODUCT;

	/**
	 * searchType indexes M_TYPE: 0 gives M-SEARCH and 1 gives B-SEARCH. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public SsdpRequest(int searchType, String addr, int port, String uuid) {

		StringBuffer packetBuf	= new StringBuffer();
		String[] 		 M_TYPE = {"M-SEARCH", "B-SEARCH"};

		packetBuf.append(M_TYPE[searchType] + " * HTTP/1.1\r\n");
		packetBuf.append("User-Agent: Android/" + os_version + " UPnP/1.0 DLNADOC/1.50\r\n");
		packetBuf.append("HOST: " + addr + ":" + port + "\r\n");
		packetBuf.append("ST:uuid:" + uuid + "\r\n");
		packetBuf.append("MX: 5\r\n");
		packetBuf.append("MAN: \"ssdp:discover\"\r\n\r\n");

		// getBytes() uses the platform default charset, so characters outside ASCII in addr or
		// uuid are encoded however that charset does it.
		packet = packetBuf.toString().getBytes();
		Log.d("LG_TAG", "packetBuf:"+packetBuf.toString());
	}

	public byte[] getPacket() {
		return packet;
	}
}
