/*
 * Sends blocking HTTP POST and GET requests through Apache's DefaultHttpClient and returns the
 * response body as one string, or an error string built from the caught exception. Each request
 * gets a fresh client from getHttpClient, which also replaces the shared client field, and
 * closeConnections later shuts down whatever client that field holds. Calls on one instance
 * therefore must not overlap, or one request would shut down another's client. Static counters
 * number POST and GET requests separately for the log.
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

public class HttpRequestBuilder {
  /**
   * Set only by requestGet, to the URI it was given; static, so it reflects the latest GET from
   * any instance.
   */
  public  static String lastRequestMessage;

  /**
   * Incremented once per call and used only to tag log lines; static, so numbering runs across all
   * instances.
   */
  private static int postReqIndex=0;
  private static int getReqIndex=0;
  private static int IMAGE_THUMB_REQ_WIDTH=200;
  private static int IMAGE_THUMB_REQ_HEIGHT=100;


  /**
   * Both Build values go into the User-Agent, giving e.g. "Android/<release> UDAP/2.0 <product>".
   */
  private String osVersion = Build.VERSION.RELEASE;
  private String product = Build.PRODUCT;

    /**
     * Replaced on every request by getHttpClient, so it always points at the most recent request's
     * client.
     */
    private DefaultHttpClient client;

  /**
   * Builds a client with the same parameters getHttpClient uses; the first request replaces it.
   */
  public HttpRequestBuilder(){

      // sets up parameters
      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");
      HttpProtocolParams.setUserAgent(params, "Android/" + osVersion  +" UDAP/2.0 " + product);

    client = new DefaultHttpClient(params);

  }

  private DefaultHttpClient getHttpClient() {
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "UTF-8");
    HttpProtocolParams.setUserAgent(params, "Android/" + osVersion  +" UDAP/2.0 " + product);

    // kept, so that closeConnections shuts down this request's client
    client = new DefaultHttpClient(params);

    return client;

  }

  /**
   * Shutting down the connection manager releases the sockets the client opened, so that client
   * cannot send again.
   */
  private void closeConnections() {
    if(null!=client) {
      client.getConnectionManager().shutdown();
    }
  }


  /**
   * Method to do a POST request
   */

  public Pair<Integer,String> requestPost(final String uri,final String messageBody){
    // Sends "Connection: Close", asking the server to end the connection after this one response.
    return requestPost(uri, messageBody, "Close");
  }

  /**
   * Returns the status code and body on success; on an exception the body is the error string and
   * the code stays -1 unless the status line was already read. A null response returns null before
   * closeConnections runs.
   */
  public Pair<Integer,String> requestPost(final String uri,final String messageBody, final String connectionHeader){
    String kResult = null;
    // Stays -1 when no status line was read, including every exception path before the status code is read.
    int kResponseCode=-1;
    BufferedReader reader = null;
    postReqIndex++;
    Log.i("LG_TAG",""+postReqIndex+") REQUEST(POST): "+uri+", "+messageBody);
    try {
      HttpPost request = new HttpPost(uri);
      request.setHeader("Content-Type", "text/xml; charset=utf-8");
      request.setHeader("Connection", connectionHeader);
      final StringEntity postingString = new StringEntity(messageBody, "UTF-8");
      request.setEntity(postingString);

      // Setting timeouts
      HttpParams params = request.getParams();
      // Both limits are 10000 ms. A connect that runs out raises ConnectTimeoutException and
      // yields "TIMEOUT_ERROR: ..."; a read that stalls raises a socket timeout, which falls
      // through to the generic catch as "CONNECTION_ERROR: ...".
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      HttpConnectionParams.setSoTimeout(params, 10000);
      HttpResponse kResponse = getHttpClient().execute(request);

      if (null == kResponse) {
        Log.e("LG_TAG",""+postReqIndex+") kResponse==null"+kResult);
        return null;
      }

      if(null != kResponse && null != kResponse.getStatusLine()){
        kResponseCode = kResponse.getStatusLine().getStatusCode();
      }

      reader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));
      kResult = convertReaderToString(reader);
      Log.i("LG_TAG",""+postReqIndex+") RESULT(POST)1: "+kResult);


    } catch (TimeoutException e) {
      kResult = "TIMEOUT_ERROR: " + e.toString();
      Log.e("LG_TAG",""+postReqIndex+") RESULT(POST)2: "+kResult);
    } catch (ConnectTimeoutException e) {
      kResult = "TIMEOUT_ERROR: " + e.toString();
      Log.e("LG_TAG",""+postReqIndex+") RESULT(POST)3: "+kResult);
    } catch (Exception e) {
      kResult = "CONNECTION_ERROR: " + e.toString();
      Log.e("LG_TAG",""+postReqIndex+") RESULT(POST)4: "+kResult);
    } finally
    {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ioe) {
        Log.e("LG_TAG","Exception HttpRequestHandler.requestPost.finally.try ============ " +  ioe.toString());
      }
    }
    // Runs after the finally block has closed the reader, so the entity stream is closed before
    // the connection manager shuts down.
    closeConnections();
    return new Pair<Integer,String>(kResponseCode,kResult);
  }

  /**
   * Method to do a GET request
   */
  public String requestGet(final String uri) {
    // Returns only the body, with no status code, so an error page is returned the same way as a
    // normal body. Callers tell failures apart by the TIMEOUT_ERROR or CONNECTION_ERROR prefix. A
    // malformed uri throws URISyntaxException and so yields CONNECTION_ERROR.
    BufferedReader reader = null;
    String kResult = null;

      getReqIndex++;
      try {
        Log.i("lg","["+getReqIndex+"] REQUEST(GET):  "+uri);
        lastRequestMessage=uri;
        HttpGet request = new HttpGet();
        request.setURI(new URI(uri));
        request.setHeader("Connection", "Close");
        HttpParams params = request.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpResponse kResponse = getHttpClient().execute(request);
        reader = new BufferedReader(new InputStreamReader(kResponse.getEntity().getContent()));
        kResult = convertReaderToString(reader);
        Log.i("lg","["+getReqIndex+"] RESULT(GET): "+kResult);


      } catch (TimeoutException e) {
        kResult = "TIMEOUT_ERROR: " + e.toString();
        Log.e("lg", "["+getReqIndex+"] RESULT(GET): "+kResult);
      } catch (ConnectTimeoutException e) {
        kResult = "TIMEOUT_ERROR: " + e.toString();
        Log.e("lg", ""+getReqIndex+") RESULT(GET): "+kResult);
      } catch (Exception e) {
        kResult = "CONNECTION_ERROR: " + e.toString();
        Log.e("lg", "["+getReqIndex+"] RESULT(GET): "+kResult);
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          Log.e("lg","Exception HttpRequestHandler.requestGet.finally.try ============ " +  e.toString());
        }
      }
      closeConnections();
      return kResult;

  }

  /**
   * Joins lines with no separator, because readLine strips line ends: "<a>\n<b>" becomes "<a><b>".
   * An empty body returns null rather than an empty string.
   */
  private String convertReaderToString(BufferedReader reader) throws Exception {
    String kValue = null;
    String line = null;

    while((line = reader.readLine()) != null){
      kValue = (kValue == null) ? line : kValue + line;
    }

    return kValue;
  }



}
