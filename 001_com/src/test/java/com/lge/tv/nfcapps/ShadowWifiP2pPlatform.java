/*
 * Extends Robolectric's Wi-Fi Direct shadow so that discovery, peer requests, connect and group
 * removal write into static fields that a test can seed and read. Listener callbacks are posted to
 * the main looper, so they arrive only when the test idles it. Because the state is static, the
 * resetter clears it together with the parent shadow's state between tests.
 */
package com.lge.tv.nfcapps;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The phone's Wi-Fi Direct for the calls that Robolectric's shadow leaves out: discovery starts and
 * stops, and the peers are those a test puts in the air. What the app asked for is kept: the
 * discovery state, the last connect's config, and whether it left the group.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPlatform extends ShadowWifiP2pManager {
	/**
	 * Peers a test puts in the air. Each requestPeers answers with a copy of whatever this holds
	 * at the moment of the request.
	 */
	public static WifiP2pDeviceList peers = new WifiP2pDeviceList();
	public static boolean discovering;
	public static WifiP2pConfig connectConfig;
	public static boolean groupRemoved;

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		discovering = true;
		succeed(listener);
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		discovering = false;
		succeed(listener);
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		// The copy is taken now, so changes to peers before the looper runs do not alter this
		// answer.
		WifiP2pDeviceList current = new WifiP2pDeviceList(peers);
		new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(current));
	}

	@Override
	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		// Stores a copy, so later changes the app makes to its config object do not change what
		// the test reads.
		connectConfig = new WifiP2pConfig(config);
		super.connect(channel, config, listener);
	}

	@Override
	@Implementation
	protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		groupRemoved = true;
		super.removeGroup(channel, listener);
	}

	@Resetter
	public static void reset() {
		// The parent's static state is cleared first, then this class's own fields go back to
		// their starting values.
		ShadowWifiP2pManager.reset();
		peers = new WifiP2pDeviceList();
		discovering = false;
		connectConfig = null;
		groupRemoved = false;
	}

	private static void succeed(WifiP2pManager.ActionListener listener) {
		// A null listener is allowed; then nothing is posted.
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::onSuccess);
		}
	}
}
