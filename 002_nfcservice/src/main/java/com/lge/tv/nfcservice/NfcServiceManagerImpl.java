/*
 * Exposes HLS streaming and the embedded web server as a binder interface. Each call goes to a
 * singleton HttpLiveStreamingManager or WebServerManager, both created once from the first Context
 * given. HLS calls pass their arguments and results straight through, so startHls returns only
 * when the manager's start returns. Web-server calls hand over the stored Context. TV connection
 * state and outgoing messages go through the shared ExtWebSocketServlet instance, which may not
 * exist yet.
 */
package com.lge.tv.nfcservice;

import android.content.Context;
import android.os.RemoteException;

import com.lge.tv.nfcservice.hls.manager.HttpLiveStreamingManager;
import com.lge.tv.nfcservice.utils.Logger;
import com.lge.tv.nfcservice.webserver.manager.WebServerManager;
import com.lge.tv.nfcservice.webserver.servlet.ExtWebSocketServlet;

public class NfcServiceManagerImpl extends INfcServiceManager.Stub {
	private static final String TAG = NfcServiceManagerImpl.class.getSimpleName();
	
	protected Context mContext;
	
	protected HttpLiveStreamingManager mHttpLiveStreamingManager;
	
	protected WebServerManager mWebServerManager;
	
	/**
	 * Created on the first getInstance call; the Context passed then is kept, and later contexts
	 * are ignored.
	 */
	private static NfcServiceManagerImpl sInstance;

	private NfcServiceManagerImpl(Context context) {
		super();
		
		mContext = context;
		
		// Both managers come from their own getInstance, so this binder shares their state with
		// any other code that obtains them the same way.
		mHttpLiveStreamingManager = HttpLiveStreamingManager.getInstance(context);
		
		mWebServerManager = WebServerManager.getInstance(context);
	}
	
	public static NfcServiceManagerImpl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NfcServiceManagerImpl(context);
		}
		
		return sInstance;
	}

	@Override
	public void prepareHls() throws RemoteException {
		mHttpLiveStreamingManager.prepareHls();
	}

	@Override
	public boolean isPrepareHls() throws RemoteException {
		return mHttpLiveStreamingManager.isPrepareHls();
	}

	@Override
	public int startHls(String sourceFilePath, String httpUrl,
						String outputFilePrefix, String contextPath, int startTime,
						int listMaxNumber, int duration) throws RemoteException {
		// Blocks the calling thread for the whole stream, because the manager's start waits inside
		// the native call; the IllegalStateException or IllegalArgumentException from its checks
		// propagates out of this method.
		return mHttpLiveStreamingManager.start(sourceFilePath, httpUrl, outputFilePrefix, contextPath, startTime, 
				listMaxNumber, duration);
	}

	@Override
	public int resumeHls() throws RemoteException {
		return mHttpLiveStreamingManager.resume();
	}

	@Override
	public int pauseHls() throws RemoteException {
		return mHttpLiveStreamingManager.pause();
	}

	@Override
	public int stopHls() throws RemoteException {
		return mHttpLiveStreamingManager.stop();
	}

	@Override
	public boolean isRunningHls() throws RemoteException {
		return mHttpLiveStreamingManager.isRunning();
	}

	@Override
	public int checkSupportedCodecInHls(String sourceFilePath)
			throws RemoteException {
		return mHttpLiveStreamingManager.checkSupportedCodecInHls(sourceFilePath);
	}

	@Override
	public int getDuration(String sourceFilePath) throws RemoteException {
		return mHttpLiveStreamingManager.getDuration(sourceFilePath);
	}

	@Override
	public int getStartTime(String sourceFilePath) throws RemoteException {
		return mHttpLiveStreamingManager.getStartTime(sourceFilePath);
	}

	@Override
	public void startWebServer() throws RemoteException {
		Logger.d(TAG, "startWebServer() call");
		// Passes the Context kept at construction, not anything from the caller.
		mWebServerManager.startWebServer(mContext);
	}

	@Override
	public void stopWebServer() throws RemoteException {
		Logger.d(TAG, "stopWebServer() call");

		mWebServerManager.stopWebServer(mContext);
	}
	
	@Override
	public boolean isRunningWebServer() throws RemoteException {
		boolean isRunning = mWebServerManager.isRunning();
		Logger.d(TAG, "isRunningWebServer() / isRunning : " + isRunning);

		return isRunning;
	}
	
	@Override
	public boolean isConnectedTv() throws RemoteException {
		// Defaults to false, so a servlet that has not been created yet reads as no TV connected.
		boolean isConnected = false;
		ExtWebSocketServlet extWebSocketServlet = ExtWebSocketServlet.getInstance();
		if (extWebSocketServlet == null) {
			Logger.d(TAG, "isConnectedTv() / extWebSocketServlet is null.");
		} else {
			isConnected = extWebSocketServlet.isConnection();
			Logger.d(TAG, "isConnectedTv() / isConnected : " + isConnected);
		}
		
		return isConnected;
	}

	@Override
	public void sendMessage(String message) throws RemoteException {
		Logger.d(TAG, "sendMessage()");
		
		// Checks the connection first, so when the servlet is missing or has no connection the
		// message is dropped without an exception.
		boolean isConnected = isConnectedTv();
		Logger.d(TAG, "sendMessage() / isConnected : " + isConnected);
		
		if (isConnected) {
			ExtWebSocketServlet extWebSocketServlet = ExtWebSocketServlet.getInstance();
			extWebSocketServlet.sendMessage(message);
		}
	}
}
