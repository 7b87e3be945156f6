/*
 * Drives Wi-Fi Direct discovery and connection for a scan screen hosted by DeviceScanActivity. A
 * broadcast receiver turns P2P state, peer, connection and this-device intents into calls on this
 * object and callbacks into the activity. Peer lists arrive in onPeersAvailable, which refills the
 * shared BasePie.discoveredP2pDeviceLst and may connect to a target device. Connection progress is
 * tracked by boolean flags shared between the receiver, connect(), mHandler and a polling thread
 * that reports FAILED or CONNECTED status back through mHandler. The constructor sets up the
 * manager and channel, but broadcasts only arrive between registerReceiver and unregisterReceiver.
 */
package com.lge.tv.nfcapps.p2p;

import static com.lge.tv.nfcapps.Base.BasePie.discoveredP2pDeviceLst;

import Util.PopupUtil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.DeviceScans.DeviceScanActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Views.IconTwoLineAdapter;
import com.lge.tv.nfcapps.networks.UDPHelper;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages Wifi-Direct(P2P) devices and handles connection
 * 
 */
public class WifiP2pDeviceSearch implements PeerListListener, ConnectionInfoListener {
	private static final String TAG = "LG_TAG";

	private WifiP2pManager mWifiP2pManager;
	private Channel mChannel;
	private Context mContext = null;
	private Activity activity = null;
	private WifiP2pDevice mThisDevice;
	/**
	 * Static, so the connected state is shared by every instance of this class; connect() refuses
	 * new targets while it is true.
	 */
	private static boolean flagConnected = false;
	
	/**
	 * Guards discoverPeers against repeated calls; only stopPeerDiscovery clears it.
	 */
	private boolean flagDoingDiscovery = false;
	
	public String selectedWifiP2pDeviceAddress;
	
	private WifiP2pDevice[] devices = null;
	public boolean bWifiP2pDeviceRefreshing = false; 
	
	private boolean flagUpdateP2pDevice = false;
	
	private boolean flagP2pAutoSelect = false;
	
	/**
	 * Last P2P enabled state seen, so the ENABLED and DISABLED handling runs its one-time steps
	 * only on a real change.
	 */
	private boolean flagP2POn = false;
	
	/**
	 * True while a scan for a tagged target is pending; onPeersAvailable connects automatically
	 * only while it is set.
	 */
	private boolean flagDeviceScan = false;
	
	/**
	 * True when no connection attempt is pending; connect() starts an attempt only while it is
	 * true and clears it for the attempt.
	 */
	private boolean flagConnectEnd = true;
	
	/**
	 * Index into discoveredP2pDeviceLst of the device whose connection is watched; -1 means none,
	 * and every read checks it against the list size.
	 */
	private int sel_position = -1;
	
	private ConnectFailThread mConnectFailThread = null;
	/**
	 * Set when a ConnectFailThread is started and cleared only through
	 * setflagDoingConnectFailThread, so the receiver starts at most one poller until then.
	 */
	private boolean flagDoingConnectFailThread = false;
	
	/**
	 * True if current Wifi-Direct connection's state is connected, otherwise false
	 */
	private boolean _bConnected = false;
	
	private Timer autoSelectedDeviceConnectTimer = null;
	private AutoSelectedDeviceConnectTask autoSlectedDeviceFoundConnection = null;
	private WifiP2pDevice mAutoSelectedDevice = null;
	private boolean bAutoConnect = false;
	
	/**
	 * Wi-Fi address of the target device.
	 * Its Wi-Fi Direct MAC address is derived with {@link #getTargetWifiP2pMacAddress(String)}.
	 */
	private String _targetDeviceAddress = null;
	
	private NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();

	private WifiManager mWifiManager;
	
