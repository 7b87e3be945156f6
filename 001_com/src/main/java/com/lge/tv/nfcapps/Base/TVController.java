/*
 * Sends pairing and key-input commands to a TV as HTTP POST requests and routes TV response
 * strings to the rest of the app. Each command method builds its parameters as name/value pairs.
 * It then starts a new thread that posts a ContentMaker body to a URLMaker URL and logs the
 * status, and it returns true without waiting. Two Handler subclasses check response strings on
 * the thread that built the controller. Error-prefixed strings go to the current activity's
 * handler, and unparsable or unauthorized envelopes stop there. Other strings reach the registered
 * callback (InnerHandler) or are only logged (SimpleHandler). Only pairingHello sends its result
 * back, passing the HTTP status code to the callback.
 */
package com.lge.tv.nfcapps.Base;

import Networks.HttpRequestBuilder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import bases.MTObject;

import com.lge.tv.nfcapps.Utils.ContentMaker;
import com.lge.tv.nfcapps.Utils.LogSavedOnFile;
import com.lge.tv.nfcapps.Utils.ResponseXmlParser;
import com.lge.tv.nfcapps.Utils.URLMaker;

import java.util.ArrayList;

//=============================================================================
// CLASS DECLARATION
// define TVController class
public class TVController extends MTObject {
	private static final int ALIVE_SIGNAL_TIME_INTERVAL = 2 * 1000;
	private static final int BAD_NETWORK = 82;
	private static final int GOOD_NETWORK = 81;
	private static final int NETWORK_CHECK_TIME_INTERVAL = 1000;
	

	/**
	 * Checks each response string in a fixed order: timeout prefix, then connection-error prefix,
	 * then envelope parsing and authorization. Only a string that passes every check reaches the
	 * registered callback.
	 */
	class InnerHandler extends Handler {
		// /////////////////////////////////////////////////////////////////////
		// ////////// Implement method for intermediate result /////////////////
		// /////////////////////////////////////////////////////////////////////
		protected void intermediateResult(String message) {
			// obtainMessage binds the message to this handler, so a caller on any thread can pass
			// a string that handleMessage then processes on the handler's own looper thread.
			Message msg = obtainMessage();
			msg.obj = message;
			sendMessage(msg);
		}
		
