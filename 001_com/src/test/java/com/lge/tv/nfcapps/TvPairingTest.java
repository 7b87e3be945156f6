/*
 * Robolectric tests of pairing the phone with a TV served by StandInTv: typing the key on the pad,
 * pairing from a tag that carries the key, the byebye and hello on leaving and returning, and the
 * screens reached afterwards. Each test has its own TvScreens, which starts the TVs, drives the
 * scan and opens each activity the app starts. The TV's received list records every command, so
 * the tests compare the pairing calls in order.
 */
package com.lge.tv.nfcapps;

import static com.lge.tv.nfcapps.TvScreens.listed;
import static com.lge.tv.nfcapps.TvScreens.popup;
import static com.lge.tv.nfcapps.TvScreens.popupButton;
import static com.lge.tv.nfcapps.TvScreens.popupText;
import static com.lge.tv.nfcapps.TvScreens.texts;
import static com.lge.tv.nfcapps.TvScreens.type;
import static com.lge.tv.nfcapps.TvScreens.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.DeviceScans.PairingAcitivy;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;
import com.lge.tv.nfcapps.nfc.FunctionSelectActivity;
import com.lge.tv.nfcapps.nfc.NFCDataManager;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.nfc.TagOnReadyActivity;
import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.StandInTv;

/**
 * Pairing with a stand-in TV by its key, from a tag, and what follows: the tag-ready and function
 * screens, the remote app hand-over, and the session's byebye and hello.
 */
@RunWith(RobolectricTestRunner.class)
public class TvPairingTest {
	private final TvScreens screens = new TvScreens();

	@After
	public void stopTvs() {
		screens.stop();
	}

	@Test
	public void keyTypedOnThePadPairsANewTag() throws Exception {
		StandInTv tv = screens.tv(1, "Living room TV");
		Activity pairing = pairingWithTheOnlyTv();
		EditText key = pairing.findViewById(R.id.edit_pairing_key);
		// OK on an empty key sends nothing to the TV: the expected calls below hold no hello for
		// it.
		type(pairing, "OK");
		type(pairing, "1", "1", "1", "OK");
		assertEquals(pairing.getString(R.string.pairing_not_match), popupText());
		// Button 1 of the mismatch popup closes it and clears the key field.
		popupButton(1);
		assertEquals("", key.getText().toString());
		// "<" deletes the last digit, so 1, 2, 9, delete, 3, 4, 5, 6 gives 123456, the key tv(1,
		// ...) gives this TV.
		type(pairing, "1", "2", "9", "<", "3", "4", "5", "6");
		assertEquals("123456", key.getText().toString());
		type(pairing, "OK");

		Activity ready = screens.open();
		assertTrue(ready instanceof TagOnReadyActivity);
		assertEquals(asList("pairing showKey", "pairing hello 111", "pairing hello 123456"), pairingCalls(tv));
		// A successful pairing from a new tag saves the TV's MACs, its key and the read tag's id,
		// and enables writing.
		assertTrue(PreferenceUtil.getWritableDataEnable());
		NFCDataManager.NfcData saved = PreferenceUtil.getSavePairedDevice();
		assertEquals(asList(tv.ethMac, tv.wlanMac, tv.key, NfcTagTest.TAG_ID),
				asList(saved.Wired_Mac_Address, saved.Wireless_Mac_Address, saved.Paring_Key, saved.tag_id));

		ready.findViewById(R.id.btn_act_tag_on_ready1).performClick();
		assertRemoteApp(screens.started(), tv);
	}

