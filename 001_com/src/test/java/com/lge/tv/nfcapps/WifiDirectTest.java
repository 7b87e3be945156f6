/*
 * Drives DeviceScanActivity through PhoneHost and feeds it the Wi-Fi Direct state it listens for.
 * Helpers post sticky broadcasts for the P2P state, this device and the connection, and store peer
 * lists on ShadowWifiP2pPlatform besides broadcasting them. They also run the real ip command to
 * give or flush the group interface's address. Every helper idles the main looper afterwards, so
 * receivers and posted work run before the next assertion, and the app's timers fire only as
 * idleFor moves the looper clock on. Setup and teardown clear the group address, NfcDeviceInfo and
 * the static popups, since all of them outlive a single test.
 */
package com.lge.tv.nfcapps;

import static android.net.wifi.p2p.WifiP2pDevice.AVAILABLE;
import static android.net.wifi.p2p.WifiP2pDevice.CONNECTED;
import static android.net.wifi.p2p.WifiP2pDevice.FAILED;
import static android.net.wifi.p2p.WifiP2pDevice.INVITED;
import static com.lge.tv.nfcapps.TvScreens.popupText;
import static com.lge.tv.nfcapps.TvScreens.texts;
import static com.lge.tv.nfcapps.TvScreens.until;
import static com.lge.tv.nfcapps.p2p.WifiP2pDeviceSearch.getTargetWifiP2pMacAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.tv.nfcapps.DeviceScans.DeviceScanActivity;
import com.lge.tv.nfcapps.DeviceScans.PairingAcitivy;
import com.lge.tv.nfcapps.Views.IconTwoLineAdapter;
import com.lge.tv.nfcapps.networks.UDPHelper;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.p2p.WifiP2pDeviceSearch;

import Util.PopupUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.StandInTv;

