/*
 * Keeps one process-wide instance that passes start, stop and status calls on to
 * WebServerService's static methods. It holds no server state of its own, so isRunning always
 * reflects the service rather than anything done through this object.
 */
package com.lge.tv.nfcservice.webserver.manager;

import android.content.Context;

import com.lge.tv.nfcservice.webserver.WebServerService;

public class WebServerManager {
	
	/****************************************************************************
	 *  Attribute
	 ****************************************************************************/
	private static final String TAG = WebServerManager.class.getSimpleName();
	private static WebServerManager sInstance;
	
	private Context mContext;
	
	
	
	
	/****************************************************************************
	 *  constructor and destructor
	 ****************************************************************************/
	private WebServerManager(Context context) {
		mContext = context;
	}
	
	
	
	/****************************************************************************
	 *  public
	 ****************************************************************************/
	public static WebServerManager getInstance(Context context) {
		// Created lazily on first use; the context from that first call is the one stored, and
		// contexts passed on later calls are ignored.
		if (sInstance == null) {
			sInstance = new WebServerManager(context);
		}
		
		return sInstance;
	}
	
	/**
	 * Starts the service with the context passed here, not with the one stored at construction, so
	 * the caller decides which context is used.
	 */
	public void startWebServer(Context context) {
		WebServerService.startService(context);
	}
	
	public void stopWebServer(Context context) {
		WebServerService.stopService(context);
	}
	
	public boolean isRunning() {
		return WebServerService.isRunning();
	}
}