	@Test
	public void silentTvOffersRetryAndRescanAndBackHidesTheKey() throws Exception {
		StandInTv tv = screens.tv(1, "Living room TV");
		// With every hello answered by this handler's 0, the app shows the not-responding popup
		// with retry and rescan buttons.
		tv.setCommandHandler("hello", (name, body) -> 0);
		Activity pairing = pairingWithTheOnlyTv();
		type(pairing, "1", "2", "3", "4", "5", "6", "OK");
		assertEquals(asList(pairing.getString(R.string.pairingbase_tv_not_respond), pairing.getString(R.string.btn_try_again),
				pairing.getString(R.string.btn_rescan)), texts(popup().getWindow().getDecorView()));
		popupButton(1);
		pairing.onBackPressed();
		assertTrue(tv.waitFor("pairing hideKey", 5000));
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void tagPairsWithItsStoredKeyOrTellsOfAChangedKey() throws Exception {
		StandInTv tv = screens.tv(1, "Living room TV");
		pairFromTag(tv);
		assertRemoteApp(screens.started(), tv);
		// The tag's key 123456 equals this TV's key, so the app sends one hello with it and no
		// showKey, unlike pairing from a new tag.
		assertEquals(asList("pairing hello 123456"), pairingCalls(tv));

		// The key stored in the tag no longer matches, so the same tag now leads to the
		// key-changed popup.
		tv.key = "654321";
		pairFromTag(tv);
		assertEquals(screens.host.application.getString(R.string.pairing_key_changed), popupText());
	}

	@Test
	public void leavingSaysByebyeAndComingBackSaysHello() throws Exception {
		StandInTv tv = screens.tv(1, "Living room TV");
		tv.tvEvent = "NC4.0 SU1";
		pairFromTag(tv);
		// FunctionSelectActivity is built from the intent the app started, through a controller so
		// the test can pause and resume it.
		ActivityController<FunctionSelectActivity> select = Robolectric.buildActivity(FunctionSelectActivity.class, screens.started()).setup();
		assertTrue(BasePie.isAuthorized);

		// Importance is set before each lifecycle call: cached plus pause must send byebye and
		// leave the TV unpaired, and foreground plus resume must pair again.
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		select.pause();
		assertTrue(tv.waitFor("pairing byebye", 5000));
		until(() -> !tv.paired);
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		select.resume();
		until(() -> BasePie.isAuthorized && tv.paired);
		assertEquals(asList("pairing hello 123456", "pairing byebye", "pairing hello 123456"), pairingCalls(tv));
	}

	@Test
	public void tagOnReadyLeadsToTheFunctionsAndTheirHandles() throws Exception {
		StandInTv tv = screens.tv(1, "Living room TV");
		tv.tvEvent = "NC4.0 SU1";
		type(pairingWithTheOnlyTv(), "1", "2", "3", "4", "5", "6", "OK");
		Activity ready = screens.open();
		ready.findViewById(R.id.btn_act_tag_on_ready1).performClick();
		Activity select = screens.open();
		assertTrue(select instanceof FunctionSelectActivity);

		// Dragging the handle up (y 1500 to 1200) opens the contents grid; dragging down (100 to
		// 400) hands over to the remote app.
		drag(select, 1500, 1200);
		assertEquals(ContentsGridActivity.class.getName(), screens.started().getComponent().getClassName());
		// started() only reads the grid's intent without opening it, so a new function screen is
		// opened for the second drag.
		select = screens.host.start(new Intent(select, FunctionSelectActivity.class));
		drag(select, 100, 400);
		assertRemoteApp(screens.started(), tv);
	}

	/** A new tag read, the scan finds the one TV, and at its end opens pairing with it. */
	private Activity pairingWithTheOnlyTv() throws Exception {
		listed(screens.scanNewTag(), 1);
		// Advancing the main looper 8 s lets the scan run to its end, which is when it opens
		// pairing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		Activity pairing = screens.open();
		assertTrue(pairing instanceof PairingAcitivy);
		assertTrue(screens.tvs.get(0).waitFor("pairing showKey", 5000));
		return pairing;
	}

	/** A tag written with this TV: the scan picks it and pairing sends the tag's key by itself. */
	private void pairFromTag(StandInTv tv) throws Exception {
		// The tag carries this TV's MACs and the key 123456, which matches only while tv.key is
		// unchanged.
		screens.scan(tv.ethMac, tv.wlanMac, "123456", NfcDeviceInfo.TAGGED);
		assertTrue(screens.open() instanceof PairingAcitivy);
		// 600 ms of looper time lets pairing send the tag's key without any key typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static List<String> pairingCalls(StandInTv tv) {
		List<String> calls = new ArrayList<String>();
		// tv.received is copied before the loop so entries the TV adds meanwhile can't disturb the
		// iteration; only commands starting with "pairing " are kept.
		for (String entry : new ArrayList<String>(tv.received)) {
			if (entry.startsWith("pairing ")) calls.add(entry);
		}
		return calls;
	}

	private static void assertRemoteApp(Intent intent, StandInTv tv) {
		assertEquals("com.lge.tv.remoteapps.MainActivity", intent.getComponent().getClassName());
		// The port is compared as an int extra that defaults to 0, so a missing port fails unless
		// the TV's port is 0.
		assertEquals(asList(tv.address, tv.key, tv.modelName, tv.port, tv.rodpId), asList(intent.getStringExtra("IPAddress"),
				intent.getStringExtra("pairingKey"), intent.getStringExtra("modelName"), intent.getIntExtra("port", 0), intent.getStringExtra("uuid")));
	}

	/** The app's process in the foreground or, as after the home key, not. */
	private void setImportance(int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = screens.host.application.getPackageName();
		process.importance = importance;
		ActivityManager manager = (ActivityManager) screens.host.application.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(asList(process));
	}

	/** Drags the function screen's handle from one height to another. */
	private static void drag(Activity select, float fromY, float toY) {
		View handle = select.findViewById(R.id.btn_ch_down);
		// Down, move and up at times 0, 10 and 20 ms, all at x 100, make one vertical drag; the
		// looper is idled afterwards so the start it triggers is recorded.
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