	/**
	 * Runs on the main thread, since registerReceiver passes no handler; the channel also uses the
	 * main looper, so peer callbacks cannot interleave with onReceive.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
			String action = intent.getAction();
			
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				Log.w("LG_TAG_Test", "WIFI_P2P_STATE_CHANGED_ACTION");
				Log.d(TAG, "WIFI_P2P_STATE_CHANGED_ACTION");

				// A missing state extra is treated as disabled.
				handleP2pStateChanged(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				
				Log.d(TAG, "WIFI_P2P_PEERS_CHANGED_ACTION");
			
				if (mWifiP2pManager != null) {
					// requestPeers answers later through onPeersAvailable, so the checks below
					// read the list built from the previous peer result.
					mWifiP2pManager.requestPeers(mChannel, WifiP2pDeviceSearch.this);
					Log.w("LG_TAG_Test","WIFI_P2P_PEERS_CHANGED_ACTION - sel_position("+Integer.toString(sel_position) + "),discoveredP2pDeviceLst("+ Integer.toString(discoveredP2pDeviceLst.size()) + "),flagConnectEnd("+flagConnectEnd);
				
					if(sel_position>=0 
							&& discoveredP2pDeviceLst.size() != 0
							&& flagConnectEnd==false
							&& sel_position < discoveredP2pDeviceLst.size())
					{
						WifiP2pDevice wifiP2pDevice = discoveredP2pDeviceLst.get(sel_position);
						Log.w("LG_TAG_Test","WIFI_P2P_PEERS_CHANGED_ACTION("+Integer.toString(wifiP2pDevice.status)+") - "+wifiP2pDevice.deviceAddress);
						
					   // INVITED means the invitation is out; from here the poller watches that
					   // entry until it turns FAILED or CONNECTED.
					   if(wifiP2pDevice.status == WifiP2pDevice.INVITED)
					   {
						Log.w("LG_TAG_Test","wifiP2pDevice.status==WifiP2pDevice.INVITED - "+wifiP2pDevice.deviceAddress);
						
					    if (flagDoingConnectFailThread == false) {
							
							flagDoingConnectFailThread = true;
							// Polls every 500 ms; onStart must run before start, because run loops
							// only while flagCheck is true and would otherwise return at once.
							mConnectFailThread = new ConnectFailThread(500, mHandler);
							mConnectFailThread.onStart();
		
							try {
								mConnectFailThread.start();
							} catch (Exception e) {
								Log.w("LG_TAG_Test","mConnectFailThread.start() - Exception1");
							}
					    }
						}
					}	
				}
            	return;
            }
			// handle network info broadcast (for get P2P connection status)
			else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
					.equals(action)) {
				Log.w("LG_TAG_Test", "WIFI_P2P_CONNECTION_CHANGED_ACTION");
				Log.d(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION");

				if (mWifiP2pManager != null) {
					NetworkInfo networkInfo = (NetworkInfo) intent
							.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

					if (networkInfo != null) {
						// _bConnected mirrors the latest network info and is what isConnected
						// reports.
						_bConnected = networkInfo.isConnected();

						if (mWifiP2pManager != null) {
							Log.d(TAG,
									"WIFI_P2P_PEERS_CHANGED_ACTION requestGroupInfo after connection");
							mWifiP2pManager.requestGroupInfo(mChannel,
									mGroupInfoListener);
						}

						// Connected-to-disconnected transition: clear the static flag and let the
						// activity refresh.
						if (_bConnected == false && flagConnected == true) {
							Log.w("LG_TAG_Test", "flagConnected => false");
							flagConnected = false;
							((DeviceScanActivity) activity)
									.p2pDeviceConnected();
						}

						// Only a pending attempt (flagConnectEnd false) is completed here; marking
						// it finished lets connect() run again.
						if (flagConnectEnd == false && _bConnected == true) {
							Log.d(TAG, "Connected");
							
							flagDeviceScan = false;
							flagConnectEnd = true;
							flagConnected = true;
							Log.w("LG_TAG_Test", "flagConnected = true");
							
							((DeviceScanActivity) activity).stopP2PConnectTimer(false);
							((DeviceScanActivity) activity).p2pDeviceConnected();
						}
						else {
							// Otherwise, with a poller running, the connect timer is stopped
							// without the failure flag.
							if(flagDoingConnectFailThread == true) {
								((DeviceScanActivity) activity).stopP2PConnectTimer(false);
							}
						}

					}
				}
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
					.equals(action)) {
				Log.d(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
				mThisDevice = (WifiP2pDevice) intent
						.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				Log.d(TAG, "Update device info: " + mThisDevice);

				if (mThisDevice != null) {
					switch (mThisDevice.status) {
					case WifiP2pDevice.AVAILABLE:
						break;
					case WifiP2pDevice.CONNECTED:
						break;
					}
				}
			}
		}
	};
	
	private IntentFilter mIntentFilter = new IntentFilter();

	/**
	 * what 1 means success and 0 failure, as sent by ConnectFailThread; the Handler is bound to
	 * the looper of the thread that builds this object, so the activity calls run there rather
	 * than on the polling thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.w("LG_TAG_Test","handleMessage - Successful");
			} else if (msg.what == 0) {
				Log.w("LG_TAG_Test","handleMessage - Failed");

				// Ending the attempt lets connect() start a new one; true tells the activity the
				// timer stopped because of a failure.
				flagConnectEnd = true;
				((DeviceScanActivity) activity).stopP2PConnectTimer(true);
			}
			super.handleMessage(msg);
		}
	};
	
	private WifiP2pManager.GroupInfoListener mGroupInfoListener;
	
	/**
	 * Only context and parentActivity are kept; parentActivity must be a DeviceScanActivity, since
	 * every callback casts to it.
	 */
	public WifiP2pDeviceSearch(Context context, String tag_id,
			String target_id, Activity parentActivity,
			IconTwoLineAdapter _deviceAdapter, ListView _list) {
		mContext = context;
		activity = parentActivity;
		flagDeviceScan = false;
		startWifiP2pService();
	}