		// /////////////////////////////////////////////////////////////////////
		// ////////////////////////// Handle Message ///////////////////////////
		// /////////////////////////////////////////////////////////////////////
		@Override
		public void handleMessage(Message msg) {
			
			String tmpString = (String) msg.obj;
			
			if (tmpString != null) {
				try {
					String prefix = "TIMEOUT_ERROR: ";
					int length = prefix.length();
					// The prefix match ignores case, so "timeout_error: x" also matches. The whole
					// string, prefix included, goes to the activity under HANDLE_TIMEOUT_ERROR.
					if (tmpString.substring(0, length).equalsIgnoreCase(prefix)) {
						
						Message msgToActivity = Message.obtain();
						msgToActivity.obj = tmpString;
						msgToActivity.what = BaseIndex.HANDLE_TIMEOUT_ERROR;
						// Relies on BasePie.curActivity and its handler being set when the
						// response arrives.
						BasePie.curActivity.handler.sendMessage(msgToActivity);
						
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
					
				// Reached only when the timeout prefix did not match.
				try {
					String prefix = "CONNECTION_ERROR: ";
					int length = prefix.length();
					if (tmpString.substring(0, length).equalsIgnoreCase(prefix)) {						
						
						Message msgToActivity = Message.obtain();
						msgToActivity.obj = tmpString;
						msgToActivity.what = BaseIndex.HANDLE_CONNECTION_ERROR;
						BasePie.curActivity.handler.sendMessage(msgToActivity);
						
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}	
			
			// Also reached when msg.obj is null, because the null check guards only the two prefix
			// tests.
			LGNodePacket pkt = ResponseXmlParser.parseEnvelopeXml(tmpString);
			if(pkt == null) {
				// The unparsable string is written both to logcat and to the file log, then
				// dropped.
				String lgErrorLog = "parseEnvelopeXml's result is NULL! result: " + tmpString;
				Log.e("lg", lgErrorLog);
				LogSavedOnFile.doLogSavedOnFile(lgErrorLog);
				return;
			} else if(pkt.isUnauthorized()) {
				// The TV rejected this client as unauthorized
				BasePie.curActivity.doSomeOnReceivingUnauthorized();
				
				return;
			}
			
			
			// The raw response string is passed on, not the parsed packet.
			invokeCallback(tmpString);
		} 
	}
	/**
	 * Created while the controller is constructed, so it binds to that thread's Looper. The no-arg
	 * Handler constructor throws if that thread has no Looper.
	 */
	private InnerHandler _handler = new InnerHandler();
	
	// =========================================================================
	// Simple Handler
	// =========================================================================
	class SimpleHandler extends Handler {

		// /////////////////////////////////////////////////////////////////////
		// ////////// Implement method for intermediate result /////////////////
		// /////////////////////////////////////////////////////////////////////
		protected void intermediateResult(String message) {
			Message msg = obtainMessage();
			msg.obj = message;
			sendMessage(msg);
		}

		// /////////////////////////////////////////////////////////////////////
		// ////////////////////////// Handle Message ///////////////////////////
		// /////////////////////////////////////////////////////////////////////
		@Override
		public void handleMessage(Message msg) {
			
			String tmpString = (String) msg.obj;
			
			if (tmpString != null) {
				try {
					String prefix = "TIMEOUT_ERROR: ";
					int length = prefix.length();
					if (tmpString.substring(0, length).equalsIgnoreCase(prefix)) {
						
						Message msgToActivity = Message.obtain();
						msgToActivity.obj = tmpString;
						msgToActivity.what = BaseIndex.HANDLE_TIMEOUT_ERROR;
						BasePie.curActivity.handler.sendMessage(msgToActivity);
						
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
					
				try {
					String prefix = "CONNECTION_ERROR: ";
					int length = prefix.length();
					if (tmpString.substring(0, length).equalsIgnoreCase(prefix)) {						
						
						Message msgToActivity = Message.obtain();
						msgToActivity.obj = tmpString;
						msgToActivity.what = BaseIndex.HANDLE_CONNECTION_ERROR;
						BasePie.curActivity.handler.sendMessage(msgToActivity);
						
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}	
			
			// Same error and authorization checks as InnerHandler.
			LGNodePacket pkt = ResponseXmlParser.parseEnvelopeXml(tmpString);
			if(pkt == null) {
				String lgErrorLog = "parseEnvelopeXml's result is NULL! result: " + tmpString;
				Log.e("lg", lgErrorLog);
				LogSavedOnFile.doLogSavedOnFile(lgErrorLog);
				return;
			} else if(pkt.isUnauthorized()) {
				// The TV rejected this client as unauthorized
				BasePie.curActivity.doSomeOnReceivingUnauthorized();
				
				return;
			}
			
			// A successful envelope ends here: only its text value is logged and no callback is
			// made.
			Log.e("lg", "==>"+pkt.getTextValue());
		}
	}
	
	private SimpleHandler _simpleHandler = new SimpleHandler();

	//=============================================================================
	// CONSTRUCTOR
	public TVController() {
		
	}
	
	public TVController(Object object, String functionName) {
		// Stores the target object and method name that the later invokeCallback calls in
		// InnerHandler and pairingHello depend on.
		registerCallback(object, functionName);
	}
	
// Command to Virtual Smart Remote Controller	
	// /////////////////////////////////////////////////////////////////
	// pairingShowKey
	// /////////////////////////////////////////////////////////////////
	public boolean pairingShowKey() {
		
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// Each call runs on its own new thread because Android forbids network I/O on the
				// main thread. No parameter list is sent for showKey.
				String soapFullUrl = URLMaker.getFullUrlForUdapPairing();
				
				Pair<Integer, String> result = new HttpRequestBuilder().requestPost(soapFullUrl,
				    ContentMaker.getContentForUdapApi("pairing","showKey", null));

				// result.first holds the HTTP status code and result.second the error text.
				Log.d("LG_TAG", "statusCode:"+result.first+", Error Stat"+result.second);
				
			}
		})).start();
		
		// True only means the thread was started; the POST outcome appears only in the log.
		return true;
	}
	
	// /////////////////////////////////////////////////////////////////
	// pairingHideKey
	// /////////////////////////////////////////////////////////////////
	public boolean pairingHideKey() {
		
		(new Thread(new Runnable() {

			@Override
			public void run() {
				String soapFullUrl = URLMaker.getFullUrlForUdapPairing();
				
				Pair<Integer, String> result = new HttpRequestBuilder().requestPost(soapFullUrl,
				    ContentMaker.getContentForUdapApi("pairing","hideKey", null));
				
				Log.d("LG_TAG", "statusCode:"+result.first+", Error Stat"+result.second);
				
			}
		})).start();
		
		return true;
	}
	
	// /////////////////////////////////////////////////////////////////
	// pairingHello
	// /////////////////////////////////////////////////////////////////
	public boolean pairingHello(String pairingKey, final int port) {
		
		// The top frame of a fresh Throwable's stack trace is the method that created it, so this
		// logs the class name followed by "pairingHello".
		Log.d("LG_TAG",getClass().getName() +"  "+ new Throwable().getStackTrace()[0].getMethodName());
		
		ArrayList<Pair<String, String>> ar = new ArrayList<Pair<String, String>>();
		// Parameters are sent in this order, value then port; port 8080 becomes the string "8080".
		ar.add(new Pair<String, String>("value",pairingKey));
		ar.add(new Pair<String, String>("port",Integer.toString(port)));
		
		(new Thread(new Runnable() {

			@Override
			public void run() {
				String soapFullUrl = URLMaker.getFullUrlForUdapPairing();
				
				Pair<Integer, String> result = new HttpRequestBuilder().requestPost(soapFullUrl,
				    ContentMaker.getContentForUdapApi("pairing","hello", ar));
				
				Log.d("LG_TAG", "statusCode:"+result.first+", Error Stat"+result.second);
				// Runs on the worker thread, not through a Handler, so the callback target is
				// called off the UI thread.
				invokeCallback(result.first.intValue());
			}
		})).start();
		
		return true;
	}
	
	// /////////////////////////////////////////////////////////////////
	// pairingByeBye
	// /////////////////////////////////////////////////////////////////
	public boolean pairingByeBye(final int port) {
		
		ArrayList<Pair<String, String>> ar = new ArrayList<Pair<String, String>>();
		// byebye carries only the port, no key value.
		ar.add(new Pair<String, String>("port",Integer.toString(port)));
		
		(new Thread(new Runnable() {

			@Override
			public void run() {
				String soapFullUrl = URLMaker.getFullUrlForUdapPairing();
				
				Pair<Integer, String> result = new HttpRequestBuilder().requestPost(soapFullUrl,
				    ContentMaker.getContentForUdapApi("pairing","byebye", ar));
				
				Log.d("LG_TAG", "statusCode:"+result.first+", Error Stat"+result.second);
			}
		})).start();
		
		return true;
	}
	
	// /////////////////////////////////////////////////////////////////
	// Init Wi-Fi Direct
	// Sends key input 21 to the TV; the arguments are not used.
	// /////////////////////////////////////////////////////////////////	
	public boolean cmdInitWfd(String sessionUri, String deviceName) {
		Log.d("LG_TAG",getClass().getName() +"  "+ new Throwable().getStackTrace()[0].getMethodName());
		ArrayList<Pair<String, String>> ar = new ArrayList<Pair<String, String>>();
		ar.add(new Pair<String, String>("value","21"));
		
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// Uses the command URL, not the pairing URL that the other methods use.
				String soapFullUrl = URLMaker.getFullUrlForUdapCommand();
				
				Pair<Integer, String> result = new HttpRequestBuilder().requestPost(soapFullUrl,
				    ContentMaker.getContentForUdapApi("command","HandleKeyInput", ar));
				
				Log.d("LG_TAG", "statusCode:"+result.first+", Error Stat"+result.second);
			}
		})).start();

		return true;
	}
	
}
