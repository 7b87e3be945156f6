/*
 * Shows a dialog that turns on Wi-Fi Display on this phone and asks the connected TV to start a
 * Miracast session. onCreate broadcasts WFD_ENABLE, and mReceiver then feeds WFD_STATE_CHANGED
 * states to handleWFDStateChanged. On LINK_CONNECTED, either UPnP discovery runs first or initWFD
 * runs directly. initWFD builds an RTSP URI that cmdInitWfd posts on a worker thread, handing the
 * reply back to the UI thread. A 200 reply arms a 30-second timeout, and WFD_PAIRED shows the
 * connected text and finishes everything two seconds later. Any failure shows a popup whose OK
 * broadcasts WFD_DISABLE and exits.
 */
package com.lge.tv.nfcapps.nfc;

import Networks.HttpRequestBuilder;
import Networks.HttpUpnpRequestBuilder;

import Util.PopupUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BaseNumber;
import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Upnp.DeviceDiscovery;
import com.lge.tv.nfcapps.Upnp.UpnpDevice;
import com.lge.tv.nfcapps.Utils.ContentMaker;
import com.lge.tv.nfcapps.Utils.URLMaker;
import com.lge.tv.nfcapps.networks.UDPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WfdOnDialogActivity extends TopActivity {

	/**
	 * This service type is used both to filter discovery and to look up the control URL in
	 * wfdDevice.service.
	 */
	private String WFD_SVC_TYPE = "urn:lge-com:service:X_LG_WFDisplay:1";
	private String INIT_WFD = "X_InitWFD";
	
 // Broadcast receiver register	
	private final IntentFilter mIntentFilter = new IntentFilter();

	protected DeviceDiscovery	 _scanner = null;
	
	/**
	 * Both UUIDs are read from the NfcDeviceInfo singleton once, when the activity object is
	 * constructed.
	 */
	private String wfdUuid = NfcDeviceInfo.getInstance().getWfdUuid();
	private String upnpUuid = NfcDeviceInfo.getInstance().getUpnpUuid();
	private UpnpDevice wfdDevice = UpnpDevice.getInstance();	
	
	/**
	 * Chooses between broadcasting enable in onCreate and starting discovery in onResume; it also
	 * gates initWFD in onWdfDeviceFound.
	 */
	private boolean enableWFD = true;
	/**
	 * Selects the UPnP X_InitWFD action path instead of the UDAP initWfd command path, both in
	 * cmdInitWfd and on LINK_CONNECTED.
	 */
	private boolean upnpEnable = false;
	/**
	 * Set on the first cmdInitWfd call and never reset, so InitWFD is sent at most once per
	 * activity instance.
	 */
	private boolean _bInitWfdStarted = false;

	private Handler	mHandler = null;
	
	/**
	 * Once true, back presses no longer show the cancel confirmation.
	 */
	private boolean _connectedCompleted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_on_dialog);
		_connectedCompleted = false;
		if(enableWFD){
			enableWFD();
		}
	}
	
	@Override
	public void onResume(){
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
		super.onResume();
		mIntentFilter.addAction("com.lge.systemservice.core.wfdmanager.WFD_ENABLE");
		mIntentFilter.addAction("com.lge.systemservice.core.wfdmanager.WFD_DISABLE");
		mIntentFilter.addAction("com.lge.systemservice.core.wfdmanager.WFD_STATE_CHANGED");
		// Registered here and unregistered in onPause, so WFD state changes are handled only while
		// the activity is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
		if (!enableWFD) {
			startDeviceDiscovery();
		}
	}
	
	@Override
	public void onPause(){
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());

		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		PopupUtil.closeTagOnDialog();
		// mHandler exists only after a 200 reply to InitWFD, hence the null check before removing
		// the timeout.
		if(mHandler != null)
			mHandler.removeCallbacks(miracastServicStartTimeout);
		
		// close scanner
		stopDeviceScanner();
	}
	
	public void enableWFD(){
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
		Intent it = new Intent("com.lge.systemservice.core.wfdmanager.WFD_ENABLE");
		// The UDN takes the form "uuid:<wfdUuid>-<interface>", where the interface is the one
		// UDPHelper reports for the connected TV's host address.
		String connected_device_udn = "uuid:" + wfdUuid + "-" 
				+ UDPHelper.getConnectedInterface(BasePie.connectedDeviceUnit.hostAddr);
		Log.d("LG_TAG", "connected device udn: "+connected_device_udn); 
		
		it.putExtra("ignore_direct_connection", true);
		// connected_udn : identifier of the connected device and its name, separated by ";~:"
		it.putExtra("connected_udn", connected_device_udn +";~:" + BasePie.connectedDeviceUnit.name); 
		sendBroadcast(it);
	}
	
	
	public boolean initWFD(){
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
		// stop scanner ...
		stopDeviceScanner();
		// A false return makes the callers show the cannot-start popup.
		if(BasePie.connectedDeviceUnit.ActiveInterface == null)
			return false;
		String ip_address=null;
		if(BasePie.connectedDeviceUnit.ActiveInterface == "p2p0")
			ip_address = UDPHelper.getWifiP2pIpAddress();
		else
			ip_address = UDPHelper.getWifiIpAddress();
		if(ip_address == null)
			return false;
		int port = 8554;
		cmdInitWfd("rtsp://" + ip_address + ":" + port, android.os.Build.MODEL);
		return true;
	}
	
	public boolean cmdInitWfd(String sessionUri, String deviceName) {
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		// Later calls, such as a second LINK_CONNECTED or device-found event, return true without
		// sending anything.
		if(_bInitWfdStarted){
			Log.d("LG_TAG", "commnadIniWfd Already sent !!");
			return true;
		}
		_bInitWfdStarted = true;
		params.add(new Pair("sessionUri", sessionUri));
		params.add(new Pair("deviceName", deviceName));
		// keepP2pConnection is "true" only when the active interface is "p2p0".
		params.add(new Pair("keepP2pConnection", (BasePie.connectedDeviceUnit.ActiveInterface == "p2p0" ? "true":"false")));
		
		// The same URI and name are carried twice: as params for the UDAP body and as this map for
		// the UPnP action body.
		final Map<String, String> argument = new HashMap<String,String>();
		argument.put("RTSP_IP_PORT", sessionUri);
		argument.put("DEVICE_FRIENDLY_NAME", deviceName);
		// The HTTP post runs off the UI thread, and the result returns through runOnUiThread
		// because the post-processing creates a Handler and shows dialogs.
		new Thread(new Runnable() {
		    public void run() {
			    Pair<Integer, String> response;
		    	if(upnpEnable){
		    		// This path needs wfdDevice.service to hold an entry for WFD_SVC_TYPE, which
		    		// discovery is expected to provide.
		    		response = new HttpUpnpRequestBuilder().requestPost(
		    				URLMaker.getCompleteUrl(wfdDevice,wfdDevice.service.get(WFD_SVC_TYPE).controlURL),
		    				ContentMaker.getContentForUpnpAction(wfdDevice, WFD_SVC_TYPE, INIT_WFD, argument),
		    				"Keep-Alive");
		    	}else{
		    		response = new HttpRequestBuilder().requestPost(
		    				URLMaker.getFullUrlForUdapCommand(), 
		    				ContentMaker.getContentForUdapApi("command", "initWfd", params), 
		    				"Keep-Alive");
		    	}
				if(response != null)
					Log.d("LG_TAG", "statusCode:"+response.first+", Desc:"+response.second);
				else
					Log.d("LG_TAG", "statusCode: Null!");
				final Pair<Integer, String> pair = response;
				runOnUiThread(new Runnable() {
				    public void run() {				    	
					    initWFDPostProcess(pair);
				    }
				});
		    }
		  }).start();
		
		return true;
	}
	
	private void initWFDPostProcess(Pair<Integer, String> response){
		Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());

		// a failed request yields no response
		if(response != null && response.first == 200){
			// After a 200 reply, WFD_PAIRED must arrive within 30*1000 ms, or
			// miracastServicStartTimeout shows the failure popup.
			mHandler = new Handler();
			mHandler.postDelayed(miracastServicStartTimeout, 30*1000);
		}else{
			createCannotStartServicePopup();
		}
		Log.d("LG_TAG", "response status code = "+(response != null ? response.first : null));
	}
	
	private void handleWFDStateChanged(int wfdState){
		// Only LINK_CONNECTED and WFD_PAIRED act; the other listed states only log, and unlisted
		// values fall through silently.
		switch(wfdState){
		case BaseNumber.WFD_STATE_DISABLED:
			Log.d("LG_TAG", "WFD's Disabled");
			break;
		case BaseNumber.WFD_STATE_ENABLING:
		case BaseNumber.WFD_STATE_NOT_CONNECTED:
		case BaseNumber.WFD_STATE_CONNECTING:
			Log.d("LG_TAG", "WFD's Enabling... Do Nothing");
			break;
		case BaseNumber.WFD_STATE_LINK_CONNECTED:
			Log.d("LG_TAG", "WFD_STATE_LINK_CONNECTED received");
			if(upnpEnable){
				startDeviceDiscovery();
			}else{
				if(!initWFD())
					createCannotStartServicePopup();
			}
			break;
		case BaseNumber.WFD_STATE_WFD_PAIRED:
			miracast_start();		
			break;
		}
	}
	
	private void miracast_start(){
		// Closes any failure or confirmation popup still open before switching the layout to its
		// connected state.
		PopupUtil.closeTagOnDialog();
		ProgressBar prBar = (ProgressBar)findViewById(R.id.progressBar_wfd_on_dialog);
		prBar.setVisibility(View.GONE);
		TextView textSub2 = (TextView) findViewById(R.id.textView1_wfd_on_dialog);
		textSub2.setText(R.string.miracast_on);
		textSub2.setVisibility(View.VISIBLE);
		TextView textSub = (TextView) findViewById(R.id.textView2_wfd_on_dialog);
		textSub.setText(R.string.miracast_connected);

		// Set before the delayed finish so a back press during the two-second wait does nothing.
		_connectedCompleted = true;
		// kill activity after 2sec.
		Runnable r = new Runnable() {
			  public void run() {
				  finishAll();
			  }
		  };
		// The Handler is created on the UI thread, so finishAll runs there after 2000 ms.
		Handler h =new Handler();				
		int time = 2*1000;
		h.postDelayed(r, time);			
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
			// A missing extra becomes WFD_STATE_UNKNOWN, which matches no case in
			// handleWFDStateChanged.
			int wfdState = intent.getIntExtra("wfd_state", BaseNumber.WFD_STATE_UNKNOWN);
			Log.d("LG_TAG", "action:"+action+", wfdState:"+wfdState);
			if ("com.lge.systemservice.core.wfdmanager.WFD_STATE_CHANGED".equals(action)) {
				Log.d("LG_TAG", "WFD State is chaned - " + wfdState);
				handleWFDStateChanged(wfdState);
			} else if ("com.lge.systemservice.core.wfdmanager.WFD_ENABLE".equals(action)) {
				Log.d("LG_TAG", "WFD Enable br received !!!!");
			}
		}
	};
		
	private Runnable miracastServicStartTimeout = new Runnable() {
		  public void run() {
				Log.d("LG_TAG", getClass().getName()+"  "+new Throwable().getStackTrace()[0].getMethodName());
			  createCannotStartServicePopup();
		  }
	};
	
	/**
	 * Shared by OK on the failure popup and Yes on the back-press confirmation: both turn WFD off
	 * and close all activities.
	 */
	View.OnClickListener onOkClickListener = new View.OnClickListener() {
		public void onClick(View v){
			// close dialog
			PopupUtil.closeTagOnDialog();
			Log.d("LG_TAG", "BroadCast WFD Disable");
			Intent it = new Intent("com.lge.systemservice.core.wfdmanager.WFD_DISABLE");
			sendBroadcast(it);	
			_connectedCompleted = false;
			finishAll();
		}
	};
	
	/**
	 * Dismissing the failure popup has the same effect as pressing OK, except that
	 * _connectedCompleted is left unchanged.
	 */
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			// close dialog
			PopupUtil.closeTagOnDialog();
			Log.d("LG_TAG", "BroadCast WFD Disable");
			Intent it = new Intent("com.lge.systemservice.core.wfdmanager.WFD_DISABLE");
			sendBroadcast(it);	
			finishAll();
		}
	};
	
	private void createCannotStartServicePopup() {
		// If showing the popup throws, the exception is only logged, so the user sees no failure
		// dialog.
		try {
			PopupUtil.showTagOnDialogWithCancelListener(this, this,
				getString(R.string.wfd_connection_failed),
				null,
				onOkClickListener,
				getString(R.string.btn_ok_Eng_Kor),
				null, null,
				onCancelListener
			);
		} catch (Exception e) {
			Log.d("LG_TAG", "===================================");
			Log.d("LG_TAG", "TO DO.... FIX THIS !!!!");
			Log.d("LG_TAG", "!!!!! " + e.toString());
			Log.d("LG_TAG", "===================================");
		}
	} 
	
	// ===== upnp related functions================//
	protected void startDeviceDiscovery(){
		startDeviceScanner();
	}
	
	protected void startDeviceScanner()
	{		
		// Each call makes a new scanner; the callback is registered by the method name
		// "onWdfDeviceFound", so that string must match the method below.
		_scanner = new DeviceDiscovery(wfdUuid, WFD_SVC_TYPE);
		_scanner.registerCallback(this, "onWdfDeviceFound");
		_scanner.start();
	}
	
	protected void stopDeviceScanner()
	{
		// The scanner is nulled after stopping, so repeated calls from initWFD and onStop are
		// harmless.
		if (_scanner != null) {
			_scanner.stop();
			_scanner = null;
		}
	}

	public void onWdfDeviceFound(int state) {
		Log.d("LG_TAG", "WFD Device Found !!!!");

		switch(state) {
			// Only state 1 starts InitWFD; any other value is logged as a warning.
			case 1:
				if(enableWFD)
				{
					if(!initWFD())
						createCannotStartServicePopup();
				}				
				break;
			default:
				Log.w("lg", "onWdfDeviceFound : default:");
				break;
		}

	}

	public void onDeviceDiscoveryEnd() {
		Log.d("LG_TAG", "WFD Device Serch End !!!!");
	}
	
	@Override
	public void onBackPressed(){
		// super is never called, so back never closes the activity directly; before pairing it
		// asks for confirmation, and after pairing it is ignored.
		if(!_connectedCompleted){
			PopupUtil.showTagOnDialogWithCancelListener(this, this,
				getString(R.string.wfdon_miracast_cancel),
				null,
				onCancelClickListener,
				getString(R.string.btn_no),
				onOkClickListener, getString(R.string.btn_yes),
				
				onCancelListener2
			);
		}
	}
	
	 View.OnClickListener onCancelClickListener = new View.OnClickListener() {		
		// "No" on the confirmation only closes the prompt, leaving the connection attempt running.
		public void onClick(View v){
			// close dialog
			PopupUtil.closeTagOnDialog();
		}		 
	 };
	 
		/**
		 * Cancelling the confirmation prompt just closes it, like answering No.
		 */
		DialogInterface.OnCancelListener onCancelListener2 = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// close dialog
				PopupUtil.closeTagOnDialog();
			}
		};

}
