/*
 * Turns one discovery reply datagram into the TV's details. The constructor records the sender's
 * address, presets the active interface to p2p0 when UDPHelper reports a P2P host address, and
 * then calls requestParser. That method reads the ST and LOCATION headers and, for the
 * nfc-onetouch service, fetches the description XML over HTTP only if LOCATION points back to the
 * sender. It then fills the fields from the tags it finds. The chosen interface is finally
 * published to BasePie.tvActiveInterface, and the getters return whatever was filled, or the
 * defaults.
 */
package com.lge.tv.nfcapps.networks;

import android.os.Build;
import android.util.Log;

import com.lge.tv.nfcapps.Base.BasePie;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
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

public class UDAP20ResponseParam {
	private String uuid;
	private String rodpId;
	private String modelName;
	private String friendlyName;
	private String hostIP;
	private int port;
	private String eth0_if_address;
	private String wlan_if_address;
	private String wfdId;
	/**
	 * Stays "disable" unless a MiraCastStatus tag is read.
	 */
	private  String MiraCastStatus = "disable";
	private String activeInterface;
	private boolean CriticalTask = false;
	/**
	 * Stays true unless a WiFiDirectListen tag is read.
	 */
	private boolean WiFiDirectListen = true;
	private boolean isNetcastSU = false;
	
	public UDAP20ResponseParam(DatagramPacket _packet) {
		
		String startLine = parseStartLine(_packet);

		
		Log.d("LG_TAG", "packet length :" + _packet.getLength() + "\n" + "packet : " + startLine);
		Log.d("LG_TAG", "packet getOffset :" + _packet.getOffset());
		Log.d("LG_TAG", "packet getPort :" + _packet.getPort());
		Log.d("LG_TAG", "packet getAddress :" + _packet.getAddress());
		Log.d("LG_TAG", "packet" + ":" + _packet.getData().toString());

		hostIP = _packet.getAddress().getHostAddress();
		startLine = parseStartLine(_packet);

		// A p2p0 preset here wins over the XML, because the interface list only sets
		// activeInterface while it is still null.
		if (hostIP != null) {
			if (UDPHelper.isP2pHostAddr(hostIP)) {
				activeInterface = "p2p0";
			}
			else {
				activeInterface = null;
			}
		}
		else {
			activeInterface = null;
		}

		// requestParser must run after the preset above and before the value is published below.
		requestParser(_packet);
		
		// This is published even when parsing stopped early, so it can be null.
		BasePie.tvActiveInterface = activeInterface;
		Log.d("LG_TAG", "hostIP : " + hostIP + " / Active Interface : " + BasePie.tvActiveInterface);
	}
	
	public static String parseHeaderValue(final String _packet,
			final String _headerKey) {
		Scanner scaner = new Scanner(_packet);

		scaner.nextLine();
		while (scaner.hasNextLine()) {
			String line = scaner.nextLine();
			

			if (line.length() <= 0) {
				break;
			}

			final int idx = line.indexOf(':');
			final String key = line.substring(0, idx);
			if (_headerKey.equalsIgnoreCase(key.trim())) {
				String value = line.substring(idx + 1).trim();
				return value;
			}
		}
		return null;
	}

	/**
	 * Decodes the packet's whole backing array with the default charset; scanning stops at the
	 * blank line that ends the headers.
	 */
	public static String parseHeaderValue(DatagramPacket _packet,
			final String _headerKey) {
		return parseHeaderValue(new String(_packet.getData()), _headerKey);
	}
	
	/**
	 * Returns the first line; empty text makes nextLine throw NoSuchElementException.
	 */
	public static String parseStartLine(final String message) {
		Scanner scaner = new Scanner(message);
		return scaner.nextLine();
	}
	
	public static String parseStartLine(DatagramPacket msg) {
		return parseStartLine(new String(msg.getData()));
	}

