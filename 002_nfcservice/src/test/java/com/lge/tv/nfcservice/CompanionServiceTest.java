package com.lge.tv.nfcservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.RemoteException;

import com.lge.tv.nfcservice.activity.TestActivity;
import com.lge.tv.nfcservice.webserver.WebServerService;
import com.lge.tv.nfcservice.webserver.servlet.FileServerServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanionServiceTest {
	static final String ACTION = "com.lge.tv.nfcservice.intent.action.NFC_SERVICE";

	private Application mApplication;
	private ServiceHost mHost;
	private INfcServiceManager mManager;

	@Before
	public void setUp() {
		mApplication = RuntimeEnvironment.getApplication();
		mHost = new ServiceHost(mApplication);
		// Lets a bind by the action string reach NfcService, as TestActivity's bind does.
		mHost.install(ACTION, NfcService.class);
	}

	@After
	public void tearDown() throws Exception {
		// mManager stays null in tests that never took it, and then nothing is stopped.
		if (mManager != null && mManager.isRunningWebServer()) {
			mManager.stopWebServer();
			mHost.serveUntil(() -> !WebServerService.isRunning(), 10000);
		}
	}

	@Test
	public void testActivityBindsByActionAndStartsTheWebServer() throws Exception {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// Building TestActivity alone is enough to start the server; up to 20 s are allowed.
		assertTrue(mHost.serveUntil(WebServerService::isRunning, 20000));
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());
		mManager = NfcServiceManagerImpl.getInstance(mApplication);
		assertTrue(mManager.isRunningWebServer());
		// The start also shows up as the START broadcast.
		assertTrue(mHost.serveUntil(() -> broadcast(WebServerService.INTENT_ACTION_WEB_SERVER_START) != null, 5000));
	}

	@Test
	public void servesAFileByItsAbsolutePathAndStopEmptiesTheShareFolder() throws Exception {
		startServer();
		File share = new File(WebServerService.sWebServerHomeDirectory, ".share");
		File file = new File(share, "photo-1.jpg");
		// 70000 random bytes seeded with 1, so the content is the same on every run.
		byte[] bytes = new byte[70000];
		new java.util.Random(1).nextBytes(bytes);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// The URL path is the file's absolute path, which the servlet looks up directly; that same
		// path is then kept as the last streaming path.
		assertArrayEquals(bytes, get(file.getAbsolutePath()));
		assertEquals(file.getAbsolutePath(), FileServerServlet.getLastStreamingFilePath());
		// files outside external storage are not served
		File own = new File(mApplication.getFilesDir(), "own.txt");
		Files.write(own.toPath(), bytes);
		// A plain connection, since get would fail on the 404 this case expects.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:12150" + own.getAbsolutePath()).openConnection();
		assertEquals(404, connection.getResponseCode());

		mManager.stopWebServer();
		assertTrue(mHost.serveUntil(() -> broadcast(WebServerService.INTENT_ACTION_WEB_SERVER_STOP) != null, 10000));
		assertFalse(mManager.isRunningWebServer());
		// Stopping leaves the .share folder empty, so the written file is gone.
		assertEquals(0, share.listFiles().length);
	}

	@Test
	public void webSocketOfTheTv() throws Exception {
		startServer();
		assertFalse(mManager.isConnectedTv());
		// an app without the companion's permission does not hear the TV's messages
		List<Intent> heard = new ArrayList<>();
		mApplication.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter("com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE"));
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Opening the socket makes the service send OPEN_WEB_SOCKET and report the TV as
		// connected.
		WebSocket.Connection connection = connect(received);
		assertTrue(mHost.serveUntil(() -> broadcast("com.lge.intent.action.OPEN_WEB_SOCKET") != null, 5000));
		assertTrue(mManager.isConnectedTv());

		mManager.sendMessage("{\"packet\":\"push\"}");
		assertEquals("{\"packet\":\"push\"}", received.poll(5, TimeUnit.SECONDS));
		// The service sends the heartbeat text back unchanged.
		connection.sendMessage("heartbeat 1");
		assertEquals("heartbeat 1", received.poll(5, TimeUnit.SECONDS));
		// check_alive and the heartbeat stay inside the service: only the control packet is
		// broadcast, exactly once, with its text in the extra.
		connection.sendMessage("check_alive");
		connection.sendMessage("{\"packet\":\"control\"}");
		assertTrue(mHost.serveUntil(() -> broadcast("com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE") != null, 5000));
		Intent message = broadcast("com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE");
		assertEquals("{\"packet\":\"control\"}", message.getStringExtra("com.lge.intent.extra.RECEIVE_WEB_SOCKET_MESSAGE"));
		long messages = shadowOf(mApplication).getBroadcastIntents().stream()
				.filter(i -> "com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE".equals(i.getAction())).count();
		assertEquals(1, messages);
		// The receiver registered without the permission heard none of it.
		assertTrue(heard.isEmpty());

		connection.close();
		assertTrue(mHost.serveUntil(() -> broadcast("com.lge.intent.action.CLOSE_WEB_SOCKET") != null, 5000));
		assertFalse(mManager.isConnectedTv());
	}

	@Test
	public void silentTvIsAskedIfAliveAndThenClosed() throws Exception {
		startServer();
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		connect(received);
		// A client that sends nothing gets check_alive within 20 s and is then closed within the
		// next 10 s.
		assertEquals("check_alive", received.poll(20, TimeUnit.SECONDS));
		assertTrue(mHost.serveUntil(() -> broadcast("com.lge.intent.action.CLOSE_WEB_SOCKET") != null, 10000));
		assertFalse(mManager.isConnectedTv());
	}

	private void startServer() throws RemoteException {
		mManager = NfcServiceManagerImpl.getInstance(mApplication);
		mManager.startWebServer();
		assertTrue(mHost.serveUntil(WebServerService::isRunning, 20000));
		assertNotNull(Environment.getExternalStorageDirectory());
	}

	private WebSocket.Connection connect(BlockingQueue<String> received) throws Exception {
		WebSocketClientFactory factory = new WebSocketClientFactory();
		factory.start();
		// open waits up to 5 s for the connection, and every text frame goes into received for
		// poll.
		return factory.newWebSocketClient().open(new URI("ws://127.0.0.1:12151/"), new WebSocket.OnTextMessage() {
			public void onOpen(Connection connection) {
			}

			public void onClose(int closeCode, String message) {
			}

			public void onMessage(String data) {
				received.add(data);
			}
		}, 5, TimeUnit.SECONDS);
	}

	private Intent broadcast(String action) {
		// Returns the first matching broadcast since the test began, or null.
		for (Intent intent : shadowOf(mApplication).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	static byte[] get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:12150" + path).openConnection();
		// Any status other than 200 fails the test with the path and the code.
		if (connection.getResponseCode() != 200) {
			fail("GET " + path + ": " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
