/*
 * Downloads a UPnP service description (SCPD) XML for one service of a device and fills an SCPD
 * object with its actions, their arguments and the service's state variables. The constructor does
 * all of this on the calling thread. It builds the URL, attaches a fresh SCPD to the service entry
 * of UpnpDevice.getInstance(), fetches the document over HTTP and walks it with a pull parser. One
 * boolean per element name records whether the parser is inside that element, and TEXT events are
 * routed by those flags into the action, argument or state variable being built. When the closing
 * scpd tag arrives, the SCPD is linked back to its service and dumped by printSCPD.
 */
package com.lge.tv.nfcapps.Upnp;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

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

public class ParseServiceProfile {

	private SCPD scpd = null;
	/**
	 * Objects under construction: each is created on its opening tag, then stored and cleared on
	 * its closing tag, so the next element starts fresh.
	 */
	private SCPD.Action action = null;
	private SCPD.Argument argument = null;
	private SCPD.StateVariable stateVariable = null;
	/**
	 * Names in document order, which HashMap does not keep; printSCPD walks these lists to log the
	 * entries in that order.
	 */
	private ArrayList<String> actionList = new ArrayList<String>();
	private ArrayList<String> serviceStateTable = new ArrayList<String>();

	public ParseServiceProfile(UpnpDevice upnpDevice, String serviceString) {
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		String scpdXmlLocation = "http://" + upnpDevice.hostIp + ":" + upnpDevice.port + upnpDevice.service.get(serviceString).SCPDURL;
		HttpEntity entityXml = null;
		URI xmlURI = null;

		xmlURI = URI.create(scpdXmlLocation);
		SCPD newScpd = new SCPD();
		// Attached before the download, so the service keeps an empty SCPD if fetching or parsing
		// fails.
		UpnpDevice.getInstance().service.get(serviceString).scpd = newScpd;
		scpd = newScpd;

		if (null != xmlURI) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet scpdXmlGet = new HttpGet(xmlURI);

			scpdXmlGet.setHeader("User-Agent", "Android/" + Build.VERSION.RELEASE + " UPnP/1.0 DLNADOC/1.50");

			try {
				HttpResponse responseXml = httpClient.execute(scpdXmlGet);
				entityXml = responseXml.getEntity();

				boolean isFoundScpd = false;
				boolean isFoundActionList = false;
				boolean isFoundActino = false;
				boolean isFoundArgumentList = false;
				boolean isFoundArgument = false;
				boolean isFoundActionListName = false;
				boolean isFoundArgumentDirection = false;
				boolean isFoundArgumentRelatedStateVariable = false;
				boolean isFoundServiceStateTable = false;
				boolean isFoundStateVariable = false;
				boolean isFoundDataType = false;

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();

					// The whole response body is read into a string before parsing starts.
					xpp.setInput(new StringReader(EntityUtils.toString(entityXml)));
					int eventType = xpp.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
						case XmlPullParser.END_TAG:
							// Start and end tags share one branch: a start tag sets its element's
							// flag to true and the matching end tag sets it back to false.
							boolean tagOpen = eventType == XmlPullParser.START_TAG ? true : false;
							if (xpp.getName().equals("scpd")) {
								isFoundScpd = tagOpen;
								if (false == isFoundScpd) {
									scpd.service = upnpDevice.service.get(serviceString);
									printSCPD();
								}
							}

							if (xpp.getName().equals("actionList")) {
								isFoundActionList = tagOpen;
								if (isFoundActionList && scpd.action == null) {
									scpd.action = new HashMap<String, SCPD.Action>();
								}
							}

							if (xpp.getName().equals("action")) {
								isFoundActino = tagOpen;
								if (isFoundActino && action == null) {
									action = scpd.new Action();
								}
								// A repeated action name replaces the earlier map entry while
								// actionList keeps both names, so printSCPD logs the later action
								// twice.
								if (!isFoundActino && scpd.action != null) {
									scpd.action.put(action.name, action);
									actionList.add(action.name);
									action = null;
								}
							}

							// One flag serves the name elements of actions, arguments and state
							// variables; the TEXT branch tells them apart by which enclosing flags
							// are set.
							if (xpp.getName().equals("name")) {
								isFoundActionListName = tagOpen;
							}

							if (xpp.getName().equals("argumentList")) {
								isFoundArgumentList = tagOpen;
								if (isFoundArgumentList && action != null && action.argument == null) {
									action.argument = new ArrayList<SCPD.Argument>();
								}
							}

							if (xpp.getName().equals("argument")) {
								isFoundArgument = tagOpen;
								if (isFoundArgument && argument == null) {
									argument = scpd.new Argument();
								}

								if (!isFoundArgument && action != null && action.argument != null) {
									action.argument.add(argument);
									argument = null;
								}
							}

							if (xpp.getName().equals("direction")) {
								isFoundArgumentDirection = tagOpen;
							}

							if (xpp.getName().equals("relatedStateVariable")) {
								isFoundArgumentRelatedStateVariable = tagOpen;
							}

							if (xpp.getName().equals("serviceStateTable")) {
								isFoundServiceStateTable = tagOpen;
								if (isFoundServiceStateTable && scpd.stateVariable == null) {
									scpd.stateVariable = new HashMap<String, SCPD.StateVariable>();
								}
							}

							if (xpp.getName().equals("stateVariable")) {
								isFoundStateVariable = tagOpen;
								if (isFoundStateVariable && stateVariable == null) {
									stateVariable = scpd.new StateVariable();
								}
								if (!isFoundStateVariable) {
									scpd.stateVariable.put(stateVariable.name, stateVariable);
									serviceStateTable.add(stateVariable.name);
									stateVariable = null;
								}
							}

							if (xpp.getName().equals("dataType")) {
								isFoundDataType = tagOpen;
							}
							break;
						case XmlPullParser.TEXT:
							// Whitespace between tags also arrives as TEXT, but no leaf flag is
							// set at those points, so it is ignored.
							if (isFoundScpd) {

								if (isFoundActionList && isFoundActino) {
									// The !isFoundArgument check stops argument names from
									// overwriting the action name, since both sit in name
									// elements.
									if (isFoundActionListName && !isFoundArgument) {
										action.name = xpp.getText();
									}

									if (isFoundArgumentList && isFoundArgument) {
										if (isFoundActionListName) {
											argument.name = xpp.getText();
										}
										if (isFoundArgumentDirection) {
											argument.direction = xpp.getText();
										}
										if (isFoundArgumentRelatedStateVariable) {
											argument.relatedStateVariable = xpp.getText();
										}
									}
								}

								// State variable text is read only inside serviceStateTable, so
								// name elements inside the action list never reach it.
								if (isFoundServiceStateTable && isFoundStateVariable) {
									if (isFoundActionListName) {
										stateVariable.name = xpp.getText();
									}
									if (isFoundDataType) {
										stateVariable.dataType = xpp.getText();
									}
								}
							}
							break;
						}
						eventType = xpp.next();
					}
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
			// Reached after success or after a caught exception, releasing the client's
			// connections.
			httpClient.getConnectionManager().shutdown();

		}
	}

	/**
	 * Logs each action with its argument names, then each state variable, in document order; it
	 * relies on scpd.action and scpd.stateVariable being set whenever their name lists are
	 * non-empty.
	 */
	public void printSCPD() {
		Log.d("LG_TAG", "===========================================");
		int k = 0;
		for (String s : actionList) {
			Log.d("LG_TAG", "| actionList " + ++k + ". " + s);
			Log.d("LG_TAG", " action:" + scpd.action.get(s).name);
			int j = 0;
			// actions without an argumentList have no argument list
			if (scpd.action.get(s).argument == null) {
				continue;
			}
			for (SCPD.Argument argument : scpd.action.get(s).argument) {
				Log.d("LG_TAG", "\tArgument " + ++j + ". " + argument.name);
			}
		}

		k = 0;
		for (String s : serviceStateTable) {
			Log.d("LG_TAG", "| serviceStateTable " + ++k + ". " + s);
			Log.d("LG_TAG", " stateVariable:" + scpd.stateVariable.get(s).name);
		}
		Log.d("LG_TAG", "===========================================");
	}

}
