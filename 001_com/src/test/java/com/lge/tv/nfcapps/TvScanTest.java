/*
 * Robolectric tests of finding TVs on the Wi-Fi: the scan screen with its not-found page, rescan,
 * list and tag-driven choice of TV, plus the B-SEARCH packet, reply header parsing, the TV
 * description fields and plain HTTP posts. TvScreens starts StandInTv servers and drives the
 * screens; search() sends one discovery query and parses the first reply. The @After step stops
 * all TVs and scans.
 */
package com.lge.tv.nfcapps;

import static com.lge.tv.nfcapps.TvScreens.listed;
import static com.lge.tv.nfcapps.TvScreens.popupText;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.DeviceScans.PairingAcitivy;
import com.lge.tv.nfcapps.Utils.ContentMaker;
import com.lge.tv.nfcapps.networks.UDAP20QueryParam;
import com.lge.tv.nfcapps.networks.UDAP20ResponseParam;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.remoteapps.RemoteAppsProvider;

import Networks.HttpRequestBuilder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import tv.StandInTv;

/**
 * Finding the TVs on the Wi-Fi: the scan screen with stand-in TVs, and the discovery packets and
 * descriptions it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TvScanTest {
	private final TvScreens screens = new TvScreens();

	@After
	public void stopTvs() {
		screens.stop();
	}

	@Test
	public void scanShowsNotFoundThenRescanListsTheTv() throws Exception {
		// only a remote app that takes NFC hand-overs lets the scan start
		ShadowContentResolver.registerProviderInternal(PhoneHost.REMOTE_APP, new RemoteAppsProvider("nfc:support", "version:2.0"));
		// With a provider reporting version 2.0 the scan does not start and the remote-update
		// popup is shown; re-registering with 3.0 lets it start.
		screens.scanNewTag();
		assertEquals(screens.host.application.getString(R.string.remote_update), popupText());
		ShadowContentResolver.registerProviderInternal(PhoneHost.REMOTE_APP, new RemoteAppsProvider("nfc:support", "version:3.0"));

		Activity scan = screens.scanNewTag();
		// With no TV started, 8 s of looper time ends the scan and flips to the not-found page,
		// child 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		ViewFlipper page = scan.findViewById(R.id.device_scan_page);
		assertEquals(1, page.getDisplayedChild());
		String notFound = ((TextView) scan.findViewById(R.id.text_act_devicescan1)).getText().toString();
		assertTrue(notFound, notFound.startsWith(scan.getString(R.string.scan_not_find_nearby)));

		screens.tv(1, "Living room TV");
		// The top-right button rescans; once the new TV is listed as name / model, the flipper is
		// back on the list page, child 0.
		scan.findViewById(R.id.btn_top_right_image).performClick();
		assertEquals(asList("Living room TV / 42LM7600"), listed(scan, 1));
		assertEquals(0, page.getDisplayedChild());
	}

	@Test
	public void tagPicksItsTvOrShowsWhyNot() throws Exception {
		screens.tv(1, "Living room TV");
		StandInTv bedroom = screens.tv(2, "Bedroom TV");
		// The tag holds the bedroom TV's MACs, so of the two TVs the scan selects the second one
		// at once and opens pairing.
		screens.scan(bedroom.ethMac, bedroom.wlanMac, bedroom.key, NfcDeviceInfo.TAGGED);
		Activity pairing = screens.open();
		assertTrue(pairing instanceof PairingAcitivy);
		assertEquals("10.203.0.3", BasePie.selectedDeviceUnit.hostAddr);

		bedroom.criticalTask = true;
		screens.scan(bedroom.ethMac, bedroom.wlanMac, bedroom.key, NfcDeviceInfo.TAGGED);
		assertEquals(screens.host.application.getString(R.string.scan_critical_task), popupText());
		// The popup is cancelled so the next scan's popup is the one popupText reads, since the
		// newest showing popup is picked.
		TvScreens.popup().cancel();
		bedroom.criticalTask = false;
		// A TV not listening for Wi-Fi Direct gets the internet-service popup, and no device stays
		// selected.
		bedroom.wifiDirectListen = false;
		screens.scan(bedroom.ethMac, bedroom.wlanMac, bedroom.key, NfcDeviceInfo.TAGGED);
		assertEquals(screens.host.application.getString(R.string.scan_internet_service), popupText());
		assertNull(BasePie.selectedDeviceUnit);
	}

	@Test
	public void choosingAListedTvOpensPairingWithIt() throws Exception {
		StandInTv living = screens.tv(1, "Living room TV");
		StandInTv bedroom = screens.tv(2, "Bedroom TV");
		Activity scan = screens.scanNewTag();
		int at = listed(scan, 2).indexOf("Bedroom TV / 42LM7600");
		ListView list = scan.findViewById(R.id.device_list);
		// The item is clicked by its index in the listed order, since the two TVs may be listed
		// either way.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		assertTrue(screens.open() instanceof PairingAcitivy);
		assertTrue(bedroom.waitFor("pairing showKey", 5000));
		assertFalse(living.received.contains("pairing showKey"));
	}

	@Test
	public void searchPacketAndReplyHeaders() throws Exception {
		String query = new String(new UDAP20QueryParam(1, "255.255.255.255", 1990).getPacket());
		assertEquals("B-SEARCH * HTTP/1.1\r\nHOST:255.255.255.255:1990\r\nMAN:\"ssdp:discover\"\r\nMX:3\r\n"
				+ "ST:urn:schemas-udap:service:nfc-onetouch:1\r\nUSER-AGENT:Android/15 UDAP/2.0 robolectric\r\n\r\n", query);

		String reply = "HTTP/1.1 200 OK\r\nLocation : http://10.203.0.1:8080/d\r\nST:x\r\n\r\nMX:3\r\n";
		// Header names match regardless of case and of a space before the colon, so "Location :"
		// is found as LOCATION.
		assertEquals("http://10.203.0.1:8080/d", UDAP20ResponseParam.parseHeaderValue(reply, "LOCATION"));
		// MX comes after the blank line that ends the headers, so it is not found and the result
		// is null.
		assertNull(UDAP20ResponseParam.parseHeaderValue(reply, "MX"));
		assertEquals("HTTP/1.1 200 OK", UDAP20ResponseParam.parseStartLine(reply));
	}

	@Test
	public void descriptionGivesTheTvsAddressesAndState() throws Exception {
		StandInTv tv = new StandInTv("10.203.0.1");
		tv.port = 1914;
		tv.start();
		screens.tvs.add(tv);
		UDAP20ResponseParam found = search();
		assertEquals("10.203.0.1", found.getHostIP());
		assertEquals(1914, found.getPort());
		assertEquals(asList("LG TV", "42LM7600", "udap-tv-0001", "rodp-0001", "wfd-0001", "00:e0:91:00:00:01", "00:e0:91:00:00:02", "eth0", "enable"),
				asList(found.getFriendlyName(), found.getModelName(), found.getUUID2(), found.getRODPID(), found.getWFDID(),
						found.getEthAddress(), found.getWifiAddress(), found.getActiveInterface(), found.getMiraCastStatus()));
		assertEquals(asList(false, true, false), asList(found.getCriticalTask(), found.getWiFiDirectListen(), found.getIsNetcastSU()));

		tv.ethMac = null;
		tv.activeInterface = "wlan0";
		tv.tvEvent = "NC4.0 SU1";
		tv.criticalTask = true;
		tv.wifiDirectListen = false;
		// A mirroring status of "unknown" is read back as "None", and a missing wired MAC as null.
		tv.miraCastStatus = "unknown";
		found = search();
		assertNull(found.getEthAddress());
		assertEquals(asList("00:e0:91:00:00:02", "wlan0", "None"), asList(found.getWifiAddress(), found.getActiveInterface(), found.getMiraCastStatus()));
		assertEquals(asList(true, false, true), asList(found.getCriticalTask(), found.getWiFiDirectListen(), found.getIsNetcastSU()));
		BasePie.discoveredDeviceUnitLst = new ArrayList<>();
		// addDeviceToLst rejects this description, so the shared list stays empty.
		BasePie.addDeviceToLst(found);
		assertTrue(BasePie.discoveredDeviceUnitLst.isEmpty());

		// a reply naming another host's description is not followed
		StandInTv other = screens.tv(2, "Bedroom TV");
		byte[] forged = ("HTTP/1.1 200 OK\r\nLOCATION: http://10.203.0.3:8080" + StandInTv.DESCRIPTION + "\r\nST: " + StandInTv.ST + "\r\n\r\n").getBytes();
		// The reply arrives from the first TV's address but names the second TV's description, so
		// it is not fetched: no model name, and the second TV never receives a description
		// request.
		found = new UDAP20ResponseParam(new DatagramPacket(forged, forged.length, InetAddress.getByName("10.203.0.1"), 1990));
		assertNull(found.getModelName());
		assertFalse(other.received.contains("description"));
	}

	@Test
	public void requestsReturnTheTvsAnswerOrTheError() throws Exception {
		StandInTv tv = screens.tv(1, "Living room TV");
		ArrayList<Pair<String, String>> key = new ArrayList<>();
		key.add(new Pair<>("value", tv.key));
		Pair<Integer, String> answer = new HttpRequestBuilder().requestPost("http://10.203.0.1:8080/udap/api/pairing",
				ContentMaker.getContentForUdapApi("pairing", "hello", key));
		assertEquals(200, (int) answer.first);
		// A POST with the hello command and the TV's key gets HTTP 200 with a ROAPError 200
		// envelope and pairs the TV.
		assertTrue(answer.second, answer.second.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><ROAPError>200<"));
		assertTrue(tv.paired);

		// Nothing listens at the second address in this test, so the builder returns -1 and a
		// CONNECTION_ERROR text instead of throwing.
		answer = new HttpRequestBuilder().requestPost("http://10.203.0.3:8080/udap/api/pairing", "<envelope/>");
		assertEquals(-1, (int) answer.first);
		assertTrue(answer.second, answer.second.startsWith("CONNECTION_ERROR: "));
	}

	/** A B-SEARCH broadcast on the Wi-Fi as DeviceScanner sends it, and the first reply read. */
	private static UDAP20ResponseParam search() throws Exception {
		byte[] query = new UDAP20QueryParam(1, "255.255.255.255", 1990).getPacket();
		try (DatagramSocket socket = new DatagramSocket()) {
			// The 3 s timeout makes a missing reply fail the test with a SocketTimeoutException
			// instead of hanging.
			socket.setSoTimeout(3000);
			// The datagram goes to the subnet's broadcast address; the HOST header inside keeps
			// the global broadcast.
			socket.send(new DatagramPacket(query, query.length, InetAddress.getByName("10.203.0.255"), 1990));
			DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
			socket.receive(reply);
			return new UDAP20ResponseParam(reply);
		}
	}
}
