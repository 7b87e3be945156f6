/*
 * A test helper that puts StandInTv servers on the phone's Wi-Fi and walks PhoneHost through the
 * launcher, the tag screen and a tag read to the device-scan activity. Activities the app starts
 * are recorded by Robolectric, so started() and open() wait for the next recorded intent, and
 * open() starts it. until() is the common wait, idling the main looper while background threads
 * work. Scan controllers and TVs are kept in lists so stop() can pause and stop them after each
 * test.
 */
package com.lge.tv.nfcapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.tv.nfcapps.DeviceScans.DeviceScanActivity;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.StandInTv;

/**
 * The phone with stand-in TVs on its Wi-Fi: opens the scan screen as the app does after a tag
 * is read, waits on what the app does in the background, and reads and presses what the screens show.
 */
class TvScreens {
	final PhoneHost host = new PhoneHost();
	final List<StandInTv> tvs = new ArrayList<StandInTv>();
	private final List<ActivityController<DeviceScanActivity>> scans = new ArrayList<ActivityController<DeviceScanActivity>>();

	/** A TV on the namespace's first (n = 1) or second (n = 2) TV address. */
	StandInTv tv(int n, String name) throws IOException {
		// Any n other than 1 gets the second address; n also fills the ids, MACs and key, so n = 2
		// gives key 223456.
		StandInTv tv = new StandInTv(n == 1 ? "10.203.0.1" : "10.203.0.3");
		tv.friendlyName = name;
		tv.uuid = "udap-tv-" + n;
		tv.rodpId = "rodp-" + n;
		tv.ethMac = "00:e0:91:00:0" + n + ":01";
		tv.wlanMac = "00:e0:91:00:0" + n + ":02";
		tv.key = n + "23456";
		tv.start();
		tvs.add(tv);
		return tv;
	}

	/** Stops the TVs, and the scans as leaving their screens does, so none outlives the test. */
	void stop() {
		for (ActivityController<DeviceScanActivity> scan : scans) scan.pause();
		for (StandInTv tv : tvs) tv.stop();
	}

	/** The launcher's start, a tag touched (a TV tag with these MACs and key, or a new tag), then the scan screen it leads to. */
	Activity scan(String eth, String wlan, String key, int tagged) {
		host.launch();
		host.next();
		PreferenceUtil.setNeverShowWelcome(true);
		byte[] payload = NfcTagTest.HEADER_PAYLOAD;
		if (tagged == NfcDeviceInfo.TAGGED) {
			// A TV tag appends "MAC", six bytes per MAC and the key to the header; ISO-8859-1
			// turns each char back into one byte, so the MACs stay raw bytes.
			payload = (new String(NfcTagTest.HEADER_PAYLOAD, StandardCharsets.ISO_8859_1) + "MAC" + macBytes(eth) + macBytes(wlan) + key)
					.getBytes(StandardCharsets.ISO_8859_1);
		}
		// The discovered-tag intent starts one activity, which starts another; the intent after
		// that must be the scan.
		host.start(host.discovered(NfcTagTest.tag(0x00, NfcTagTest.ULTRALIGHT_ATQA, NfcTagTest.appMessage(payload))));
		host.start(shadowOf(host.application).getNextStartedActivity());
		Intent intent = shadowOf(host.application).getNextStartedActivity();
		assertEquals(DeviceScanActivity.class.getName(), intent.getComponent().getClassName());
		// The scan is built through a controller, with setup() running it to resumed, so it can be
		// paused later.
		scans.add(Robolectric.buildActivity(DeviceScanActivity.class, intent).setup());
		shadowOf(Looper.getMainLooper()).idle();
		return scans.get(scans.size() - 1).get();
	}

	private static String macBytes(String mac) {
		StringBuilder bytes = new StringBuilder();
		for (String part : mac.split(":")) {
			// Each hex pair becomes one char from 0 to 255, e.g. "e0" becomes 224; a null MAC
			// would throw here, so only TAGGED scans call this.
			bytes.append((char) Integer.parseInt(part, 16));
		}
		return bytes.toString();
	}

	Activity scanNewTag() {
		return scan(null, null, null, NfcDeviceInfo.NEW_TAG);
	}

	/** "name / model" of each TV the scan screen lists, once it lists count of them. */
	static List<String> listed(Activity scan, int count) throws InterruptedException {
		ListView list = scan.findViewById(R.id.device_list);
		// Waits for exactly count rows, so a list that grows past count times out.
		until(() -> list.getCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Each row is rendered afresh by the adapter and its visible texts are joined, giving
			// "name / model".
			names.add(String.join(" / ", texts(list.getAdapter().getView(i, null, list))));
		}
		return names;
	}

	/** The next activity the app starts, own or another app's. */
	Intent started() throws InterruptedException {
		// peek leaves the intent in place; get then consumes it, so each started intent is
		// returned once.
		until(() -> shadowOf(host.application).peekNextStartedActivity() != null);
		return shadowOf(host.application).getNextStartedActivity();
	}

	/** Opens the next activity the app starts. */
	Activity open() throws InterruptedException {
		return host.start(started());
	}

	/** Runs the main looper until done, for at most 15 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The 10 ms sleep lets background threads, such as network replies, make progress
			// between idles.
			Thread.sleep(10);
		}
	}

	/** The two-button popup showing last, once there is one. */
	static Dialog popup() throws InterruptedException {
		until(() -> showingPopup() != null);
		return showingPopup();
	}

	private static Dialog showingPopup() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first; only a showing dialog with the second text view counts as the
		// two-button popup.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.popup_dialog_text2) != null) return shown.get(i);
		}
		return null;
	}

	static String popupText() throws InterruptedException {
		return ((TextView) popup().findViewById(R.id.popup_dialog_text2)).getText().toString();
	}

	/** Presses a popup button: 1 or 2. */
	static void popupButton(int n) throws InterruptedException {
		popup().findViewById(n == 1 ? R.id.popup_dialog_button_1 : R.id.popup_dialog_button_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the keys of a key pad: digits, "<" for delete, "OK". */
	static void type(Activity pairing, String... keys) {
		for (String key : keys) {
			View button = find(pairing.findViewById(R.id.linearLayout_pairing), key);
			assertNotNull(key, button);
			button.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String key) {
		// "<" matches the first ImageButton in depth-first order; other keys match a Button by its
		// exact text.
		if (view instanceof ImageButton && key.equals("<")
				|| view instanceof Button && ((Button) view).getText().toString().equals(key)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts shown in a view, in order, empty ones left out. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Only the view's own visibility is checked, so a visible TextView inside a hidden parent
		// is still collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
