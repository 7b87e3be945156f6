/*
 * Lets Jetty log through the project's Logger: warn, info and debug each map to the matching level
 * under this instance's name, and throwables are written as stack traces from
 * Log.getStackTraceString. Debug output appears only after setDebugEnabled(true), and the same
 * goes for ignore, which calls debug. format fills Jetty's {} placeholders.
 */
package com.lge.tv.nfcservice.webserver.util;

import android.util.Log;

import com.lge.tv.nfcservice.utils.Logger;

/**
 * Jetty's log, written through the project's Logger.
 */
public class WebServiceLog implements org.eclipse.jetty.util.log.Logger {
	private static final String TAG = "Jetty";
	
	private String mName;
	/**
	 * Per instance and false at first; loggers made by getLogger also start with it false.
	 */
	private boolean mIsDebugEnabled = false;
	
	public WebServiceLog() {
		this(TAG);
	}
	
	public WebServiceLog(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void warn(String msg, Object... args) {
		Logger.w(mName, format(msg, args));
	}
	
	public void warn(Throwable thrown) {
		Logger.w(mName, Log.getStackTraceString(thrown));
	}
	
	public void warn(String msg, Throwable thrown) {
		Logger.w(mName, msg + "\n" + Log.getStackTraceString(thrown));
	}
	
	public void info(String msg, Object... args) {
		Logger.i(mName, format(msg, args));
	}
	
	public void info(Throwable thrown) {
		Logger.i(mName, Log.getStackTraceString(thrown));
	}
	
	public void info(String msg, Throwable thrown) {
		Logger.i(mName, msg + "\n" + Log.getStackTraceString(thrown));
	}
	
	public boolean isDebugEnabled() {
		return mIsDebugEnabled;
	}
	
	public void setDebugEnabled(boolean enabled) {
		mIsDebugEnabled = enabled;
	}
	
	public void debug(String msg, Object... args) {
		if (mIsDebugEnabled) {
			Logger.d(mName, format(msg, args));
		}
	}
	
	public void debug(Throwable thrown) {
		if (mIsDebugEnabled) {
			Logger.d(mName, Log.getStackTraceString(thrown));
		}
	}
	
	public void debug(String msg, Throwable thrown) {
		if (mIsDebugEnabled) {
			Logger.d(mName, msg + "\n" + Log.getStackTraceString(thrown));
		}
	}
	
	public org.eclipse.jetty.util.log.Logger getLogger(String name) {
		return new WebServiceLog(name);
	}
	
	public void ignore(Throwable ignored) {
		debug(ignored);
	}
	
	// Jetty's messages carry "{}" for each argument.
	private static String format(String msg, Object... args) {
		// String.valueOf turns a null message into the text null instead of throwing.
		StringBuilder builder = new StringBuilder(String.valueOf(msg));
		for (Object arg : args) {
			// Each argument fills the first remaining {}, and when none is left it is appended
			// after a space. Example: format("a {} b {}", 1) gives a 1 b {}, and format("x", 1, 2)
			// gives x 1 2.
			int index = builder.indexOf("{}");
			if (index < 0) {
				builder.append(' ').append(arg);
			} else {
				builder.replace(index, index + 2, String.valueOf(arg));
			}
		}
		return builder.toString();
	}
}
