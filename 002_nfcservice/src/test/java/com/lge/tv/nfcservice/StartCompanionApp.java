/*
 * Runs the app by hand rather than testing it. It installs NfcService in a ServiceHost, sets up
 * TestActivity, waits for the web server and prints the screen, the start button's state and the
 * addresses of the file server and the web socket. It then keeps serving so those addresses stay
 * reachable.
 */
package com.lge.tv.nfcservice;

import android.widget.Button;

import com.lge.tv.nfcservice.activity.TestActivity;
import com.lge.tv.nfcservice.utils.Utils;
import com.lge.tv.nfcservice.webserver.WebServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the companion app launched as the launcher does, serving for -Dserve.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCompanionApp {
	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.install(CompanionServiceTest.ACTION, NfcService.class);
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The result is not asserted, so the lines below print even if the server never came up
		// within 20 s.
		host.serveUntil(WebServerService::isRunning, 20000);
		String ip = Utils.getLocalIpAddress(activity);
		System.out.println("screen: " + activity.getClass().getSimpleName() + ", start enabled: "
				+ ((Button) activity.findViewById(R.id.button_start)).isEnabled());
		System.out.println("web server running: " + WebServerService.isRunning() + ", files on http://" + ip + ":"
				+ WebServerService.WEB_SERVER_SHARE_PORT + "/<absolute path>, TV web socket on ws://" + ip + ":"
				+ WebServerService.WEB_SERVER_WEB_SOCKET_PORT + "/, home " + WebServerService.sWebServerHomeDirectory);
		long seconds = Long.getLong("serve.seconds", 60);
		// The condition never holds, so this serves for the whole time and then returns; 60 s
		// unless -Dserve.seconds is given, and -Dserve.seconds=300 gives 5 minutes.
		host.serveUntil(() -> false, seconds * 1000);
	}
}
