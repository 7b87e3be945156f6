/*
 * Android service that hosts an embedded Jetty server serving one web application, with two
 * connectors and a descriptor kept under a home directory on external storage. onCreate prepares
 * that directory tree and copies the descriptor from a raw resource, with a stored version
 * deciding when to copy it again. onStart takes a wake lock and builds and starts the server on a
 * worker thread; onDestroy stops any streaming manager and stops the server on another worker
 * thread. Both threads report progress as a "state" int to a Handler, which broadcasts start and
 * stop intents. The static running flag and context let other code query the service without
 * binding to it.
 */
package com.lge.tv.nfcservice.webserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.lge.tv.nfcservice.R;
import com.lge.tv.nfcservice.hls.manager.HttpLiveStreamingManager;
import com.lge.tv.nfcservice.utils.Logger;
import com.lge.tv.nfcservice.webserver.util.WebServiceLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServerService extends Service {

    /**
     * Broadcast actions that mHandler sends when the STARTED and STOPPED states arrive.
     */
    public static final String INTENT_ACTION_WEB_SERVER_START = "com.lge.tv.nfcservice.webserver.INTENT_ACTION_WEB_SERVER_START";
    public static final String INTENT_ACTION_WEB_SERVER_STOP = "com.lge.tv.nfcservice.webserver.INTENT_ACTION_WEB_SERVER_STOP";

    /**
     * Status codes that the worker threads carry to mHandler under the Bundle key "state"; only
     * STARTED and STOPPED lead to a broadcast.
     */
    public static final int WEB_SERVER_STATUS_STARTED = 0;
    public static final int WEB_SERVER_STATUS_NOT_STARTED = 1;
    public static final int WEB_SERVER_STATUS_STOPPED = 2;
    public static final int WEB_SERVER_STATUS_NOT_STOPPED = 3;
    public static final int WEB_SERVER_STATUS_STARTING = 4;
    public static final int WEB_SERVER_STATUS_STOPPING = 5;

    private static final String TAG = WebServerService.class.getSimpleName();

    // Fields related to configuration
    public static final String ANDROID_CONTEXT_ATTRIBUTE = "android.content.Context";
    public static final String ANDROID_CONTENT_RESOLVER_ATTRIBUTE = "android.content.ContentResolver";

    public static final String[] __configurationClasses = { "com.lge.tv.nfcservice.webserver.webapp.AndroidWebInfConfiguration",
            "org.eclipse.jetty.webapp.WebXmlConfiguration",
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.webapp.TagLibConfiguration" };

    /**
     * The HTTP connector listens on the first port and the web socket connector on the second;
     * both are bound when the server starts.
     */
    public static final int WEB_SERVER_SHARE_PORT = 12150;
    public static final int WEB_SERVER_WEB_SOCKET_PORT = 12151;

    /**
     * Evaluated once at class load, so the home path is fixed to the external storage directory
     * that exists at that moment.
     */
    public static final File sWebServerHomeDirectory = new File(Environment.getExternalStorageDirectory(), "TagOn");
    public static final String WEB_SERVER_ROOT_DIRECTORY_NAME = "TagOn";
    public static final String WEB_SERVER_SHARE_DIRECTORY_NAME = ".share";
    public static final String WEB_SERVER_SETTING_DIRECTORY_NAME = "setting";
    public static final String WEB_SERVER_ETC_DIRECTORY_NAME = "etc";
    public static final String WEB_SERVER_CONTEXT_DIRECTORY_NAME = "contexts";

    /**
     * removeJettyFolder deletes directories at the storage root whose names start with this
     * prefix.
     */
    private static final String JETTY_DUMMY_FILE_PREFIX = "jetty-";

    /**
     * Preferences file and key that record which descriptor version was last copied;
     * setupWebService compares the stored value with WEB_CONFIG_VERSION.
     */
    public static final String SHARED_PREFERENCES_WEB_CONFIG_VERSION = "WEB_CONFIG_VERSION";
    public static final String SHARED_PREFERENCES_WEB_CONFIG_VERSION_KEY = "WEB_CONFIG_VERSION_KEY";
    private static final int WEB_CONFIG_VERSION = 1;

    private static final String POWER_MANAGER_TAG = "TAG_ON_SHARE_STREAMING";

    /**
     * Set only after mServer.start() returns and cleared only by a successful stopWebService, so
     * it stays false while the server is still starting.
     */
    private static boolean sIsRunning = false;
    /**
     * Set in onCreate and cleared in the finally block of onDestroy, so getContext returns null
     * outside the service's lifetime.
     */
    private static Context sContext;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Assigned in startWebService before start() is called, so onStart's guard already sees a
     * server while a start is under way; set back to null after a failed start or a successful
     * stop.
     */
    private Server mServer;
    private Thread mStarterThread;
    /**
     * Assigned in configureHandlers; installServlet adds to it, so it must run after that
     * assignment.
     */
    private ContextHandlerCollection mContexts;

    /**
     * Acquired on the first onStart that has none and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;


    static {
        // Runs before any server is built: it turns off XML validation when descriptors are parsed
        // and installs WebServiceLog as Jetty's logger.
        System.setProperty("org.eclipse.jetty.xml.XmlParser.Validating", "false");
        System.setProperty("org.eclipse.jetty.util.log.class",
                "com.lge.smarthome.shareplus.streaming.util.WebServiceLog");
        org.eclipse.jetty.util.log.Log.setLog(new WebServiceLog());
    }

    public static Context getContext() {
        if (sContext != null) {
            return sContext;
        }
        return null;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate()");
        super.onCreate();
        sContext = this;

        // Directories and the descriptor are prepared here, before any onStart, so installServlet
        // can point at webdefault.xml when the server is built.
        setupWebService();

    }

    /**
     * Creates the home directory and its four subdirectories when missing; a failed mkdirs is only
     * logged. It then makes sure setting/webdefault.xml exists, copying it from the raw resource
     * when it is absent or when the stored version is older than WEB_CONFIG_VERSION. Copy errors
     * are logged and never thrown, so onCreate always completes.
     */
    public void setupWebService() {

        File webServerHomeDirectory = sWebServerHomeDirectory;

        if (!webServerHomeDirectory.exists()) {
            boolean made = webServerHomeDirectory.mkdirs();
            Logger.i(TAG, "Made " + sWebServerHomeDirectory + ": " + made);
        }

        File shareDirectory = new File(webServerHomeDirectory, WEB_SERVER_SHARE_DIRECTORY_NAME);
        if (!shareDirectory.exists()) {
            boolean made = shareDirectory.mkdirs();
            Logger.i(TAG, "Made " + shareDirectory + ": " + made);
        } else {
            Logger.i(TAG, shareDirectory + " exists");
        }

        File settingsDirectory = new File(webServerHomeDirectory,
                WEB_SERVER_SETTING_DIRECTORY_NAME);
        if (!settingsDirectory.exists()) {
            boolean made = settingsDirectory.mkdirs();
            Logger.i(TAG, "Made " + settingsDirectory + ": " + made);
        } else {
            Logger.i(TAG, settingsDirectory + " exists");
        }

        File etcDirectory = new File(webServerHomeDirectory, WEB_SERVER_ETC_DIRECTORY_NAME);
        if (!etcDirectory.exists()) {
            boolean made = etcDirectory.mkdirs();
            Logger.i(TAG, "Made " + etcDirectory + ": " + made);
        } else {
            Logger.i(TAG, etcDirectory + " exists");
        }

        File contextsDirectory = new File(webServerHomeDirectory, WEB_SERVER_CONTEXT_DIRECTORY_NAME);
        if (!contextsDirectory.exists()) {
            boolean made = contextsDirectory.mkdirs();
            Logger.i(TAG, "Made " + contextsDirectory + ": " + made);
        } else {
            Logger.i(TAG, contextsDirectory + " exists");
        }

        File webdefaultsFile = new File(settingsDirectory, "webdefault.xml");

        // Copying a missing file does not store a version. Trace: on the first run the file is
        // absent, so it is copied and the stored version stays 0. On the next run the file exists
        // and 1 > 0, so it is copied again and 1 is stored. Later runs skip the copy.
        if (!webdefaultsFile.exists()) {
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                is = getResources().openRawResource(R.raw.webdefault);
                fos = new FileOutputStream(webdefaultsFile);
                IO.copy(is, fos);
                Logger.i(TAG, "setupWebService() - copy / webdefault.xml");
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception exception) {
                Logger.e(TAG, "setupWebService() loading webdefault.xml");
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            int version = getWebConfigVersion(this);
            Logger.d(TAG, "setupWebService() - version check / version " + version
                    + " / current version : " + WEB_CONFIG_VERSION);

            if (WEB_CONFIG_VERSION > version) {

                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    is = getResources().openRawResource(R.raw.webdefault);
                    fos = new FileOutputStream(webdefaultsFile);
                    IO.copy(is, fos);
                    Logger.i(TAG, "setupWebService() - copy / webdefault.xml");
                    // The version is stored only after IO.copy succeeds, so a failed copy is tried
                    // again on the next setup.
                    setWebConfigVersion(this, WEB_CONFIG_VERSION);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception exception) {
                    Logger.e(TAG, "setupWebService() loading webdefault.xml");
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }

                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Returns 0 when the key was never written, which makes any WEB_CONFIG_VERSION of 1 or more
     * count as newer.
     */
    public static int getWebConfigVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_WEB_CONFIG_VERSION, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            return sharedPreferences.getInt(SHARED_PREFERENCES_WEB_CONFIG_VERSION_KEY, 0);
        }

        return 0;
    }

    public static void setWebConfigVersion(Context context, int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_WEB_CONFIG_VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putInt(SHARED_PREFERENCES_WEB_CONFIG_VERSION_KEY, version);
        // commit() writes synchronously, so the new version is on disk before setupWebService goes
        // on.
        prefEditor.commit();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.i(TAG, "onStart() / start id : " + startId);

        // Each startService call reaches onStart. This guard stops a repeated call from building a
        // second server on the same ports while one exists or is still being started.
        if (mServer != null || (mStarterThread != null && mStarterThread.isAlive())) {
            Logger.d(TAG, "already server is run.");
            return;
        }

        try {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            // a start that failed keeps its wake lock for the next try
            if (pm != null && mWakeLock == null) {
                // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen at least dim until
                // onDestroy releases it.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, POWER_MANAGER_TAG);
                if (mWakeLock != null) {
                    mWakeLock.acquire();
                }
            }

            // The server is built and started off the main thread; the outcome comes back only as
            // messages to mHandler.
            mStarterThread = new WebServiceStarterThread(mHandler);
            mStarterThread.start();

            super.onStart(intent, startId);
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.e(TAG, "Error starting web service");
        }
    }

    /**
     * Shutdown order: release the wake lock, stop the streaming manager if it runs, then hand the
     * server stop to a worker thread. That thread may still run after onDestroy returns.
     */
    @Override
    public void onDestroy() {
        try {

            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }

            HttpLiveStreamingManager httpLiveStreamingManager = HttpLiveStreamingManager.getInstance(this);
            if (httpLiveStreamingManager.isRunning()) {
                httpLiveStreamingManager.stop();
            }

            if (mServer != null) {
                new WebServiceStopperThread(mHandler).start();
            } else {
                Logger.i(TAG, "web service not running");
            }
        } catch (Exception exception) {
            Logger.e(TAG, "Error stopping web service");
        } catch (NoClassDefFoundError exception) {
            exception.printStackTrace();
            Logger.e(TAG, "Error stopping web service");
        } finally {
            sContext = null;
        }
    }

    @Override
    public void onLowMemory() {
        Logger.i(TAG, "Low on memory");

        super.onLowMemory();
    }

    public Server getServer() {
        return mServer;
    }

    /**
     * Factory hook used by startWebService; a subclass can override it to supply a differently
     * set-up Server.
     */
    protected Server newServer() {
        return new Server();
    }

    protected ContextHandlerCollection newContexts() {
        return new ContextHandlerCollection();

    }

    /**
     * Adds an HTTP connector and a web socket connector, both set to heap buffers. It does nothing
     * when mServer is null, so it must run after newServer().
     */
    protected void configureConnectors() {

        if (mServer != null) {

            // http
            SelectChannelConnector httpConnector = new SelectChannelConnector();
            httpConnector.setUseDirectBuffers(false);
            httpConnector.setPort(WebServerService.WEB_SERVER_SHARE_PORT);
            mServer.addConnector(httpConnector);

            // web socket
            SelectChannelConnector webSocketConnector = new SelectChannelConnector();
            webSocketConnector.setUseDirectBuffers(false);
            webSocketConnector.setPort(WebServerService.WEB_SERVER_WEB_SOCKET_PORT);
            mServer.addConnector(webSocketConnector);

        }

    }

    protected void configureHandlers() {

        if (mServer != null) {
            HandlerCollection handlers = new HandlerCollection();

            mContexts = new ContextHandlerCollection();
            // Handlers are tried in this order: the context collection first, then Jetty's
            // DefaultHandler, which answers any request that no context handled.
            handlers.setHandlers(new org.eclipse.jetty.server.Handler[] { mContexts, new DefaultHandler() });
            mServer.setHandler(handlers);
            installServlet();
        }

    }

    /**
     * Mounts one web application at context path "/", with its descriptor read from the settings
     * directory and its resource base at the filesystem root. setParentLoaderPriority(true) makes
     * class lookups try the parent class loader before the webapp's own.
     */
    public void installServlet() {
        WebAppContext extServletContext = new WebAppContext();
        extServletContext.setDescriptor(sWebServerHomeDirectory
                + "/setting/webdefault.xml");
        extServletContext.setResourceBase("/");
        extServletContext.setContextPath("/");
        extServletContext.setParentLoaderPriority(true);

        mContexts.addHandler(extServletContext);

    }

    /**
     * Sets the system properties, then builds the server in a fixed order: newServer, connectors,
     * handlers (which also install the webapp), and finally start. sIsRunning is set only when
     * start() succeeds.
     */
    protected void startWebService() throws Exception {
        System.setProperty("TagOn.home", sWebServerHomeDirectory.getAbsolutePath());

        // Makes the JVM prefer IPv4 addresses for the connectors and any lookups that follow.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        mServer = newServer();
        configureConnectors();
        configureHandlers();

        try {
            mServer.start();
        } catch (Exception exception) {
            // no server is left behind, so a later start can try again
            mServer.stop();
            mServer = null;
            throw exception;
        }
        sIsRunning = true;
    }

    /**
     * Deletes the direct children of the share directory; a failed delete is logged and not
     * thrown, so the stop continues. File.delete does not remove a subdirectory that still has
     * contents.
     */
    protected void removeShareContents() {
        File webServerHomeDirectory = sWebServerHomeDirectory;
        File shareDirectory = new File(webServerHomeDirectory, WEB_SERVER_SHARE_DIRECTORY_NAME);
        if (shareDirectory.exists()) {
            Logger.i(TAG, "removeShareContents() / share directory exists.");

            File[] childFileList = shareDirectory.listFiles();

            if (childFileList != null) {
                for (File childFile : childFileList) {

                    boolean result = childFile.delete();

                    if (!result) {
                        Logger.i(TAG, "removeShareContents() / childFile delete fail.");
                    }
                }
            }
        }
    }

    /**
     * Called after a successful start. It scans only the top level of external storage for
     * directories with the jetty- prefix and tries to delete each one, logging the result.
     */
    protected void removeJettyFolder() {
        File root = new File(Environment.getExternalStorageDirectory().toString());
        if (root.exists()) {
            File[] files = root.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory() && file.getName().startsWith(JETTY_DUMMY_FILE_PREFIX)) {
                    boolean result = file.delete();
                    Logger.i(TAG, "removeJettyFolder() / dummy jetty folder - "
                            + (result ? "delete success" : "delete fail."));
                }
            }
        }
    }

    /**
     * The share folder is emptied before the server stops. An Exception is rethrown so the stopper
     * thread reports NOT_STOPPED, and mServer and sIsRunning keep their values. A
     * NoClassDefFoundError is only printed and the method returns normally, so the stopper thread
     * goes on to report STOPPED.
     */
    protected void stopWebService() throws Exception {
        try {
            removeShareContents();
            Logger.i(TAG, "web service stopping");
            mServer.stop();
            Logger.i(TAG, "web service stopped");
            mServer = null;
            sIsRunning = false;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        } catch (NoClassDefFoundError exception) {
            exception.printStackTrace();
        } finally {
            Logger.i(TAG, "Finally stopped");
        }
    }

    /**
     * Given to in-process clients by onBind; getService is package-private and returns the running
     * service instance.
     */
    public class LocalBinder extends Binder {
        WebServerService getService() {
            return WebServerService.this;
        }
    }

    /**
     * Starting the service runs onCreate the first time and then onStart, which launches the
     * server.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, WebServerService.class);
        context.startService(intent);
    }

    /**
     * Returns the boolean from Context.stopService, which is true when a running service was
     * stopped; onDestroy then begins the server stop.
     */
    public static boolean stopService(Context context) {
        return context.stopService(new Intent(context, WebServerService.class));
    }

    /**
     * Sends STARTING, starts the server, sends STARTED, then cleans up jetty- folders. Any
     * Exception, including one from the cleanup after STARTED, leads to NOT_STARTED.
     */
    public class WebServiceStarterThread extends Thread {
        Handler _handler;

        public WebServiceStarterThread(Handler handler) {
            _handler = handler;
        }

        @Override
        public void run() {
            try {
                sendMessage(WEB_SERVER_STATUS_STARTING);
                startWebService();
                sendMessage(WEB_SERVER_STATUS_STARTED);

                removeJettyFolder();

                Logger.i(TAG, "web service started");
            } catch (Exception e) {
                sendMessage(WEB_SERVER_STATUS_NOT_STARTED);
                Logger.e(TAG, "Error starting web service");

            }
        }

        /**
         * Packs the state under the key "state", which mHandler reads back.
         */
        public void sendMessage(int state) {
            Message msg = _handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", state);
            msg.setData(b);
            _handler.sendMessage(msg);
        }
    }

    /**
     * Sends STOPPING, then runs stopWebService; STOPPED follows only if that call returns
     * normally, and a thrown Exception leads to NOT_STOPPED.
     */
    public class WebServiceStopperThread extends Thread {
        Handler _handler;

        public WebServiceStopperThread(Handler handler) {
            _handler = handler;
        }

        @Override
        public void run() {
            try {
                sendMessage(WEB_SERVER_STATUS_STOPPING);
                stopWebService();
                Logger.i(TAG, "web service stopped");
                sendMessage(WEB_SERVER_STATUS_STOPPED);
            } catch (Exception exception) {
                sendMessage(WEB_SERVER_STATUS_NOT_STOPPED);
                Logger.e(TAG, "Error stopping web service");
            } catch (NoClassDefFoundError exception) {
                exception.printStackTrace();
            }
        }

        public void sendMessage(int state) {
            Message msg = _handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", state);
            msg.setData(b);
            _handler.sendMessage(msg);
        }
    }

    /**
     * Built when the service object is created on the main thread, so handleMessage runs there and
     * can send broadcasts. STARTED broadcasts the connectors' string forms and STOPPED broadcasts
     * a bare intent; the other states are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int state = b.getInt("state");

            switch (state) {
            case WEB_SERVER_STATUS_STARTED:
                Intent startIntent = new Intent(INTENT_ACTION_WEB_SERVER_START);
                // The category is the literal "default", so a receiver must list exactly that
                // string to match.
                startIntent.addCategory("default");
                // Reads mServer when the message is handled, so it uses whatever server is current
                // at that moment.
                Connector[] connectors = mServer.getConnectors();
                if (null != connectors) {
                    String[] strUrls = new String[connectors.length];
                    for (int i = 0; i < connectors.length; i++) {
                        strUrls[i] = connectors[i].toString();
                    }
                    startIntent.putExtra("connectors", strUrls);
                }
                sendBroadcast(startIntent);
                break;

            case WEB_SERVER_STATUS_NOT_STOPPED:
                break;

            case WEB_SERVER_STATUS_STOPPED:
                Intent stopIntent = new Intent(INTENT_ACTION_WEB_SERVER_STOP);
                stopIntent.addCategory("default");

                sendBroadcast(stopIntent);
                break;

            case WEB_SERVER_STATUS_NOT_STARTED:
                break;

            case WEB_SERVER_STATUS_STARTING:
                break;

            case WEB_SERVER_STATUS_STOPPING:
                break;
            }
        }
    };
}