	/**
	 * Reacts to P2P being switched on or off, comparing against flagP2POn so each change is
	 * handled once.
	 */
	private void handleP2pStateChanged(int state) {
		Log.d(TAG, getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
		switch (state) {
		case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
			
			Log.w("LG_TAG_Test","WIFI_P2P_STATE_DISABLED - "+flagP2POn);
			
			// With a poller active the connect timer does the cleanup; otherwise the progress
			// dialog is closed and a pending scan for a tagged device is cancelled.
			if(flagDoingConnectFailThread == true) {
				((DeviceScanActivity) activity).stopP2PConnectTimer(false);
			}
			else {
				Log.d("LG_TAG_Test","WIFI_P2P_STATE_DISABLED - PopupUtil.closeProgressDialog()");
				PopupUtil.closeProgressDialog();
				if( flagDeviceScan==true && nfcDeviceInfo.isTagged()==NfcDeviceInfo.TAGGED ) {
					((DeviceScanActivity) activity).p2pOnCancel();
				}
			}
			
			// If a connection existed it is reported gone; otherwise, if P2P had been on, the
			// pending scan is dropped.
			if (flagConnected == true) {
				Log.w("LG_TAG_Test", "WIFI_P2P_STATE_DISABLED - flagConnected => false");
				flagConnected = false;
				((DeviceScanActivity) activity).p2pDeviceConnected();
			} else if(flagP2POn == true) {
				Log.w("LG_TAG_Test","WIFI_P2P_STATE_DISABLED - flagP2POn");
				
				// P2P was turned off manually, so stop scanning
				flagDeviceScan = false;
				((DeviceScanActivity) activity).setflagP2PSearch(false);
				((DeviceScanActivity) activity).p2pDeviceConnected();
			} 
			
			// Reset so the next ENABLED is treated as a fresh start; the poller is stopped and the
			// stale peer list dropped below.
			flagP2POn = false;
			
			if(mConnectFailThread != null) {
				mConnectFailThread.onStop();
			}
			Log.d(TAG, " WifiP2pSettings handleP2pStateChanged "+ "WIFI_P2P_STATE_DISABLED");
			
    		if(discoveredP2pDeviceLst != null) {
    			discoveredP2pDeviceLst.clear();
    		}
			break;
		case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
			Log.d(TAG, " WifiP2pSettings handleP2pStateChanged "+ "WIFI_P2P_STATE_ENABLED");
			flagUpdateP2pDevice = true;
			// First ENABLED after being off: resume a pending scan by re-arming the target and the
			// scan timer.
			if(flagP2POn == false) {
				Log.d("LG_TAG_Test","WIFI_P2P_STATE_ENABLED - PopupUtil.closeProgressDialog()");
				PopupUtil.closeProgressDialog();
				flagP2POn = true;
				if( flagDeviceScan==true ) {
					((DeviceScanActivity) activity).setTartgetDevice();
		 
					((DeviceScanActivity) activity).startP2PScanTimer();
					
					((DeviceScanActivity) activity).cleanNotFindMsg();
				}
				// initialize.
				sel_position = -1;
			}
			// Discovery starts only when no P2P IP exists yet and a new tag was read.
			if (UDPHelper.getWifiP2pIpAddress() == null && nfcDeviceInfo.isTagged()==NfcDeviceInfo.NEW_TAG ) {
				discoverPeers();
			}
			break;
		default:
			Log.e(TAG, "Unhandled wifi state " + state);
			break;
		}
	}
	
	/**
	 * Rebuilds the list of discovered devices and, if the target device is found and available, tries to connect to it.
	 * 
	 * @param peers newly found peers
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		
		Log.d(TAG, getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
		
		// The shared list is rebuilt from scratch on each result, so an existing sel_position may
		// afterwards point to a different device.
		discoveredP2pDeviceLst.clear();
		
		// Any pending auto-connect task is cancelled; the catch only logs.
		if (autoSelectedDeviceConnectTimer != null) {
			try {
				Log.d(TAG, "Timer Cancel");
				autoSelectedDeviceConnectTimer.cancel();
			} catch (IllegalStateException e) {
				Log.d(TAG, "MSG:" + e.toString());
			}
		}
		
		// Counts devices added to the list, not loop iterations.
		int pos = 0;
		
		for (WifiP2pDevice device : peers.getDeviceList()) {
			Log.d(TAG, "found device address =" + device.deviceAddress+ "/ device name =" + device.deviceName);
			Log.d("LG_TAG_Test","found device address =" + device.deviceAddress + " / target =" + _targetDeviceAddress +" / flagDeviceScan:"+flagDeviceScan);

			// A connected peer sets the static flag, which makes connect() refuse other targets.
			if(device.status == WifiP2pDevice.CONNECTED) {
    			flagConnected = true;
            }
			
			// Without a tagged address list LG TVs and projectors, otherwise only the tagged device
			if(device.status != WifiP2pDevice.CONNECTED && nfcDeviceInfo.getWifiAddress() == null && (device.deviceName.contains("[TV][LG]") || device.deviceName.contains("[PJTR][LG]"))) {
				discoveredP2pDeviceLst.add(device);
				pos++;
			} else if(nfcDeviceInfo.getWifiAddress() != null &&
			      device.deviceAddress.equalsIgnoreCase(getTargetWifiP2pMacAddress(nfcDeviceInfo.getWifiAddress()))) { 
				discoveredP2pDeviceLst.add(device);
				pos++;
			}
			
			// Devices other than the target only feed the list; the target is matched by the P2P
			// form of its Wi-Fi MAC.
			if (_targetDeviceAddress == null
					|| !device.deviceAddress.equalsIgnoreCase(getTargetWifiP2pMacAddress(_targetDeviceAddress))) {
				continue;
			}
			Log.d(TAG,"Target device's found, Status = "+ getDeviceStatus(device.deviceName,device.status));
			
			// Auto-connect needs the target AVAILABLE or FAILED and this device AVAILABLE;
			// mThisDevice comes from the THIS_DEVICE_CHANGED broadcast.
			if ((device.status == WifiP2pDevice.AVAILABLE|| device.status == WifiP2pDevice.FAILED)
					&& mThisDevice.status == WifiP2pDevice.AVAILABLE) {
				Log.d(TAG,"This Device Info\nname : "+ mThisDevice.deviceName+ " status : "+ getDeviceStatus(mThisDevice.deviceName,mThisDevice.status));
				Log.d(TAG,"Target Device Info\nname : "+ device.deviceName+ " status : "+ getDeviceStatus(device.deviceName,device.status));
				
				if( flagDeviceScan==true ) {
					Log.d(TAG, "Connect Target Device - name : "+ device.deviceName+ " status : "+ getDeviceStatus(device.deviceName,device.status));
					connect(device);

					flagP2pAutoSelect = true;
					flagDeviceScan = false;
					// Position 0 makes the receiver and the poller watch the first list entry.
					sel_position = 0;
				}
				
				// Clearing the target keeps later peer results from connecting again.
				_targetDeviceAddress = null;
			} else {
				Log.d(TAG,"Status of This Device( or Target Device) is not available");
				Log.d(TAG,"This Device Info\nname : "+ mThisDevice.deviceName+ " status : "+ getDeviceStatus(mThisDevice.deviceName,mThisDevice.status));
				Log.d(TAG,"Target Device Info\nname : "+ device.deviceName+ " status : "+ getDeviceStatus(device.deviceName,device.status));
			}
			// The loop stops at the target, so peers after it in this result are neither listed
			// nor counted.
			break;
		}
		
		// p2pDeviceFound fires only when at least one device was listed.
		if(pos > 0) {
			((DeviceScanActivity) activity).p2pDeviceFound();
		}
		
	}

	/**
	 * prerequisite : deviceAddress cannot be null
	 * 
	 * @param deviceAddress Wi-Fi MAC address of the target device
	 * @return Wi-Fi Direct device address, i.e. the given address with bit 0x02 of the first octet toggled, or null if the address is invalid
	 */
	public static String getTargetWifiP2pMacAddress(String deviceAddress) {
		String regDevMac = "";
		String regInfMac = "";
		int value = 0;
		// A null deviceAddress throws NullPointerException here.
		char[] buff = deviceAddress.toCharArray();

		// Only the 17-character "xx:xx:xx:xx:xx:xx" length passes; the separator characters are
		// never checked, only the hex digit pairs.
		if (buff.length != 17) {
			Log.d(TAG, "Target Address is too short or too long");
			return null;
		}

		// i steps 0, 3, ..., 15, so i/3 is the octet index 0 to 5 and buff[i], buff[i + 1] are its
		// two digits.
		for (int i = 0; i < buff.length; i = i + 3) {
			try {
				// For example "a4" gives 10*16 + 4 = 164; a non-hex digit returns null.
				value = Integer.parseInt(String.valueOf(buff[i]), 16) * 16+ Integer.parseInt(String.valueOf(buff[i + 1]), 16);
			} catch (NumberFormatException e) {
				Log.d(TAG, "Invalid data - " + e.toString());
				return null;
			}
			// toHexString drops leading zeros, so octets below 16 get a "0" first; the first octet
			// is checked after toggling.
			if (i == 0) {
				if (((value ^ 2) & 240) == 0) {
					regDevMac = regDevMac + "0";
				}
			} else if ((value & 240) == 0) {
				regDevMac = regDevMac + "0";
			}
			if (i == 0) {
				// Example: "00:11:22:33:44:55" gives 0x00 ^ 2 = 2, padded to "02", so the result
				// is "02:11:22:33:44:55"; digits come out lower case, so callers compare with
				// equalsIgnoreCase.
				regDevMac = regDevMac + Integer.toHexString(value ^ 2);
				regInfMac = regInfMac + Integer.toHexString(value ^ 2);
			} else if (i / 3 == 4) {
				regDevMac = regDevMac + Integer.toHexString(value);
				regInfMac = regInfMac + Integer.toHexString(value ^ 128);
			} else {
				regDevMac = regDevMac + Integer.toHexString(value);
				regInfMac = regInfMac + Integer.toHexString(value);
			}
			// A colon follows every octet except the last.
			if (i / 3 != 5) {
				regDevMac = regDevMac + ":";
				regInfMac = regInfMac + ":";
			}
		}
		Log.d(TAG, "Target P2p Dev Mac-" + regDevMac);
		return regDevMac;
	}

	/**
	 * instantiates WifiP2pManager and WifiP2pManager.Channel
	 */
	public void startWifiP2pService() {
		// Channel callbacks are delivered on the main looper.
		mWifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
		mChannel = mWifiP2pManager.initialize(mContext, mContext.getMainLooper(), null);

		Log.d(TAG, getClass().getName() + "  " + "register receiver");
		autoSelectedDeviceConnectTimer = null;
		autoSlectedDeviceFoundConnection = null;
	}

	/**
	 * Calls the hidden enableP2p by reflection; where the method does not exist it falls back to
	 * turning Wi-Fi on, and other failures are only logged.
	 */
	public void enableP2p() {
		// mWifiManager is assigned only here and disableP2p's fallback uses it, so enableP2p must
		// run before disableP2p.
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		try {
			WifiP2pManager.class.getMethod("enableP2p", Channel.class).invoke(mWifiP2pManager, mChannel);
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "enableP2p Error!!! : " + e.toString());
			if(!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			}
		} catch (Exception e) {
			Log.d(TAG, "enableP2p ERROR !!! " + e.toString());
		}
	}
	