/**
 * Wi-Fi Direct search and connect on the scan screen. The test plays the phone's Wi-Fi Direct:
 * its broadcasts (sticky ones as the platform sends them) and, when a group forms, the address of
 * the group's interface p2p-wlan0-0, where the stand-in TV answers on 10.203.1.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
	static final String TV_P2P = "02:e0:91:00:00:02";	// the stand-in TV's Wi-Fi MAC 00:e0:91:00:00:02
	/**
	 * Peer address that never belongs to the tagged TV: it is the projector in the search test and
	 * the Living room TV in the tag test.
	 */
	static final String OTHER_P2P = "02:e0:91:00:00:22";

	private PhoneHost host;
	/**
	 * Created only by the test that pairs, so tearDown stops it only when set.
	 */
	private StandInTv tv;

	@Before
	public void setUp() throws Exception {
		host = new PhoneHost();
		// The interface address and the search's static flag outlive a test, so each test starts
		// out of any group.
		leaveGroup();
	}

	@After
	public void tearDown() throws Exception {
		if (tv != null) tv.stop();
		leaveGroup();
		// The NfcDeviceInfo singleton keeps the last tag; NOT_TAGGED with null fields leaves the
		// next test untagged.
		NfcDeviceInfo.getInstance().setNfcDeviceInfo(null, null, null, null, NfcDeviceInfo.NOT_TAGGED);
		closePopups();
	}

	@Test
	public void searchListsLgTvsOrSaysNoneFound() throws Exception {
		host.launch();
		NfcDeviceInfo.getInstance().setNfcDeviceInfo(null, null, "04:a1:b2:c3:d4:e5:f6:07", null, NfcDeviceInfo.NEW_TAG);
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		DeviceScanActivity scan = openScan();
		// a new tag and no P2P address yet: discovery starts as P2P is on
		assertTrue(ShadowWifiP2pPlatform.discovering);
		// no TV on the Wi-Fi: the P2P search and its timer run; no peer within 15 s
		idleFor(7);
		// The second wait runs the search timer out with no peer reported; the popup then says no
		// TV was found and discovery has stopped.
		idleFor(15);
		assertEquals(scan.getString(R.string.scan_not_find_tv), popupTitle());
		assertFalse(ShadowWifiP2pPlatform.discovering);

		// Button 2 closes the popup, after which the manual P2P search button is enabled again.
		click(R.id.popup_dialog_button_2);
		View p2pButton = scan.findViewById(R.id.button_search_p2p);
		assertTrue(p2pButton.isEnabled());
		p2pButton.performClick();
		assertTrue(ShadowWifiP2pPlatform.discovering);
		// Only the two peers named with the [..][LG] prefix become rows and the third is dropped;
		// sets are compared because row order is not checked.
		peers(peer("[TV][LG]42LM7600", TV_P2P, AVAILABLE), peer("[PJTR][LG]PF85", OTHER_P2P, AVAILABLE),
				peer("Galaxy S4", "02:00:00:00:00:33", AVAILABLE));
		assertEquals(new HashSet<>(Arrays.asList("[TV][LG]42LM7600", "[PJTR][LG]PF85")), new HashSet<>(rows(scan)));
	}

	@Test
	public void tappedTvConnectsAndPairsOverWifiDirect() throws Exception {
		tv = new StandInTv("10.203.1.1");
		tv.start();
		host.launch();
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		thisDevice(AVAILABLE);
		DeviceScanActivity scan = openScan();
		idleFor(7);
		peers(peer("[TV][LG]42LM7600", TV_P2P, AVAILABLE));
		// Tapping row 0 asks the platform to connect; the shadow keeps the config, which must name
		// the tapped peer and push-button WPS.
		shadowOf((ListView) scan.findViewById(R.id.device_list)).performItemClick(0);
		idle();
		assertEquals(TV_P2P, ShadowWifiP2pPlatform.connectConfig.deviceAddress);
		assertEquals(WpsInfo.PBC, ShadowWifiP2pPlatform.connectConfig.wps.setup);
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(connecting.isShowing());
		assertNotNull(connecting.findViewById(R.id.text_dialog_p2p));

		// the group forms: the phone gets its address there, then the platform says so
		ip("addr", "add", "10.203.1.2/24", "brd", "+", "dev", "p2p-wlan0-0");
		// This comes after the ip command, so the address is already on the interface when the app
		// acts on the connection.
		connection(true);
		assertFalse(connecting.isShowing());
		// until polls until the scan screen finishes; host.next then returns the activity it
		// started.
		until(scan::isFinishing);
		assertTrue(host.next() instanceof PairingAcitivy);
		// The TV must receive the pairing showKey request within 5000 ms.
		assertTrue(tv.waitFor("pairing showKey", 5000));
	}

	@Test
	public void tagConnectsOnlyItsTvByItsWifiDirectAddress() throws Exception {
		// the P2P MAC is the Wi-Fi MAC with the locally administered bit flipped
		assertEquals("0a:00:27:12:34:56", getTargetWifiP2pMacAddress("08:00:27:12:34:56"));
		// Dashes are accepted and the result uses colons; 0x00 becomes 0x02.
		assertEquals("02:11:22:33:44:55", getTargetWifiP2pMacAddress("00-11-22-33-44-55"));
		// Five octets, or a non-hex digit as in the next line, give null.
		assertNull(getTargetWifiP2pMacAddress("00:11:22:33:44"));
		assertNull(getTargetWifiP2pMacAddress("00:11:22:33:44:5g"));

		host.launch();
		// The second MAC maps to the P2P address 0a:00:27:12:34:56, which the search picks later.
		NfcDeviceInfo.getInstance().setNfcDeviceInfo("08:00:27:12:34:55", "08:00:27:12:34:56", "04:a1:b2:c3:d4:e5:f6:07", "123456",
				NfcDeviceInfo.TAGGED);
		// the phone is in a group with another TV; the tag's TV is not around
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		// This device reported as CONNECTED means the phone is already in a group.
		thisDevice(CONNECTED);
		DeviceScanActivity scan = openScan();
		idleFor(7);
		peers(peer("[TV][LG]Living room", OTHER_P2P, CONNECTED));
		idleFor(15);
		assertEquals(scan.getString(R.string.scan_not_find_saved_tv), popupText());
		click(R.id.popup_dialog_button_2);
		// Closing the popup has the platform remove the existing group.
		assertTrue(ShadowWifiP2pPlatform.groupRemoved);

		// the group is gone; the next search finds the tag's TV next to the other one
		connection(false);
		thisDevice(AVAILABLE);
		idleFor(7);
		peers(peer("[TV][LG]Living room", OTHER_P2P, AVAILABLE), peer("[TV][LG]Tagged", "0a:00:27:12:34:56", AVAILABLE));
		// With a tag, only the peer whose address matches the tag's MAC is listed, and the connect
		// to it starts without a tap.
		assertEquals(Arrays.asList("[TV][LG]Tagged"), rows(scan));
		assertEquals("0a:00:27:12:34:56", ShadowWifiP2pPlatform.connectConfig.deviceAddress);
	}

	@Test
	public void connectFailureAndTimeoutShowTheirDialogs() throws Exception {
		host.launch();
		thisDevice(AVAILABLE);
		// P2P is disabled before the scan opens, so the sticky state reaches the screen's receiver
		// as disabled.
		p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		DeviceScanActivity scan = openScan();
		// no TV on the Wi-Fi, and P2P is off: the search asks to turn it on
		idleFor(7);
		// texts collects every text under the dialog's decor view, and the turn-on prompt must be
		// among them.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(scan.getString(R.string.scan_turn_on_p2p)));
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		peers(peer("[TV][LG]42LM7600", TV_P2P, AVAILABLE));
		ListView list = scan.findViewById(R.id.device_list);
		shadowOf(list).performItemClick(0);
		idle();

		// left INVITED, then FAILED: the connect-fail poller ends the attempt
		peers(peer("[TV][LG]42LM7600", TV_P2P, INVITED));
		peers(peer("[TV][LG]42LM7600", TV_P2P, FAILED));
		// until polls because the popup appears only once the fail poller has seen FAILED.
		until(() -> scan.getString(R.string.scan_p2p_failed).equals(popupTitle()));

		click(R.id.popup_dialog_button_1);
		peers(peer("[TV][LG]42LM7600", TV_P2P, AVAILABLE));
		shadowOf(list).performItemClick(0);
		// No connection broadcast arrives this time, and 40 s of looper time are enough for the
		// connect timer to show time_over.
		idleFor(40);
		assertEquals(scan.getString(R.string.scan_p2p_time_over), popupTitle());
	}

	private DeviceScanActivity openScan() {
		// host.start returns the activity it created, cast here to the scan screen.
		return (DeviceScanActivity) host.start(new Intent(host.application, DeviceScanActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** The phone is in no group: no address on its group interface, and the app knows none. */
	private static void leaveGroup() throws Exception {
		// -4 flushes only the IPv4 addresses of the group interface.
		ip("-4", "addr", "flush", "dev", "p2p-wlan0-0");
		UDPHelper.resetIpAddresses();
		// flagConnected is a private static, so it is reset by reflection with a null receiver.
		Field connected = WifiP2pDeviceSearch.class.getDeclaredField("flagConnected");
		connected.setAccessible(true);
		connected.setBoolean(null, false);
	}

	private static void ip(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("ip"));
		command.addAll(Arrays.asList(args));
		// inheritIO shows the command's output, and a non-zero exit fails the test at the command
		// that caused it.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private void p2pState(int state) {
		// Sticky, so a receiver the scan screen registers later still gets the last state.
		sticky(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
	}

	private void thisDevice(int status) {
		sticky(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, peer("Phone", "02:00:00:00:00:99", status)));
	}

	private void connection(boolean up) {
		// Arguments: detailed state, type TYPE_WIFI_P2P, subtype 0, available, and connected
		// matching up.
		NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, up);
		sticky(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
	}

	private void peers(WifiP2pDevice... devices) {
		// The list is stored on ShadowWifiP2pPlatform and sent in the extra, so both paths see the
		// same devices; unlike the other helpers, this broadcast is not sticky.
		ShadowWifiP2pPlatform.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(devices)));
		host.application.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, ShadowWifiP2pPlatform.peers));
		idle();
	}

	@SuppressWarnings("deprecation")
	private void sticky(Intent intent) {
		host.application.sendStickyBroadcast(intent);
		idle();
	}

	private static WifiP2pDevice peer(String name, String address, int status) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		device.status = status;
		return device;
	}

	private static List<String> rows(DeviceScanActivity scan) {
		IconTwoLineAdapter adapter = (IconTwoLineAdapter) ((ListView) scan.findViewById(R.id.device_list)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getTitle(i).toString());
		return titles;
	}

	static String popupTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, when the latest one is hidden or when it has no popup text
		// view, so callers compare with assertEquals without a null check.
		TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.popup_dialog_text);
		return text == null ? null : text.getText().toString();
	}

	/** Popups are kept in statics: none is left for the next test. */
	static void closePopups() {
		PopupUtil.closeTagOnDialog();
		PopupUtil.closeDialog();
		PopupUtil.closeProgressDialog();
	}

	static void click(int id) {
		// Acts on the latest dialog only, then idles so the click's handlers run.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * idle runs only what is due now; this moves the clock so delayed tasks such as timeouts fire.
	 */
	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
