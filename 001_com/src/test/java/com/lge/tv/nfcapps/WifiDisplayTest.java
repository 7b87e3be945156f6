/*
 * Drives the launch through MainActivity, the function select screen and WfdOnDialogActivity while
 * posting sticky state broadcasts and setting the wlan.lge.wifidisplay property. It then checks
 * what the app sends: broadcasts recorded by the shadow application and initWfd commands recorded
 * by the StandInTv on 10.203.0.1. paired() puts a selected, connected and authorized unit for that
 * TV into BasePie and NfcDeviceInfo, which the screens read. All of that lives in statics, so
 * tearDown resets BasePie, SvcCheck, MainActivity's flag, the UUIDs and the popups after each
 * test.
 */
package com.lge.tv.nfcapps;

import static com.lge.tv.nfcapps.WifiDirectTest.click;
import static com.lge.tv.nfcapps.WifiDirectTest.idle;
import static com.lge.tv.nfcapps.WifiDirectTest.idleFor;
import static com.lge.tv.nfcapps.WifiDirectTest.popupTitle;
import static com.lge.tv.nfcapps.TvScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.nfc.FunctionSelectActivity;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.nfc.SvcCheck;
import com.lge.tv.nfcapps.nfc.TagActivity;
import com.lge.tv.nfcapps.nfc.TagOnReadyActivity;
import com.lge.tv.nfcapps.nfc.WfdOffDialogActivity;
import com.lge.tv.nfcapps.nfc.WfdOnDialogActivity;
import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.StandInTv;

