/*
 * Handles one SSDP reply datagram. The constructor reads the start line, then requestParser
 * compares the ST header with "uuid:" plus the wanted uuid. On a match it marks the shared
 * UpnpDevice singleton as found and fetches the device description XML from the LOCATION URL with
 * an HTTP GET. It pull-parses that XML into the singleton's device fields and its service map and
 * list. At the closing root tag it records host and port and runs ParseServiceProfile for every
 * collected service type; the static found flag lets only the first matching reply do this, and a
 * failed fetch clears it again.
 */
package com.lge.tv.nfcapps.Upnp;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SsdpResponse {
	private static final String TAG = "LG_TAG";
	/**
	 * Service being filled between a service start tag and its end tag; it is null outside one,
	 * and the service end tag hands it to the device and clears it.
	 */
	private UpnpDevice.Service service;
	private UpnpDevice upnpDevice;

	/**
	 * Result of requestParser for the packet given to the constructor; it is also false when the
	 * device was already found.
	 */
	public boolean _bFoundDevice;

	public SsdpResponse(DatagramPacket dp, String uuid, String serviceType) {
		super();
		upnpDevice = UpnpDevice.getInstance();
		_bFoundDevice = false;

		parseStartLine(dp);
		_bFoundDevice = requestParser(dp, uuid, serviceType);
	}

	/**
	 * Skips the start line and returns the trimmed text after the first colon of the first header
	 * whose name matches key, ignoring case. It returns null when no such header appears before
	 * the first empty line or the end. Example: for "HTTP/1.1 200 OK\r\nST: uuid:abc\r\n\r\n" with
	 * key "st", the name is "ST" and the result is "uuid:abc".
	 */
	public static String parseHeaderValue(String requestLine, String key) {
		Scanner scn = new Scanner(requestLine);
		String line;
		String headerField;
		int index;

		// skip the start line
		scn.nextLine();

		while (scn.hasNextLine()) {
			line = scn.nextLine();
			// An empty line ends the header block, so text in a body is never read as a header.
			if (line.length() > 0) {
			} else {
				break;
			}
			index = line.indexOf(':');
			headerField = line.substring(0, index);

			if (key.equalsIgnoreCase(headerField.trim())) {
				return line.substring(index + 1).trim();
			}
		}
		return null;
	}

	public static String parseHeaderValue(DatagramPacket dp, String key) {
		// Decodes the packet's backing buffer with the default charset before scanning it.
		return parseHeaderValue(new String(dp.getData()), key);
	}

	/**
	 * Returns the text before the first line break, which in an SSDP reply is its status line.
	 */
	public static String parseStartLine(String requestLine) {
		Scanner scn = new Scanner(requestLine);
		return scn.nextLine();
	}

	public static String parseStartLine(DatagramPacket dp) {
		return parseStartLine(new String(dp.getData()));
	}

	public boolean requestParser(DatagramPacket dp, String uuid, String serviceType) {
		boolean success = false;
		StringBuilder tempStr = null;
		tempStr = new StringBuilder();
		// Logs the class name and the current method's name, taken from a fresh stack trace.
		tempStr.append(this.getClass().getName()).append("  ").append(new Throwable().getStackTrace()[0].getMethodName());
		Log.d(TAG, tempStr.toString());

		String st = parseHeaderValue(dp, "ST");
		String usn = parseHeaderValue(dp, "USN");
		StringBuilder myST = new StringBuilder();

		// The ST value of the wanted device: for uuid 1234 it is uuid:1234.
		myST.append("uuid:").append(uuid);

		URI location = URI.create(parseHeaderValue(dp, "LOCATION"));

		if (st != null) {
			Log.d(TAG, "ST : " + st);
			Log.d(TAG, "uuid:" + uuid);
			Log.d(TAG, "location : " + location.toString());
			Log.d(TAG, "usn : " + usn);

			// Any reply that carries ST counts as success, even one naming another device; only a
			// matched reply whose fetch or parse fails turns this back to false.
			success = true;

			if (st.equals(myST.toString())) {
				// The static flag kept by UpnpDevice stops a second matching reply from fetching
				// and parsing the description again.
				if (upnpDevice.isFound() == true) {
					Log.d(TAG, "Already Found !!!");
					return false;
				}

				// Set before the fetch, so later matching replies are refused until reset clears
				// the flag.
				upnpDevice.found();

				HttpClient client = new DefaultHttpClient();
				HttpGet get = null;

				Log.d(TAG, "GET:" + location.toString());
				get = new HttpGet(location);
				get.setHeader("User-Agent", "Android/" + Build.VERSION.RELEASE + " UPnP/1.0 DLNADOC/1.50");
				try {
					HttpResponse webServerResponse = client.execute(get);
					HttpEntity entity = webServerResponse.getEntity();
					
					try {
						// Each flag is true between the start and end tag of its element, so a
						// TEXT event is assigned by which elements are open at that moment.
						boolean bRoot = false;
						boolean bDevice = false;
						boolean bDeviceType = false;
						boolean bFriendlyName = false;
						boolean bUDN = false;
						boolean bServiceList = false;
						boolean bService = false;
						boolean bServiceType = false;
						boolean bControlURL = false;
						boolean bSCPDURL = false;

						XmlPullParser xrp = XmlPullParserFactory.newInstance().newPullParser();
						xrp.setInput(new StringReader(EntityUtils.toString(entity)));
						int eventType = xrp.getEventType();

						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
								case XmlPullParser.START_TAG:
								case XmlPullParser.END_TAG:
									boolean bStartTag = (eventType == XmlPullParser.START_TAG) ? true : false;
									if (xrp.getName().equals("root")) {
										bRoot = bStartTag;
										// At the closing root tag the whole description has been
										// read, so the host, port and complete service list are
										// ready for the profile parsing below.
										if (!bRoot) {
											upnpDevice.found();

											getHostIpPort(location);
											printDeviceDesc();

											int count = 0;
											Log.d(TAG, "ServiceProfile Start");
											// Start Parsing the SCPDURL
											for (Iterator<String> it = upnpDevice.serviceList.iterator(); it.hasNext();) {
												Log.d(TAG, "ServiceProfile doing... " + count++);
												// A ParseServiceProfile is built for each collected
												// service type with the shared device; the object
												// itself is not kept.
												new ParseServiceProfile(upnpDevice, it.next());
											}
											Log.d(TAG, "ServiceProfile End");
										}
									}
						 			if (xrp.getName().equals("device")) {
										bDevice = bStartTag;
									}
									if (xrp.getName().equals("deviceType")) {
										bDeviceType = bStartTag;
									}
									if (xrp.getName().equals("friendlyName")) {
										bFriendlyName = bStartTag;
									}
									if (xrp.getName().equals("UDN")) {
										bUDN = bStartTag;
									}
									if (xrp.getName().equals("serviceList")) {
										bServiceList = bStartTag;
										if (bServiceList == true) {
											// A serviceList start tag replaces any map and list
											// left from an earlier description.
											upnpDevice.service = new HashMap<String, UpnpDevice.Service>();
											upnpDevice.serviceList = new ArrayList<String>();
										}
									}
									if (xrp.getName().equals("service")) {
										bService = bStartTag;
										// A new Service is made only when none is pending.
										if (bService == true && this.service == null) {
											this.service = upnpDevice.new Service();
										}
										if (bService == false) {
											// Entries are keyed by serviceType, so two services
											// with the same type leave one map entry but two list
											// entries.
											upnpDevice.service.put(this.service.serviceType, this.service);
											upnpDevice.serviceList.add(this.service.serviceType);
											this.service = null;
										}
									}
									if (xrp.getName().equals("serviceType")) {
										bServiceType = bStartTag;
									}
									if (xrp.getName().equals("controlURL")) {
										bControlURL = bStartTag;
									}
									if (xrp.getName().equals("SCPDURL")) {
										bSCPDURL = bStartTag;
									}
									break;
								case XmlPullParser.TEXT:
									// Text is stored only while root and device are open; the
									// service fields also need serviceList and service open.
									if (bRoot == true && bDevice == true) {
										if (bDeviceType == true) {
											upnpDevice.deviceType = xrp.getText();
										}
										if (bFriendlyName == true) {
											upnpDevice.friendlyName = xrp.getText();
										}
										if (bUDN == true) {
											upnpDevice.UDN = xrp.getText();
										}
										if (bServiceList == true && bService == true) {
											if (bServiceType == true) {
												this.service.serviceType = xrp.getText();
											}
											if (bControlURL == true) {
												this.service.controlURL = xrp.getText();
											}
											if (bSCPDURL == true) {
												this.service.SCPDURL = xrp.getText();
											}
										}
									}
									break;
								default:
									break;
							}
							eventType = xrp.next();
						}
					} catch (XmlPullParserException ex) {
						ex.printStackTrace();
						Log.e(TAG, ex.toString());
						// A malformed description fails the whole reply, but fields already read
						// stay on the shared device.
						success = false;
					}
				} catch (ClientProtocolException ex) {
					ex.printStackTrace();
					Log.e(TAG, ex.toString());
					success = false;
				} catch (IOException ex) {
					Log.e(TAG, ex.toString());
					ex.printStackTrace();
					success = false;
				}
				// Releases the client's connections whether the request worked or not.
				client.getConnectionManager().shutdown();
				// a failed fetch leaves the TV to be found by a later reply
				if (!success) UpnpDevice.reset();
			}
		} else {
			Log.d(TAG, "st==null!!!");
		}
		return success;
	}

	private void getHostIpPort(URI location) {
		upnpDevice.hostIp = location.getHost();
		upnpDevice.port = location.getPort();
	}

	private void printDeviceDesc() {
		Log.d(TAG, "===========================================");
		Log.d(TAG, "\n|\tFOUND!!!!\n");
		Log.d(TAG, "|deviceType:" + upnpDevice.hostIp);
		Log.d(TAG, "|deviceType:" + upnpDevice.port);
		Log.d(TAG, "|deviceType:" + upnpDevice.deviceType);
		Log.d(TAG, "|friendlyName:" + upnpDevice.friendlyName);
		Log.d(TAG, "|UDN:" + upnpDevice.UDN);

		int index = 0;
		for (String value : upnpDevice.serviceList){
			index++;
			Log.d(TAG, "| Service " + index + ". " + value + " (" + upnpDevice.service.get(value).serviceType + " )");
		}

		Log.d(TAG, "===========================================");
	}
}
