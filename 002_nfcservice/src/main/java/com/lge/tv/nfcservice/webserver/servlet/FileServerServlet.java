package com.lge.tv.nfcservice.webserver.servlet;

import com.lge.tv.nfcservice.utils.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

/**
 * Serves files by their absolute path, and keeps the last requested path for the HLS watcher.
 */
public class FileServerServlet extends DefaultServlet {
	private static final long serialVersionUID = 1L;
	private static final String TAG = FileServerServlet.class.getSimpleName();
	
	private static volatile String sLastStreamingFilePath;
	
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
}
