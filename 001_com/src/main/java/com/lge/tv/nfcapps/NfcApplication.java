/*
 * Binds to an NFC service while a ContentsGridActivity is in use and tears the service down once
 * none is active. The application registers itself for activity lifecycle callbacks. Resuming a
 * ContentsGridActivity starts and binds the service unless a bind is already recorded. The
 * ServiceConnection keeps the remote manager in a static field and asks it to start its web
 * server. When a ContentsGridActivity is destroyed and none is active, a background thread sends
 * an exit control message, then unbinds and stops the web server and the service. The resume check
 * and the teardown check both take the application instance's lock.
 */
package com.lge.tv.nfcapps;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;
import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;
import com.lge.tv.nfcservice.INfcServiceManager;

public class NfcApplication  extends Application implements ActivityLifecycleCallbacks {
	private static final String TAG = NfcApplication.class.getSimpleName();
	
	public static final String INTENT_ACTION_BIND_NFC_SERVICE = "com.lge.tv.nfcservice.intent.action.NFC_SERVICE";
	
	private boolean isConnectedNfcService;
	private static INfcServiceManager sNfcServiceManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		
		registerActivityLifecycleCallbacks(this);
	}
	
	/**
	 * Starting the service before binding keeps it running past unbindService until stopNfcService
	 * calls stopService.
	 */
	private void connectNfcService() {
		Intent service = new Intent(INTENT_ACTION_BIND_NFC_SERVICE);
		startService(service);
		// The flag turns true once the bind is made, so a teardown before onServiceConnected still
		// unbinds.
		boolean result = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
		isConnectedNfcService = result;
		Log.i(TAG, "connectNfcService() - bindService result : " + result);
	}
	
	/**
	 * Unbinds only if a bind is recorded. The web-server stop and stopService run whenever a
	 * manager was ever obtained, since sNfcServiceManager is not cleared here. A RemoteException
	 * from stopWebServer is printed, and stopService still runs.
	 */
	private void stopNfcService() {
		Log.i(TAG, "stopNfcService()");
		
		if (isConnectedNfcService) {
			unbindService(mServiceConnection);
			isConnectedNfcService = false;
		}
		if(sNfcServiceManager != null){
			try {
				Log.i(TAG, "stopNfcService() / stopWebServer() call");
				sNfcServiceManager.stopWebServer();//stopWebServer
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Intent service = new Intent(INTENT_ACTION_BIND_NFC_SERVICE);
			Log.i(TAG, "stopNfcService() / stopService() call");
			stopService(service);
		}
		Log.i(TAG, "stopNfcService() / end");
	}
	
	/**
	 * The flag is cleared first, so stopNfcService skips unbindService here and only stops the web
	 * server and the service.
	 */
	@Override
	public void onTerminate() {
		Log.i(TAG, "onTerminate()");
		isConnectedNfcService = false;
		stopNfcService();
		unregisterActivityLifecycleCallbacks(this);
		super.onTerminate();
	}
	
	/**
	 * Returns null until the first onServiceConnected, so callers have to check for null.
	 */
	public static INfcServiceManager getNfcServiceManager() {
		return sNfcServiceManager;
	}
	
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
			// Only the flag is cleared; sNfcServiceManager keeps the old proxy.
			isConnectedNfcService = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			isConnectedNfcService = true;
			// startWebServer is called on every connection, including reconnections after
			// onServiceDisconnected.
			sNfcServiceManager = INfcServiceManager.Stub.asInterface(service);
			if(sNfcServiceManager != null){
				try {
					sNfcServiceManager.startWebServer();//startWebServer
				} catch (RemoteException e) {
					Log.e(TAG, "onServiceConnected() / error");
					e.printStackTrace();
				}
			}
		}
	};
	
	//******************************************************
	//  ActivityLifecycleCallbacks interface functions
	//******************************************************
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	@Override
	public void onActivityStarted(Activity activity) {
	}
	@Override
	public void onActivityResumed(Activity activity) {
		// Only ContentsGridActivity triggers the bind; other activities leave the service alone.
		if (activity instanceof ContentsGridActivity) {
			Log.d(TAG, "onActivityResumed() / share check");
			synchronized (this) {
				// The lock makes this check and the bind one step with respect to the teardown
				// thread's re-check.
				if (!isConnectedNfcService)	connectNfcService();
			}
		}
	}
	@Override
	public void onActivityPaused(Activity activity) {
	}
	@Override
	public void onActivityStopped(Activity activity) {
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	@Override
	public void onActivityDestroyed(final Activity activity) {
		if (activity instanceof ContentsGridActivity) {
			Log.d(TAG, "onActivityDestroyed() / share check");
			// Teardown starts only when ContentsGridActivity.isActivate() returns false and a bind
			// is recorded.
			if (!ContentsGridActivity.isActivate() && isConnectedNfcService) {
				// Runs off the calling thread; the exit message is sent before the service is
				// stopped.
				new Thread(){
					public void run() {
						SimpleMessageProcesser.sendControlMessage(activity, "video", "exit");
						// A grid opened again meanwhile keeps the connection; under the lock that
						// its resume takes, so it binds anew once this has unbound.
						synchronized (NfcApplication.this) {
							if (!ContentsGridActivity.isActivate()) stopNfcService();
						}
					}
				}.start();
			}
		}
	}
}
