package com.lge.tv.nfcapps;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The phone's Wi-Fi Direct for the calls that Robolectric's shadow leaves out: discovery starts and
 * stops, and the peers are those a test puts in the air.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPlatform extends ShadowWifiP2pManager {
	public static WifiP2pDeviceList peers = new WifiP2pDeviceList();

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		WifiP2pDeviceList current = new WifiP2pDeviceList(peers);
		new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(current));
	}

	private static void succeed(WifiP2pManager.ActionListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::onSuccess);
		}
	}
}
