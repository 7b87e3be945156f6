/*
 * Sends SOAP-style XML over HTTP POST and plain HTTP GET requests, returning the response body as
 * one string, or error text in its place when the request fails. Each request method gets a fresh
 * DefaultHttpClient from getHttpClient, which stores it in the shared client field, and then calls
 * closeConnections to shut that client down. Static counters number the requests in the log, and
 * lastRequestMessage keeps the latest GET URL.
 */
package Networks;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpUpnpRequestBuilder {

	/**
	 * Static, so numbering is shared by all instances; each call pre-increments before logging, so
	 * the first POST logs as 1.
	 */
	private static int postReqIndex = 0;
	private static int getReqIndex = 0;
	private DefaultHttpClient client;

	private static int IMAGE_THUMB_REQ_WIDTH = 200;
	private static int IMAGE_THUMB_REQ_HEIGHT = 100;

	private String os_version = android.os.Build.VERSION.RELEASE;
	private String product = Build.PRODUCT;

	/**
	 * Set by requestGet before the URI is parsed, so it holds the URL even when parsing fails.
	 */
	public static String lastRequestMessage;

	/**
	 * Configures HTTP/1.1, UTF-8 content charset and a user agent built from the platform release
	 * string.
	 */
	public HttpUpnpRequestBuilder()
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		HttpProtocolParams.setUserAgent(params, "Android/" + this.os_version + "  UPnP/1.0  DLNADOC/1.50");

		client = new DefaultHttpClient(params);
	}

	/**
	 * Builds a new client with the same parameters as the constructor on every call.
	 */
	private DefaultHttpClient getHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		HttpProtocolParams.setUserAgent(params, "Android/" + this.os_version + "  UPnP/1.0  DLNADOC/1.50");

		// kept, so that closeConnections shuts down this request's client
		client = new DefaultHttpClient(params);
		return client;
	}

	/**
	 * Shuts down the connection manager of the most recently created client; does nothing if there
	 * is none.
	 */
	private void closeConnections() {
		if (client == null) {
			return;
		}

		client.getConnectionManager().shutdown();
	}

	/**
	 * Defaults the Connection header to "Close".
	 */
	public Pair<Integer, String> requestPost(String hostAddr, String message)
	{
		return requestPost(hostAddr, message, "Close");
	}

	/**
	 * Returns (status, body); status stays -1 when no status line was read, e.g. on a connection
	 * error, and body then holds "TIMEOUT_ERROR: ..." or "CONNECTION_ERROR: ..." text. Returns
	 * null only when execute yields null, and that path skips closeConnections.
	 */
	public Pair<Integer, String> requestPost(String hostAddr, String message, String connection)
	{
		int kStatusCode = -1;
		BufferedReader reader = null;
		String kResult = null;

		int reqIndex = ++postReqIndex;

		Log.i("LG_TAG", reqIndex+") REQUEST(POST): "+hostAddr+", "+message);

		try {
			HttpPost request = new HttpPost(hostAddr);
			request.setHeader("Content-Type", "text/xml; charset=utf-8");
			request.setHeader("Connection", connection);
			request.setHeader("SOAPACTION", "urn:lge.com:service:X_LG_WFDisplay:1#X_InitWFD");
			StringEntity entity = new StringEntity(message, HTTP.UTF_8);
			request.setEntity(entity);

			HttpParams params = request.getParams();
			// Both timeouts are 10000 ms and apply to this request's parameters only.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			HttpResponse kResponse = getHttpClient().execute(request);
			if (kResponse == null) {
				Log.e("LG_TAG", reqIndex+") kResponse==null"+kResult);
				return null;
			}

			if (kResponse != null && kResponse.getStatusLine() != null)
				kStatusCode = kResponse.getStatusLine().getStatusCode();

			// InputStreamReader without a charset decodes with the platform default.
			reader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));

			kResult = convertReaderToString(reader);
			Log.i("LG_TAG", reqIndex+") RESULT(POST)1: "+kResult);
		} catch (TimeoutException e) {
			kResult = "TIMEOUT_ERROR: " + e.toString();
			Log.e("LG_TAG", reqIndex+") RESULT(POST)2: "+kResult);
		} catch (ConnectTimeoutException e) {
			kResult = "TIMEOUT_ERROR: " + e.toString();
			Log.e("LG_TAG", reqIndex+") RESULT(POST)3: "+kResult);
		} catch (Exception e) {
			kResult = "CONNECTION_ERROR: " + e.toString();
			Log.e("LG_TAG", reqIndex+") RESULT(POST)4: "+kResult);
		} finally {
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("LG_TAG", "Exception HttpRequestHandler.requestPost.finally.try ============ "+e.toString());
				}
			}
		}
		// Runs after the finally block on every path except the early null return.
		closeConnections();
		return new Pair<Integer, String>(Integer.valueOf(kStatusCode), kResult);
	}

	/**
	 * Returns the body or error text; a response with no lines gives null, because
	 * convertReaderToString returns null and replaces the initial empty string.
	 */
	public String requestGet(String message)
	{
		String kResult = "";
		BufferedReader reader = null;

		int index = ++getReqIndex;
		try {
			Log.i("lg", "["+index+"] REQUEST(GET):  "+message);

			lastRequestMessage = message;
			HttpGet request = new HttpGet();
			// A malformed URL throws URISyntaxException here, which the general handler reports as
			// CONNECTION_ERROR.
			request.setURI(new URI(message));
			request.setHeader("Connection", "Close");

			HttpParams params = request.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			
			HttpResponse kResponse = getHttpClient().execute(request);
			reader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));
			kResult = convertReaderToString(reader);
			Log.i("lg", "["+index+"] RESULT(GET): "+kResult);
		} catch (TimeoutException e) {
			kResult = "TIMEOUT_ERROR: " + e.toString();
			Log.e("lg", "["+index+"] RESULT(GET): "+kResult);
		} catch (ConnectTimeoutException e) {
			kResult = "TIMEOUT_ERROR: " + e.toString();
			Log.e("lg", index+") RESULT(GET): "+kResult);
		} catch (Exception e) {
			kResult = "CONNECTION_ERROR: " + e.toString();
			Log.e("lg", "["+index+"] RESULT(GET): "+kResult);
		} finally {
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("lg", "Exception HttpRequestHandler.requestGet.finally.try ============ "+e.toString());
				}
			}	
		}
		closeConnections();
		return kResult;
	}

	// Joins all lines without separators; returns null when there is no line at all.
	private String convertReaderToString(BufferedReader reader) throws Exception
	{
		String finalString = null;
		String tempString = null;
		// Example: lines "a" and "b" give "ab".
		while ((tempString = reader.readLine()) != null) {
			finalString = (finalString == null) ? tempString : finalString + tempString;
		}
		return finalString;
	}

}