	public void registerReceiver() {
		// Indicates a change in the Wi-Fi P2P status.
		// Indicates a change in the list of available peers.
		// Indicates the state of Wi-Fi P2P connectivity has changed.
		// Indicates this device's details have changed.
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// From here mReceiver gets the four P2P broadcasts; pair with unregisterReceiver.
		mContext.registerReceiver(mReceiver, mIntentFilter);

	}

	public void unregisterReceiver() {
		mContext.unregisterReceiver(mReceiver);
		// Stopping discovery clears flagDoingDiscovery, so a later discoverPeers is not skipped.
		if(flagDoingDiscovery) {
			stopPeerDiscovery();
		}
	}

	/**
	 * Returns a readable status text for a Wi-Fi Direct device.
	 * 
	 * @param device_name WifiP2pDevice's deviceName
	 * @param deviceStatus currnt status of the device
	 * @return localized status text, or "Unknown"
	 */
	public String getDeviceStatus(String device_name, int deviceStatus) {
		// device_name appears only in the log line.
		String status = new String();
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			status = mContext.getString(R.string.btn_available);
			break;
		case WifiP2pDevice.INVITED:
			status = mContext.getString(R.string.btn_invited);
			break;
		case WifiP2pDevice.CONNECTED:
			status = mContext.getString(R.string.btn_connected);
			break;
		case WifiP2pDevice.FAILED:
			status = mContext.getString(R.string.btn_failed);
			break;
		case WifiP2pDevice.UNAVAILABLE:
			status = mContext.getString(R.string.btn_unabailable);
			break;
		default:
			status = "Unknown";
		}
		Log.d(TAG,(new Throwable()).getStackTrace()[0].getMethodName()+ "device name : " + device_name + ", deive status :"+ status);
		return status;
	}

	/**
	 * A CONNECTED device offers a disconnect popup, an existing connection shows a retry toast,
	 * and only with no attempt pending does a push-button connect start; while an attempt is
	 * pending the call does nothing.
	 */
	public void connect(WifiP2pDevice device) {

		Log.d(TAG, getClass().getName() + "  "
				+ (new Throwable()).getStackTrace()[0].getMethodName());
		Log.d(TAG, "connecting to " + device.deviceAddress + " (target : "
				+ _targetDeviceAddress + ")");
		Log.d("LG_TAG_Test", "connecting to " + device.deviceAddress
				+ " (target : " + _targetDeviceAddress + ")");

		if(device.status == WifiP2pDevice.CONNECTED) {
			((DeviceScanActivity) activity).disconnectPopUp("", null, null);
	    } else if(flagConnected == true) {
    		Toast.makeText(mContext, R.string.scan_p2P_try_again, Toast.LENGTH_LONG).show();
	    } else if(flagConnectEnd == true) {
	    	flagConnectEnd = false;
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = device.deviceAddress;
			config.wps.setup = WpsInfo.PBC;
	
			flagUpdateP2pDevice = true;
	
			((DeviceScanActivity) activity).stopP2PScanTimer();
			((DeviceScanActivity) activity).startP2PConnectTimer();
	
			mWifiP2pManager.connect(mChannel, config, new ActionListener() {
				@Override
				public void onSuccess() {
					Log.d(TAG, "connect - onSuccess");
				}
				@Override
				public void onFailure(int reason) {
					Log.d(TAG, "connect - onFailure Reason :" + reason);
				}
			});
	    }
	}

	public void disconnect() {
		// The static flag is cleared at once, before the group removal is confirmed.
		flagConnected = false;
		mWifiP2pManager.removeGroup(mChannel, new ActionListener() {
			@Override
			public void onFailure(int reasonCode) {
				Log.d(TAG, "Disconnect failed. Reason :" + reasonCode);
			}

			@Override
			public void onSuccess() {
			}
		});
	}

	public void discoverPeers() {
		
		Log.d(TAG, getClass().getName() + "  "
				+ (new Throwable()).getStackTrace()[0].getMethodName());

		if(flagDoingDiscovery) {
			return;
		}
		
		// Set even if discovery then fails, so later calls are ignored until stopPeerDiscovery.
		flagDoingDiscovery = true;
		
		flagUpdateP2pDevice = true;
		
		mWifiP2pManager.discoverPeers(mChannel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "find Peers .. try to connect");
			}

			@Override
			public void onFailure(int reasonCode) {
				Log.d(TAG, "discoverPeers Fail : " + reasonCode);
			}
		});

		Log.d(TAG, "end of discoverPeers");
	}
	
	public void stopPeerDiscovery() {
		Log.d(TAG, getClass().getName() + "  "
				+ (new Throwable()).getStackTrace()[0].getMethodName());
			
		try {
			mWifiP2pManager.stopPeerDiscovery(mChannel, new ActionListener() {
				@Override
				public void onFailure(int reasonCode) {
					Log.d(TAG, "stopPeerDiscovery Fail");
				}

				@Override
				public void onSuccess() {
					Log.d(TAG, "stopPeerDiscovery Success");
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "stopPeerDiscovery ERROR !!! " + e.toString());
		} catch (NoSuchMethodError e) {
			Log.d(TAG, "stopPeerDiscovery NoSuchMethodError!!! : " + e.toString());
		}
		
		flagDoingDiscovery = false;
	}

	public boolean isConnected() {
		return _bConnected;
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// Logs the group owner address and role only.
		Log.d(TAG, getClass().getName() + "  "
				+ (new Throwable()).getStackTrace()[0].getMethodName());
		Log.d(TAG,"info.groupOwnerAddress.getHostAddress() : "+ info.groupOwnerAddress.getHostAddress());
		Log.d(TAG, "info.isGroupOwner : " + info.isGroupOwner);
		Log.d(TAG, "info.groupFormed : " + info.groupFormed);
	}

	public void setTartgetDevice(String target_id) {
		// Arms an automatic connect: onPeersAvailable connects once it sees this address, and
		// flagConnectEnd is reset so connect() accepts the attempt.
		_targetDeviceAddress = target_id;
		flagDeviceScan = true;
		flagP2pAutoSelect = false;
		
		flagConnectEnd = true;
	}
	
	public boolean getflagP2pAutoSelect() {
		return flagP2pAutoSelect;
	}
	
	public boolean getflagP2POn() {
		return flagP2POn;
	}
	
	public void setflagDeviceScan(boolean value) {
		flagDeviceScan = value;
	}
	
	public void setSel_Position(int value) {
		sel_position = value;
	}
	
	public void setflagDoingConnectFailThread(boolean value) {
		// Also ends any pending attempt and stops the poller, whose loop exits after its current
		// sleep.
		flagDoingConnectFailThread = value;
		flagConnectEnd = true;
		if(mConnectFailThread != null) {
			mConnectFailThread.onStop();
		}
	}
	
	public void disableP2p() {
		try {
			// Reflective counterpart of enableP2p; where the method is missing, Wi-Fi is turned
			// off instead.
			WifiP2pManager.class.getMethod("disableP2p", Channel.class).invoke(mWifiP2pManager, mChannel);
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "Error!!! : " + e.toString());
			if(mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(false);
			}
		} catch (Exception e) {
			Log.d(TAG, "ERROR !!! " + e.toString());
		}
	}
	
	public boolean getflagConnected() {
		return flagConnected;
	}

	class AutoSelectedDeviceConnectTask extends TimerTask {
		@Override
		public void run() {
			// Connects to mAutoSelectedDevice, which must be set before the task runs;
			// bAutoConnect records that the attempt came from the timer.
			Log.d(TAG, "Auto Connecting.... tartget address is "+ mAutoSelectedDevice.deviceName);
			bAutoConnect = true;
			connect(mAutoSelectedDevice);
		}
	}
	
	// Polls the selected device's status until the connection fails or succeeds
	class ConnectFailThread extends Thread {
		/**
		 * Sleep between polls, in milliseconds.
		 */
		private int mDue = 0;
		/**
		 * Shadows the outer mHandler; the receiver passes the outer one in.
		 */
		private Handler mHandler = null;
		private boolean flagCheck = false;

		public ConnectFailThread(int due, Handler aHandler) {
			this.mDue = due;
			this.mHandler = aHandler;
		}

		public void run() {
			// An interrupt is logged and the loop goes on, so only flagCheck ends it.
			while (flagCheck) {
				try {
					Log.w("LG_TAG_Test", getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
					Thread.sleep(mDue);
					
    				// Reads the shared list at sel_position each round; an out-of-range index
    				// skips the check for that round.
    				if(sel_position>=0 
    						&& sel_position < discoveredP2pDeviceLst.size())
    				{
						WifiP2pDevice wifiP2pDevice = discoveredP2pDeviceLst.get(sel_position);
						Log.w("LG_TAG_Test","ConnectFailThread("+Integer.toString(wifiP2pDevice.status)+") - "+wifiP2pDevice.deviceAddress);
					
						if(wifiP2pDevice.status == WifiP2pDevice.FAILED) 
						{
							Log.w("LG_TAG_Test",getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName() +" - Failed");
							
							flagCheck = false;
							// 0 tells mHandler the attempt failed, which ends it and stops the
							// connect timer.
							mHandler.sendEmptyMessage( 0 );
						}
						else if(wifiP2pDevice.status == WifiP2pDevice.CONNECTED) 
						{
							Log.w("LG_TAG_Test",getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName() +" - "+"CONNECTED");
							if(BasePie._enableTestLog)
							{
    							Log.d("TagOn_Test", "Manual:P2P Connect - Status End");
							}
							
							flagCheck = false;
							// 1 is only logged by mHandler; the connected state itself comes from
							// CONNECTION_CHANGED.
							mHandler.sendEmptyMessage( 1 );
						}
    				}
				} catch (InterruptedException e) {
					Log.e("LG_TAG_Test", "ConnectFailThread InterruptedException");
				}
			}
		}
		
		public void onStart() {
			this.flagCheck = true;
		}
	 
		public void onStop() {
			Log.w("LG_TAG_Test",getClass().getName()+"  "+(new Throwable()).getStackTrace()[0].getMethodName());
			// The loop notices this after its current sleep, up to mDue ms later.
			this.flagCheck = false;
		}
	}
	
}