	public void requestParser(DatagramPacket packet) {
		// A reply without LOCATION passes null to URI.create, which throws before the ST check is
		// reached.
		URI location = URI.create(parseHeaderValue(packet, "LOCATION"));
		String st = parseHeaderValue(packet, "ST");

		// Replies with any other ST value fall through without reading anything.
		if (st == null) {
			Log.e("LG_TAG", "st==null");
			return;
		}

		else if (st.equals("urn:schemas-udap:service:nfc-onetouch:1")) {
			// The LOCATION host must resolve to the datagram's sender address; otherwise no HTTP
			// request is made.
			if (!isLocationOnSender(location, packet)) {
				Log.e("LG_TAG", "location does not match sender : " + location);
				return;
			}
			// A new client is created for each reply and shut down after the catch blocks, so its
			// connections are released after a handled exception too.
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(location);
			
			// The same agent string as the USER-AGENT line of the discovery query.
			request.setHeader("User-Agent", "Android/" + Build.VERSION.RELEASE + " UDAP/2.0 " + Build.PRODUCT);
			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();

				// Each flag is true while the parser is inside an element of that name: it is set
				// on the start tag and cleared on the end tag. Matching is by name alone, at any
				// depth.
				boolean isEnvelope = false;
				boolean isDevice = false;
				boolean isModelname = false;
				boolean isUuid = false;
				boolean isPort = false;
				boolean isExtension = false;
				boolean isRodpid = false;
				boolean isFriendlyName = false;
				boolean isInterfaceList = false;
				boolean isInterface = false;
				boolean isName = false;
				boolean isValue = false;
				boolean isMiraCastStatus = false;
				boolean isCriticlTask = false;
				boolean isWiFiDirectListen = false;
				boolean isRunningInterface = false;
				boolean isState = false;
				String interfaceName = new String();
				boolean isWfdId = false;
				boolean isNetcastSu = false;

				try {
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					XmlPullParser parser = factory.newPullParser();

					parser.setInput(new StringReader(EntityUtils
							.toString(entity)));

					int parserEvent = parser.getEventType();
					
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:
						case XmlPullParser.END_TAG:
							// The same branch handles both start and end tags, so one comparison
							// sets or clears a flag.
							boolean isStartTag = parserEvent == XmlPullParser.START_TAG;
							if (parser.getName().equals("envelope")) {
								isEnvelope = isStartTag;
							}
							if (parser.getName().equals("device")) {
								isDevice = isStartTag;
							}
							if (parser.getName().equals("modelName")) {
								isModelname = isStartTag;
							}
							if (parser.getName().equals("uuid")) {
								isUuid = isStartTag;
							}
							if (parser.getName().equals("port")) {
								isPort = isStartTag;
							}
							if (parser.getName().equals("extension")) {
								isExtension = isStartTag;
							}
							if (parser.getName().equals("friendlyName")) {
								isFriendlyName = isStartTag;
							}
							if (parser.getName().equals("rodpId")) {
								isRodpid = isStartTag;

							}
							if (parser.getName().equals("MiraCastStatus")) {
								isMiraCastStatus = isStartTag;
							}
							if (parser.getName().equals("CriticalTask")) {
								isCriticlTask = isStartTag;
							}
							if (parser.getName().equals("WiFiDirectListen")) {
								isWiFiDirectListen = isStartTag;
							}
							if (parser.getName().equals("MiraCastId")) {
								isWfdId = isStartTag;
							}
							if (parser.getName().equals("interfaceList")) {
								isInterfaceList = isStartTag;
							}
							if (parser.getName().equals("interface")) {
								isInterface = isStartTag;
							}
							if (parser.getName().equals("name")) {
								isName = isStartTag;
							}
							// hwaddr text is the MAC address of the interface most recently named.
							if (parser.getName().equals("hwaddr")) {
								isValue = isStartTag;
							}
							if (parser.getName().equals("state")) {
								isState = isStartTag;
							}
							if (parser.getName().equals("tvEvent")) {
								isNetcastSu = isStartTag;
							}
							break;
						// Text is stored only when the enclosing flags are all set. modelName,
						// friendlyName, uuid and tvEvent need both envelope and device, port needs
						// only envelope, and the remaining fields need envelope and extension.
						case XmlPullParser.TEXT:
							if (isEnvelope) {
								if (isDevice) {
									if (isModelname) {
										Log.d("LG_TAG", "ModelName = ".concat(parser.getText()));
										modelName = parser.getText();
									}
									if (isFriendlyName) {
										Log.d("LG_TAG", "FriendlyName = " + parser.getText());
										friendlyName = parser.getText();
									}
									if (isUuid) {
										Log.d("LG_TAG", "Uuid = ".concat(parser.getText()));
										uuid = parser.getText();
									}
									if (isNetcastSu) {
										isNetcastSUCase(parser);
									}
								}
								if (isPort) {
									// Non-numeric port text throws NumberFormatException, which
									// none of the catch blocks here handle, so it leaves the
									// constructor.
									Log.d("LG_TAG","tvinfo.port = ".concat(String.valueOf(Integer.parseInt(parser.getText()))));
									port = Integer.parseInt(parser.getText());
								}
								if (isExtension) {
									if (isInterfaceList) {
										if (isInterface) {
											if (isState) {
												Log.d("LG_TAG", "state:"+ parser.getText());
												// This is not reset per interface, so a name is
												// judged by the latest state read before it; state
												// must come before name inside each interface.
												isRunningInterface = parser.getText().equalsIgnoreCase("running") ? true: false;
											}
											if (isName) {
												Log.d("LG_TAG","name:".concat(parser.getText()));
												interfaceName = parser.getText();
												// The first running eth0 or wlan interface wins. For
												// example, eth0 "stopped" followed by wlan0
												// "running" gives "wlan0", with both "wlan0" and
												// "wlan" mapped to "wlan0".
												if(isRunningInterface && activeInterface == null) {
													if("eth0".equals(interfaceName)) {
														activeInterface = "eth0";
													}
													else if("wlan0".equals(interfaceName) || "wlan".equals(interfaceName)) {
														activeInterface = "wlan0";
													}
												}
											}
											if (isValue) {
												Log.d("LG_TAG", "mac address:".concat(parser.getText()));
												// The MAC goes to the field of the name read before
												// it, so name must precede hwaddr.
												if("eth0".equals(interfaceName)) {
													eth0_if_address = parser.getText();
												}
												else if("wlan0".equals(interfaceName) || "wlan".equals(interfaceName)) {
													wlan_if_address = parser.getText();
												}
											}
										}
									}
									if (isRodpid) {
										Log.d("LG_TAG","rodp id : ".concat(parser.getText()));
										rodpId = parser.getText();
									}
									if (isMiraCastStatus) {
										// Normalizes case: "ENABLE" becomes "enable", and any text
										// other than enable or disable becomes "None".
										if (parser.getText().equalsIgnoreCase("enable"))
											MiraCastStatus = "enable";
										else if (parser.getText().equalsIgnoreCase("disable"))
											MiraCastStatus = "disable";
										else
											MiraCastStatus = "None";
										Log.d("LG_TAG", "MiraCastStatus : " + parser.getText() + " / " + MiraCastStatus);
									}
									if (isCriticlTask) {
										Log.d("LG_TAG", "CriticalTask : " + parser.getText());
										// Only "true", in any case, gives true.
										CriticalTask = Boolean.parseBoolean(parser.getText());
									}
									if (isWiFiDirectListen) {
										// Only "enable", in any case, gives true.
										WiFiDirectListen = parser.getText().equalsIgnoreCase("enable") ? true: false;
										Log.d("LG_TAG", "WiFiDirectListen : " + parser.getText() + " / " + WiFiDirectListen);
									}
									if (isWfdId) {
										Log.d("LG_TAG","MiraCast Id : ".concat(parser.getText()));
										wfdId = parser.getText();
									}

								}
							}
							break;
						default:
							break;
						}//end of switch parserEvent
						parserEvent = parser.next();
					}//end of while

				} catch (XmlPullParserException e) {
					e.printStackTrace();
					Log.e("LG_TAG", e.toString());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.e("LG_TAG", e.toString());
			} catch (IOException e) {
				Log.e("LG_TAG", e.toString());
				e.printStackTrace();
			}
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Rejects a URI with no host or a scheme other than http or https. IPv6 brackets are stripped,
	 * so "[fe80::1]" becomes "fe80::1". The host is then resolved, which may need a DNS lookup,
	 * and compared with the sender; a name that fails to resolve returns false.
	 */
	private static boolean isLocationOnSender(URI location, DatagramPacket packet) {
		String scheme = location.getScheme();
		String host = location.getHost();
		if (host == null || packet.getAddress() == null
				|| !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		try {
			return InetAddress.getByName(host).equals(packet.getAddress());
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public String getUUID2() {
		return uuid;
	}

	public String getRODPID() {
		return rodpId;
	}

	public String getModelName() {
		return modelName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getHostIP() {
		return hostIP;
	}

	/**
	 * 0 when no port tag was read.
	 */
	public int getPort() {
		return port;
	}

	public String getEthAddress() {
		return eth0_if_address;
	}
	
	public String getWifiAddress() {
		return wlan_if_address;
	}
	
	public String getWFDID() {
		return wfdId;
	}
	
	public String getMiraCastStatus() {
		return MiraCastStatus;
	}
	
	public boolean getCriticalTask() {
		return CriticalTask;
	}

	public boolean getWiFiDirectListen() {
		return WiFiDirectListen;
	}
	
	public String getActiveInterface() {
		return activeInterface;
	}

	public boolean getIsNetcastSU() {
		return isNetcastSU;
	}

	/**
	 * Resets to false first, so the latest tvEvent text decides; only "NC4.0 SU1", in any case,
	 * sets true.
	 */
	private void isNetcastSUCase(XmlPullParser parser) {
		isNetcastSU = false;
		if (parser.getText().equalsIgnoreCase("NC4.0 SU1"))
		{
			isNetcastSU = true;
		}

		Log.d("LG_TAG", "isNetcastSU : " + parser.getText() + " / " + isNetcastSU);
	}
}
