package Networks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.lge.tv.nfcapps.Base.BasePie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpRequestHandler {
	/**
	 * Long-lived client built once in the constructor; among the request methods only
	 * requestGetImage sends through it, and closeConnections only prunes its pool.
	 */
	private DefaultHttpClient _client;			
	
	/**
	 * Static counters shared by every instance; each request pre-increments one, so the first POST
	 * or GET is labelled 1. They only tag log lines so a request and its result can be matched.
	 */
	private static int postReqIndex = 0;
	private static int getReqIndex = 0;
	/**
	 * Set by requestGet before the request is sent, so it holds the last GET URI even when that
	 * request fails.
	 */
	public static String lastRequestMessage;
	/**
	 * Thumbnail target size in pixels, matching the reqWidth and reqHeight parameters of
	 * calculateInSampleSize.
	 */
	private static int IMAGE_THUMB_REQ_WIDTH = 200;
	private static int IMAGE_THUMB_REQ_HEIGHT = 100;		
	
	/**
	 * Same HTTP/1.1 and UTF-8 settings as getHttpClient, but this client is kept for the life of
	 * the handler.
	 */
	public HttpRequestHandler()	{
		HttpParams kParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(kParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(kParams, HTTP.UTF_8);
		_client = new DefaultHttpClient(kParams);
	}
	
	/**
	 * request 할 때마다 새 HTTP client를 만든다.
	 * @return 새 DefaultHttpClient
	 */
	private DefaultHttpClient getHttpClient() {
		HttpParams kParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(kParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(kParams, HTTP.UTF_8);
		DefaultHttpClient client = new DefaultHttpClient(kParams);
		return client;
	}
	
	/**
	 * Acts only on the shared _client's connection manager, not on the per-request clients from
	 * getHttpClient, and drops pooled connections whose keep-alive has run out.
	 */
	private void closeConnections() {
		if(_client != null) {
			//closes the expired connections still in the pool.
			_client.getConnectionManager().closeExpiredConnections();			
		}
	}
	
	/**
	 * @brief POST Command
	 * @param hostAddr TV Address
	 * @param content Content
	 * @return 응답 데이터
	 */
	public String requestPost(String hostAddr, String content) {
		// Defaults the Connection header to "Close" so the server ends the connection after
		// replying.
		return requestPost(hostAddr, content, "Close");
	}
	
	/**
	 * Failures come back as text rather than exceptions: the result starts with "TIMEOUT_ERROR: "
	 * for a connect timeout or "CONNECTION_ERROR: " for anything else. A read timeout from
	 * setSoTimeout raises SocketTimeoutException, which is not a ConnectTimeoutException, so it
	 * lands in the CONNECTION_ERROR branch.
	 */
	public String requestPost(String hostAddr, String content, String strConPolicy) {
		BufferedReader kReader = null;
		String kResult;
		int curIndex = ++postReqIndex;
		Log.i("lg", curIndex + ") REQUEST(POST): " + hostAddr + ", " + content);

		try {
			HttpPost kRequest = new HttpPost(hostAddr);
			kRequest.setHeader("Content-Type", "application/atom+xml");
			kRequest.setHeader("Connection", strConPolicy);
			// Encoding the body as UTF-8 keeps non-ASCII text intact regardless of the device's
			// default charset.
			StringEntity kStringEntity = new StringEntity(content, HTTP.UTF_8);
			kRequest.setEntity(kStringEntity);
			
			HttpParams httpParameters = kRequest.getParams();
			// Both limits are 10000 ms: one for opening the connection and one for each wait on
			// data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);			
			
			HttpResponse kResponse = getHttpClient().execute(kRequest);
			kReader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));
			// May be null when the response body is empty; see convertReaderToString.
			kResult = convertReaderToString(kReader);
			Log.i("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		catch(TimeoutException ex) {
			kResult = "TIMEOUT_ERROR: " + ex.toString();
			Log.e("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		catch(ConnectTimeoutException ex1) {
			kResult = "TIMEOUT_ERROR: " + ex1.toString();
			Log.e("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		catch(Exception ex) {
			kResult = "CONNECTION_ERROR: " + ex.toString();
			Log.e("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		finally {
			// The reader is only non-null once a response arrived, so on connect failures there is
			// nothing to close.
			if(kReader != null) {
				try {
					kReader.close();
				}
				catch (IOException e) {
					Log.e("lg", "Exception HttpRequestHandler.requestPost.finally.try ============ " + e.toString());
					
				}
			}			
		}
		closeConnections();
		return kResult;
	}
	
	/**
	 * Uses the "Close" connection policy, as the two-argument requestPost does.
	 */
	public NetworkResponse requestPostWithIdCheck(String hostAddr, String content, boolean bIsAllowTimeoutPopup) {
		return requestPostWithIdCheck(hostAddr, content, "Close", bIsAllowTimeoutPopup);
	}

	
	/**
	 * @brief POST Command, request 할 때마다 새 connection을 만든다.
	 * @param hostAddr TV Address
	 * @param content Content
	 * @return 응답 데이터
	 */
	public NetworkResponse requestPostWithIdCheck(String hostAddr, String content, String strConPolicy, boolean bIsAllowTimeoutPopup) {
		BufferedReader kReader = null;
		String kResult;
		boolean bIsNetworkTimeout = false;
		int prevInstanceId = 0;
		// Records which activity was in front when the request started, as its hashCode, or 0 when
		// none is set; the caller gets it back in the response and can compare it with the current
		// activity.
		if(BasePie.curActivity != null) {
			prevInstanceId = BasePie.curActivity.hashCode();
		}
		int curIndex = ++postReqIndex;
		Log.i("lg", curIndex + ") requestPostWithIdCheck(POST): " + hostAddr + ", " + content);

		try {
			HttpPost kRequest = new HttpPost(hostAddr);
			kRequest.setHeader("Content-Type", "application/atom+xml");
			kRequest.setHeader("Connection", strConPolicy);
			StringEntity kStringEntity = new StringEntity(content, HTTP.UTF_8);			
			kRequest.setEntity(kStringEntity);
			
			HttpParams httpParameters = kRequest.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);			
			
			HttpResponse kResponse = getHttpClient().execute(kRequest);
			kReader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));										
			kResult = convertReaderToString(kReader);
			Log.i("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		catch(TimeoutException ex2) {
			kResult = "TIMEOUT_ERROR: " + ex2.toString();
			bIsNetworkTimeout = true;
			Log.e("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		catch(ConnectTimeoutException ex1) {
			bIsNetworkTimeout = true;
			kResult = "TIMEOUT_ERROR: " + ex1.toString();
			Log.e("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		catch(Exception ex) {
			kResult = "CONNECTION_ERROR: " + ex.toString();
			bIsNetworkTimeout = true;
			Log.e("lg", curIndex + ") RESULT(POST): " + kResult);
		}
		finally {
			if(kReader != null) {
				try {
					kReader.close();
				}
				catch (IOException e) {
					Log.e("lg", "Exception HttpRequestHandler.requestPost.finally.try ============ " + e.toString());					
				}
			}			
		}
		closeConnections();
		// Packs the reply text, the starting activity id, the failure flag and the caller's popup
		// permission into one result object.
		NetworkResponse pie_networkResponse = new NetworkResponse();
		pie_networkResponse.msg = kResult;
		pie_networkResponse.prevInstanceId = prevInstanceId;
		pie_networkResponse.isNetworkTimeout = bIsNetworkTimeout;
		pie_networkResponse.isAllowTimeoutPopup = bIsAllowTimeoutPopup;
		return pie_networkResponse;
	}
	
	/**
	 * @brief GET Command
	 * @param uri 요청 URI
	 * @return 회신 데이터
	 */
	public String requestGet(String uri) {
		BufferedReader kReader = null;
		String kResult;
		int curIndex = ++getReqIndex;

		try {
			Log.i("lg", "[" + curIndex + "] REQUEST(GET):  " + uri);
			lastRequestMessage = uri;
			HttpGet kRequest = new HttpGet();
			// A malformed URI throws URISyntaxException here, which comes back as a
			// CONNECTION_ERROR string.
			kRequest.setURI(new URI(uri));
			kRequest.setHeader("Connection", "Close");
			
			HttpParams httpParameters = kRequest.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);			
			
			HttpResponse kResponse = getHttpClient().execute(kRequest);
			kReader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));
			
			kResult = convertReaderToString(kReader);
			Log.i("lg", "[" + curIndex + "] RESULT(GET): " + kResult);
		}
		catch(TimeoutException ex) {
			kResult = "TIMEOUT_ERROR: " + ex.toString();
			Log.e("lg", "[" + curIndex + "] RESULT(GET): " + kResult);
		}
		catch(ConnectTimeoutException ex1) {
			kResult = "TIMEOUT_ERROR: " + ex1.toString();
			Log.e("lg", curIndex + ") RESULT(GET): " + kResult);
		}
		catch(Exception ex) {
			kResult = "CONNECTION_ERROR: " + ex.toString();
			Log.e("lg", "[" + curIndex + "] RESULT(GET): " + kResult);
		}
		finally {
			if(kReader != null) {
				try {					
					kReader.close();
				}
				catch (IOException e) {
					Log.e("lg", "Exception HttpRequestHandler.requestGet.finally.try ============ " + e.toString());
				}
			}			
		}
		
		closeConnections();
		return kResult;
	}
	
	/**
	 * Returns null when the request fails or the body does not decode as an image; strReqCT is
	 * sent as the Content-Type header of the GET.
	 */
	public BitmapDrawable requestGetImage(String hostAddr, String strReqCT) {
		BitmapDrawable kDrawable = null;
		InputStream kInputStream = null;
		Log.i("lg", "requestGetImage host Address ================ " + hostAddr);

		try {
			HttpGet kRequest = new HttpGet();
			kRequest.setURI(new URI(hostAddr));
			kRequest.setHeader("Connection", "Close");
			kRequest.setHeader("Content-Type", strReqCT);
			
			HttpParams httpParameters = kRequest.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);			
			
			HttpResponse kResponse = _client.execute(kRequest);
			HttpEntity kEntity = kResponse.getEntity();
			
			// Buffers the whole body in memory so the decoder reads from a complete copy instead
			// of the live socket stream.
			BufferedHttpEntity kBufEntity = new BufferedHttpEntity(kEntity);
			kInputStream = kBufEntity.getContent();            

			Bitmap kBmp = BitmapFactory.decodeStream(kInputStream);
			
			if(kBmp != null) {
				kDrawable = new BitmapDrawable(kBmp);
			}
		}catch(Exception ex) {
			Log.e("lg", "Exception HttpRequestHandler.requestGetImage.try ============ " + ex.toString());					
		}
		finally {
			if (kInputStream != null) {
				try {
					kInputStream.close();
				} catch (IOException npe) {
					npe.printStackTrace();
				}
			}
		}
		closeConnections();
		return kDrawable;
	}

	/**
	 * Uses HttpURLConnection instead of the Apache client, and trades image quality for memory: a
	 * sampling factor derived from the body size, 16-bit pixels, and an optional fixed resize.
	 */
	public BitmapDrawable requestGetRemoteImage( String url, boolean isScaling) {
		InputStream kInputStream = null;
		BitmapDrawable kDrawable = null;
		try {
			URL kURL = new URL(url);
			HttpURLConnection kConnection = (HttpURLConnection) kURL.openConnection();
			kConnection.setDoInput(true);
			kConnection.connect();
			kInputStream = kConnection.getInputStream();			
			
			// 응답 크기에 따라 샘플링 비율을 정한다.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Divides the declared body length by 100000 bytes: 350000 gives a factor of 3,
			// decoding every third pixel per side; 150000 gives 1 and an unknown length of -1
			// gives 0, and neither changes the default of no sampling.
			int iSize = kConnection.getContentLength();
			int iDivider = 100000;
			int iScaleValue = iSize / iDivider;
			
			if (iScaleValue > 1) 
				options.inSampleSize = iScaleValue;
			options.inPurgeable = true;
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; inPurgeable lets the
			// system reclaim the pixel memory when it runs low.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Log.d("lg", "url: " + url + " , getContentLength(): " + kConnection.getContentLength() + " , options.inSampleSize: " + options.inSampleSize);
			
			Bitmap kBmp = BitmapFactory.decodeStream(kInputStream, null, options);
			
			if( isScaling ) {
				// Stretches to a fixed 150 by 100 without filtering, ignoring the source aspect
				// ratio, then recycles the full-size bitmap to free its memory at once.
				Bitmap kScaledBmp = Bitmap.createScaledBitmap(kBmp, 150, 100, false);
				kBmp.recycle();
				
				if(kScaledBmp != null)
					kDrawable = new BitmapDrawable(kScaledBmp);
				else
					Log.e("lg", "kBitmap is null!: url : " + url);
			}
			else {
				if(kBmp != null)
					kDrawable = new BitmapDrawable(kBmp);
			}
		}
		catch(Exception ex) {
			Log.e("lg", "NavigationDetailActivity showThumbnail.error == " + ex + " , " + "$url: " + url);
		}
		finally {
			if (kInputStream != null)
				try {
					kInputStream.close();
				}
				catch (IOException ioException) {
					Log.e("lg", "ioException.. $url: " + url + " , " + ioException);
				}
		}
		
		Log.d("lg", "url: " + url);
		
		return kDrawable;
	}
	
	/**
	 * Reads outWidth and outHeight, so options must already hold the image bounds. For 800x400
	 * against 200x100 it picks round(400/100) = 4 and multiplies by 4, giving 16; for 300x600 it
	 * picks round(300/200) = 2, giving 8. Within both limits it returns 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, 
		    int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > reqWidth) {
		        if (width > height) {
		            inSampleSize = Math.round((float)height / (float)reqHeight);
		        } else {
		            inSampleSize = Math.round((float)width / (float)reqWidth);
		        }
		        inSampleSize = inSampleSize*4;
		    }

		    return inSampleSize;
		}
	
	/**
	 * Joins lines with no separator, so "a\nb" becomes "ab", and returns null, not an empty
	 * string, when there are no lines; the reader decodes with the platform default charset.
	 */
	private String convertReaderToString(BufferedReader reader) throws Exception
	{
		String kLine, strReturn=null;
		while((kLine = reader.readLine()) != null) {
			strReturn = (strReturn == null) ? kLine : strReturn + kLine;
		}
		
		return strReturn;		
	}		
}