/**
 * Wi-Fi Display (Miracast) on and off, and the feature flags that pick the screens. The test plays
 * LG's Wi-Fi Display manager: its sticky WFD_STATE_CHANGED broadcast and the system property
 * wlan.lge.wifidisplay. The paired TV is the stand-in TV on 10.203.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDisplayTest {
	/**
	 * Prefix of the action names; each action is built as WFD plus its suffix.
	 */
	static final String WFD = "com.lge.systemservice.core.wfdmanager.";

	private PhoneHost host;
	private StandInTv tv;
	/**
	 * Filled by the TV's initWfd handler with each request body, which answers with initWfdAnswer
	 * as its status; both are shared with that handler, hence the concurrent list and the volatile
	 * field.
	 */
	private final List<String> initWfd = new CopyOnWriteArrayList<>();
	/**
	 * 200 accepts the command; a test sets 500 to have the TV refuse it.
	 */
	private volatile int initWfdAnswer = 200;

	@Before
	public void setUp() throws Exception {
		host = new PhoneHost();
		tv = new StandInTv("10.203.0.1");
		tv.setCommandHandler("initWfd", (name, body) -> {
			initWfd.add(body);
			return initWfdAnswer;
		});
		tv.start();
	}

	@After
	public void tearDown() {
		tv.stop();
		BasePie.init();
		SvcCheck.resetSvc();
		SvcCheck.setVideoPlaying(false);
		MainActivity.resetWfdRunnging();
		NfcDeviceInfo.getInstance().setUUID(null, null, null);
		WifiDirectTest.closePopups();
	}

	@Test
	public void dragUpTurnsWifiDisplayOnToThePairedTv() throws Exception {
		launch("both");
		paired();
		Activity select = host.start(new Intent(host.application, FunctionSelectActivity.class));
		dragUp(select);
		Activity dialog = host.next();
		assertTrue(dialog instanceof WfdOnDialogActivity);
		// The first WFD_ENABLE broadcast carries connected_udn built from the paired unit's ids.
		Intent enable = broadcasts(WFD + "WFD_ENABLE").get(0);
		assertEquals("uuid:wfd-0001-wlan0;~:LG TV", enable.getStringExtra("connected_udn"));

		// State 4 is what leads to the initWfd command, and until polls for the TV to record it.
		wfdState(4);
		until(() -> !initWfd.isEmpty());
		// The body is also the assertion message, so a mismatch prints it.
		assertTrue(initWfd.get(0), initWfd.get(0).contains("<api type=\"command\"><name>initWfd</name>"
				+ "<sessionUri>rtsp://10.203.0.2:8554</sessionUri><deviceName>robolectric</deviceName>"
				+ "<keepP2pConnection>false</keepP2pConnection></api>"));

		// State 5 shows the connected text; 2 s later the dialog finishes, and no WFD_DISABLE is
		// sent.
		wfdState(5);
		assertEquals(dialog.getString(R.string.miracast_connected), text(dialog, R.id.textView2_wfd_on_dialog));
		idleFor(2);
		assertTrue(dialog.isFinishing());
		assertTrue(broadcasts(WFD + "WFD_DISABLE").isEmpty());
	}

	@Test
	public void wifiDisplayCancelledRefusedOrTimedOut() throws Exception {
		launch("both");
		paired();
		// back asks to cancel; yes disables
		ActivityController<WfdOnDialogActivity> screen = openWfdOn();
		screen.get().onBackPressed();
		assertEquals(host.application.getString(R.string.wfdon_miracast_cancel), popupTitle());
		click(R.id.popup_dialog_button_2);
		// Counts are cumulative over the test, so the total goes from 1 here to 2 after the
		// refusal.
		assertEquals(1, broadcasts(WFD + "WFD_DISABLE").size());
		close(screen);

		// the TV refuses initWfd
		initWfdAnswer = 500;
		screen = openWfdOn();
		wfdState(4);
		until(() -> host.application.getString(R.string.wfd_connection_failed).equals(popupTitle()));
		click(R.id.popup_dialog_button_1);
		assertEquals(2, broadcasts(WFD + "WFD_DISABLE").size());
		close(screen);

		// the TV takes it, but Miracast does not come up within 30 s (state 4 is still on)
		initWfdAnswer = 200;
		initWfd.clear();
		ActivityController<WfdOnDialogActivity> last = openWfdOn();
		until(() -> !initWfd.isEmpty());
		// 29 s without the popup and one more second with it pin the timeout at 30 s of looper
		// time.
		idleFor(29);
		assertFalse(host.application.getString(R.string.wfd_connection_failed).equals(popupTitle()));
		idleFor(1);
		assertEquals(host.application.getString(R.string.wfd_connection_failed), popupTitle());
	}

	@Test
	public void wifiDisplayStateAtLaunchOffersOffOrDisables() throws Exception {
		// Posted before launch; being sticky, it reaches MainActivity, which opens the off dialog
		// instead of a tag screen.
		wfdState(5);
		launch("both");
		Activity off = host.next();
		assertTrue(off instanceof WfdOffDialogActivity);
		// Button 1 disables and closes the off dialog.
		off.findViewById(R.id.popup_dialog_button_1).performClick();
		idle();
		assertEquals(1, broadcasts(WFD + "WFD_DISABLE").size());
		assertTrue(off.isFinishing());

		// States 1 to 4 each disable at launch and go on to TagActivity; the count is 1 from above
		// plus one per pass, so 4 after state 3.
		for (int state = 1; state <= 4; state++) {
			wfdState(state);
			launch("both");
			assertEquals(1 + state, broadcasts(WFD + "WFD_DISABLE").size());
			assertTrue(host.next() instanceof TagActivity);
		}
	}

	@Test
	public void featureFlagsPickTheScreens() throws Exception {
		// With both, Wi-Fi Display and the remote app are supported, push control is not, and no
		// video is playing; the tag-on-ready button then opens FunctionSelectActivity.
		launch("both");
		assertTrue(SvcCheck.isWfdSupported());
		assertTrue(SvcCheck.isRemoteAppSupported());
		assertFalse(SvcCheck.isPushControlSupported());
		assertFalse(SvcCheck.isVideoPlaying());
		paired();
		host.start(new Intent(host.application, TagOnReadyActivity.class)).findViewById(R.id.btn_act_tag_on_ready1).performClick();
		assertEquals(FunctionSelectActivity.class.getName(), nextStarted());

		// the video player's screen on top, and Wi-Fi Display only as "direct"
		ActivityManager.RunningTaskInfo player = new ActivityManager.RunningTaskInfo();
		player.topActivity = new ComponentName("com.lge.videoplayer", "com.lge.videoplayer.player.MediaView");
		shadowOf((ActivityManager) host.application.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(player));
		// With direct, Wi-Fi Display counts as unsupported: the same button starts the remote
		// app's MainActivity, and the drag opens ContentsGridActivity instead of the Wi-Fi Display
		// dialog.
		launch("direct");
		assertFalse(SvcCheck.isWfdSupported());
		assertTrue(SvcCheck.isVideoPlaying());
		assertFalse(SvcCheck.isPushControlSupported());
		paired();
		host.start(new Intent(host.application, TagOnReadyActivity.class)).findViewById(R.id.btn_act_tag_on_ready1).performClick();
		assertEquals("com.lge.tv.remoteapps.MainActivity", nextStarted());
		dragUp(host.start(new Intent(host.application, FunctionSelectActivity.class)));
		assertEquals(ContentsGridActivity.class.getName(), nextStarted());
	}

	/** The launcher's start; the screen finishes itself, and Android then ends it. */
	private void launch(String wifiDisplay) {
		// Set before the activity is built, so the launch reads this value.
		ShadowSystemProperties.override("wlan.lge.wifidisplay", wifiDisplay);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(host.application, MainActivity.class.getName());
		// setup runs create, start and resume, and idle lets posted work run before the finish
		// check.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		assertTrue(main.get().isFinishing());
		close(main);
	}

	/** The state pairing leaves: the TV paired and connected, its ids known. */
	private void paired() {
		DiscoveredDeviceUnit unit = new DiscoveredDeviceUnit();
		// The unit is filled from the running TV's fields and used as both the selected and the
		// connected device.
		unit.setInfo("LG TV", "42LM7600", tv.address, tv.port, tv.uuid, tv.rodpId, tv.miraCastId, tv.key, tv.ethMac, tv.wlanMac);
		unit.setTVStatus("wlan0", "enable", false, true, false);
		BasePie.setSelectedDeviceUnit(unit);
		BasePie.setConnectedDeviceUnit(unit);
		BasePie.isAuthorized = true;
		NfcDeviceInfo.getInstance().setUUID(unit.rodpid, unit.uuid, unit.wfdid);
	}

	private ActivityController<WfdOnDialogActivity> openWfdOn() {
		// Built with no intent; a sticky state already posted reaches it when it registers during
		// setup.
		ActivityController<WfdOnDialogActivity> screen = Robolectric.buildActivity(WfdOnDialogActivity.class).setup();
		idle();
		return screen;
	}

	private static void close(ActivityController<? extends Activity> screen) {
		// Pause, stop and destroy in order, then idle, so the screen is gone before the next one
		// opens.
		screen.pause().stop().destroy();
		idle();
	}

	@SuppressWarnings("deprecation")
	private void wfdState(int state) {
		// Sticky, so a screen that registers later, such as MainActivity at launch, receives the
		// last state.
		host.application.sendStickyBroadcast(new Intent(WFD + "WFD_STATE_CHANGED").putExtra("wfd_state", state));
		idle();
	}

	private List<Intent> broadcasts(String action) {
		// Scans every broadcast the app has sent since the test began, so counts taken from it are
		// cumulative.
		List<Intent> sent = new CopyOnWriteArrayList<>();
		for (Intent intent : shadowOf(host.application).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) sent.add(intent);
		}
		return sent;
	}

	private String nextStarted() {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
		// next start.
		return shadowOf(host.application).getNextStartedActivity().getComponent().getClassName();
	}

	/** Drags the handle up from the lower half, past the point that picks phone to TV. */
	private static void dragUp(Activity select) {
		// Down at y 1300, moves to 1280 and then 1000 at 10 ms steps, up at 1000 after 50 ms: 300
		// px upward in all, at x 100.
		View handle = select.findViewById(R.id.btn_ch_down);
		long t = SystemClock.uptimeMillis();
		float[] ys = { 1300, 1280, 1000 };
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			handle.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
