/*
 * A Jetty DefaultServlet that records each GET's request URI in a static field, then lets the
 * default handling serve it. getResource hands back a resource only for paths under the external
 * storage root, so any other path gets none.
 */
package com.lge.tv.nfcservice.webserver.servlet;

import android.os.Environment;

import com.lge.tv.nfcservice.utils.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Serves files on external storage (the shared media and the HLS pieces) by their absolute path,
 * and keeps the last requested path for the HLS watcher.
 */
public class FileServerServlet extends DefaultServlet {
	private static final long serialVersionUID = 1L;
	private static final String TAG = FileServerServlet.class.getSimpleName();
	
	/**
	 * Written by each request and read through getLastStreamingFilePath; null until the first GET,
	 * and set even when the path is then refused.
	 */
	private static volatile String sLastStreamingFilePath;
	/**
	 * Read once at class load; the trailing slash keeps a sibling directory with the same leading
	 * name from passing the prefix test.
	 */
	private static final String STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	
	public static String getLastStreamingFilePath() {
		return sLastStreamingFilePath;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		sLastStreamingFilePath = request.getRequestURI();
		Logger.d(TAG, "doGet() / path : " + sLastStreamingFilePath);
		super.doGet(request, response);
	}
	
	@Override
	public Resource getResource(String pathInContext) {
		// the path comes canonical, so a prefix keeps it inside external storage
		return pathInContext != null && pathInContext.startsWith(STORAGE_PATH) ? super.getResource(pathInContext) : null;
	}
}
