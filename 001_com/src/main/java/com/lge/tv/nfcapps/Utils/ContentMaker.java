/*
 * Builds request bodies as XML strings by nesting element text. createNode wraps content in a
 * start and end tag, createNodeWithAttr adds attributes, and concatString joins sibling elements.
 * The public methods build from the inside out: auth and envelope messages, a UDAP api envelope,
 * and SOAP action envelopes for the UPnP device. Content and attribute values are written as
 * given, with no escaping, so any markup in them becomes part of the output.
 */
package com.lge.tv.nfcapps.Utils;

import android.util.Pair;

import com.lge.tv.nfcapps.Upnp.SCPD;
import com.lge.tv.nfcapps.Upnp.UpnpDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ContentMaker {

	/********************************************************
	 * Public APIs
	 ********************************************************/

	public static String getContentForAuthKeyReq() {
		// Result: <auth><name>AuthKeyReq</name></auth>.
		String resultXML = null;

		resultXML = createNode("name",
				"AuthKeyReq");
		resultXML = createNode("auth", resultXML);

		return resultXML;
	}

	public static String getContentForCancelAuthKeyReq() {
		String resultXML = null;

		resultXML = createNode("name",
				"CancelAuthKeyReq");
		resultXML = createNode("auth", resultXML);

		return resultXML;
	}

	public static String getContentForAuthReq(String authKey) {
		// For authKey 1234 the result is <auth><name>AuthReq</name><value>1234</value></auth>.
		String resultXML = null;

		resultXML = createNode("name",
				"AuthReq");
		resultXML = concatString(resultXML, createNode(
				"value", authKey));
		resultXML = createNode("auth", resultXML);

		return resultXML;
	}

	public static String getContentForResponseOK() {
		String resultXML = null;

		// Result:
		// <envelope><ROAPError>200</ROAPError><ROAPErrorDetail>ok</ROAPErrorDetail></envelope>.
		resultXML = createNode("ROAPError",
				"200");
		resultXML = concatString(resultXML, createNode(
				"ROAPErrorDetail",
				"ok"));
		resultXML = createNode("envelope", resultXML);

		return resultXML;
	}

	/**
	 * With apiType t, apiName N and one pair (k, v), this returns the XML declaration followed by
	 * <envelope><api type="t"><name>N</name><k>v</k></api></envelope>; a null params list gives
	 * only the name node inside api.
	 */
	public static String getContentForUdapApi(String apiType, String apiName,
			ArrayList<Pair<String, String>> params) {
		String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		String body = null;

		body = createNodeWithAttr("api",
				creatNodeApi(apiName, params), getUdapApiTypeAttrs(apiType));
		body = createNode("envelope", body);

		return concatString(header, body);
	}
	
	/**
	 * Builds a u:X_InitWFD action in the X_LG_WFDisplay namespace whose single RTSP_IP_PORT
	 * element carries apiName as its text.
	 */
	public static String getContentForUpnpAction(String apiType, String apiName, ArrayList<Pair<String,String>> params) {
		String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		String body = null;
		String arg = null;

		ArrayList<Pair<String, String>> attr = null;
		ArrayList<Pair<String, String>> attrs = new ArrayList<Pair<String, String>>();
		attrs.add(new Pair<String, String>("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/"));
		attrs.add(new Pair<String, String>("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/"));

		attr = new ArrayList<Pair<String, String>>();
		attr.add(new Pair<String, String>("xmlns:u", "urn:lge.com:service:X_LG_WFDisplay:1"));

		arg = createNode("RTSP_IP_PORT", apiName);

		body = createNodeWithAttr("u:X_InitWFD", arg, attr);
		body = createNode("s:Body", body);
		body = createNodeWithAttr("s:Envelope", body, attrs);

		return concatString(header, body);
	}

	/**
	 * Adds one element per argument whose direction is in, ignoring case, in argumentList order;
	 * other arguments are skipped. An in argument missing from the map is written as
	 * <name>null</name>, because appending a null String writes the text null.
	 */
	public static String getContentForArgumentOfUpnpAction(ArrayList<SCPD.Argument> argumentList, Map<String, String> arguments) {
		String argument = "";
		for (Iterator<SCPD.Argument> it = argumentList.iterator(); it.hasNext();) {
			SCPD.Argument tmp = it.next();
			if (tmp.direction.equalsIgnoreCase("in")) {
				argument = concatString(argument, createNode(tmp.name, arguments.get(tmp.name)));
			}
		}

		return argument;
	}

	/**
	 * Returns null unless the device, its service map, the entry for serviceType, that entry's
	 * scpd and its action map all exist and hold an action named apiName. Otherwise it returns the
	 * XML declaration plus a SOAP envelope. Example: an action Play with in argument InstanceID
	 * mapped to 0 gives <s:Envelope ...><s:Body><u:Play
	 * xmlns:u="serviceType"><InstanceID>0</InstanceID></u:Play></s:Body></s:Envelope>.
	 */
	public static String getContentForUpnpAction(UpnpDevice device, String serviceType, String apiName, Map<String, String> arguments) {
		String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		SCPD.Action action = null;

		if(device != null)
		{
			if(device.service != null)
			{
				if(device.service.get(serviceType) != null)
				{
					if(device.service.get(serviceType).scpd != null)
					{
						if(device.service.get(serviceType).scpd.action != null)
							action = device.service.get(serviceType).scpd.action.get(apiName);
					}
				}
			}
		}

		if (action == null) {
			return null;
		}

		ArrayList<Pair<String, String>> envelop_attrs = new ArrayList<Pair<String, String>>();
		envelop_attrs.add(new Pair<String, String>("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/"));
		envelop_attrs.add(new Pair<String, String>("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/"));

		ArrayList<Pair<String, String>> attrs = new ArrayList<Pair<String, String>>();
		attrs.add(new Pair<String, String>("xmlns:u", serviceType));

		content = concatString(content,
					createNodeWithAttr("s:Envelope",
					createNode("s:Body",
					createNodeWithAttr("u:" + action.name, getContentForArgumentOfUpnpAction(action.argument, arguments), attrs)),
						envelop_attrs));

		return content;
	}

	/********************************************************
	 * Private APIs
	 ********************************************************/

	private static String creatNodeApi(String name,
			ArrayList<Pair<String, String>> params) {
		String resultXML;
		// Starts with the name node and appends one child per pair, using the pair's first as the
		// tag and its second as the text.
		resultXML = createNode("name", name);

		if (params != null) {
			for (Pair<String, String> element : params) {
				resultXML = concatString(resultXML,
						createNode(element.first, element.second));
			}
			return resultXML;
		}
		return resultXML;
	}

	private static ArrayList<Pair<String, String>> getUdapApiTypeAttrs(
			String type) {
		ArrayList<Pair<String, String>> attrs = new ArrayList<Pair<String, String>>();
		attrs.add(new Pair<String, String>("type", type));
		return attrs;
	}

	/**
	 * Writes attributes in list order, each as a space then name="value". Example: node api,
	 * content x and pair (type, t) give <api type="t">x</api>; an empty list gives the same output
	 * as createNode.
	 */
	private static String createNodeWithAttr(String nodeName, String content,
			ArrayList<Pair<String, String>> attr) {

		StringBuilder sb = new StringBuilder("<");
		sb.append(nodeName);
		for (Pair<String, String> element : attr) {
			sb.append(" ");
			sb.append(element.first);
			sb.append("=\"");
			sb.append(element.second);
			sb.append("\"");
		}
		sb.append(">");
		sb.append(content);
		sb.append("</");
		sb.append(nodeName);
		sb.append(">");

		return sb.toString();
	}

	/**
	 * createNode("name", "A") gives <name>A</name>.
	 */
	private static String createNode(String nodeName, String content) {
		StringBuilder sb = new StringBuilder("<");
		sb.append(nodeName);
		sb.append(">");
		sb.append(content);
		sb.append("</");
		sb.append(nodeName);
		sb.append(">");

		return sb.toString();
	}

	/**
	 * createNode("n", 5) gives <n>5</n>.
	 */
	private static String createNode(String nodeName, int content) {
		String strCont = Integer.toString(content);
		return createNode(nodeName, strCont);
	}

	/**
	 * true becomes the text true.
	 */
	private static String createNode(String nodeName, boolean content) {
		String strCont = Boolean.toString(content);
		return createNode(nodeName, strCont);
	}

	/**
	 * Places str2 right after str1; callers use it to set sibling elements one after another.
	 */
	private static String concatString(String str1, String str2) {
		StringBuilder builder = new StringBuilder(str1);
		builder.append(str2);
		return builder.toString();
	}
}
