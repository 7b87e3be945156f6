/*
 * Robolectric tests that drive the app's NFC screens end to end with tags held in memory. Each
 * test builds a tag, wraps it in a discovery intent through PhoneHost, and lets MainActivity read
 * it. It then checks the vibration, sounds, toasts, NfcDeviceInfo state, the message left on the
 * tag and the next screen the app asked for. Screens are opened only from the intents the app
 * queued, so each asked call also checks the order of requests. PhoneHost is rebuilt before every
 * test, and the static TagOn popup is closed after each one.
 */
package com.lge.tv.nfcapps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.tv.nfcapps.DeviceScans.DeviceScanActivity;
import com.lge.tv.nfcapps.nfc.HelpActivity;
import com.lge.tv.nfcapps.nfc.NFCDataManager;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.nfc.SettingsActivity;
import com.lge.tv.nfcapps.nfc.TagActivity;
import com.lge.tv.nfcapps.nfc.TagWriteActivity;
import com.lge.tv.nfcapps.nfc.TagWriteBeforeActivity;
import com.lge.tv.nfcapps.nfc.WelcomeActivity;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;

import Util.PopupUtil;

import com.lge.tv.remoteapps.RemoteAppsProvider;

import java.io.File;
import java.nio.file.Files;

import nfctag.MemoryTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tag jobs: tags touched to the phone as Android delivers them, and the tag initialisation
 * from Settings. Tags are stand-in NfcA tags (stubs/nfc) with the app's record on them.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {
	/**
	 * Every tag built here shares this id, so the id the app reads back is always TAG_ID, and the
	 * write intent carries these bytes.
	 */
	static final byte[] UID = { 0x04, (byte) 0xa1, 0x0b, 0x52, 0x3c, 0x6d, (byte) 0x80 };
	/** the first 8 bytes the READ of page 0 returns: the UID with its check byte 0x26 after the third */
	static final String TAG_ID = "04:a1:0b:26:52:3c:6d:80";
	/**
	 * With SAK 0x00, these are the answer-to-request bytes the app accepts as its tag type.
	 * foreignTagsAreRefused changes either value to get a refusal.
	 */
	static final byte[] ULTRALIGHT_ATQA = { 0x44, 0x00 };
	/**
	 * The mime type of the app's record, which appMessage puts before the application record.
	 */
	static final String MIME = "application/com.lge.tv.nfcapps";
	/** "LG TV" header (its space stored as 0), "MAC", wired and wireless MAC, pairing key */
	static final byte[] TV_PAYLOAD = { 'L', 'G', 0, 'T', 'V', 'M', 'A', 'C', 0x00, 0x1e, 0x75, (byte) 0xa0, 0x0b, 0x3c,
			0x00, 0x1e, 0x75, (byte) 0xa0, 0x0b, 0x3d, '8', '2', '4', '6', '1', '3' };
	/**
	 * The header alone. Read, it makes a new tag, and it is also what the Settings initialisation
	 * writes.
	 */
	static final byte[] HEADER_PAYLOAD = { 'L', 'G', 0, 'T', 'V' };

	/**
	 * Rebuilt by phone() before each test, and every helper below reaches the application through
	 * it.
	 */
	PhoneHost host;

	@Before
	public void phone() {
		host = new PhoneHost();
	}

	@After
	public void closePopups() {
		// PopupUtil keeps the TagOn dialog in a static field that outlives one test's application.
		// Closing it here stops the next test from seeing or dismissing it.
		PopupUtil.closeTagOnDialog();
	}

	static NdefMessage appMessage(byte[] payload) {
		// Two records: the app's mime record with the payload, then an application record naming
		// the package. NdefMessage compares its records for equality, so tests can compare a tag's
		// contents with an expected message.
		return new NdefMessage(NdefRecord.createMime(MIME, payload), NdefRecord.createApplicationRecord("com.lge.tv.nfcapps"));
	}

	/** An NTAG-sized tag (36 data pages) with the given message on it. */
	static MemoryTag tag(int sak, byte[] atqa, NdefMessage message) {
		return new MemoryTag(UID, sak, atqa, 40, message, false);
	}

	/** MainActivity takes the tag intent, parks it and relaunches itself; the relaunch reads the tag. */
	Activity touch(Intent intent) {
		host.start(intent);
		// asked checks that the relaunch targets MainActivity and takes it off the queue, so a
		// later asked sees the screen the read chose.
		return host.start(asked(MainActivity.class));
	}

	/** The screen the app asked for last, checked to be the given one. */
	Intent asked(Class<? extends Activity> type) {
		// getNextStartedActivity removes the intent it returns, so each call moves one step
		// through the app's start requests.
		Intent intent = shadowOf(host.application).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	<T extends Activity> ActivityController<T> open(Class<T> type) {
		// The screen is built from the intent the app itself queued, so extras such as the tag
		// arrive as they would in the app. setup runs the lifecycle through resume.
		ActivityController<T> controller = Robolectric.buildActivity(type, asked(type)).setup();
		// Runs whatever the screen posted to the main looper during setup before the test inspects
		// it.
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	static SoundPool sounds(Activity activity) {
		// Reads the activity's private SoundPool field named sp by reflection. Renaming that field
		// breaks these tests at run time, not at compile time.
		return ReflectionHelpers.getField(activity, "sp");
	}

	static boolean played(SoundPool sounds, int sound) {
		// The shadow records every resource played on the pool, so this is true if the sound
		// played at any point since the pool was made.
		return shadowOf(sounds).wasResourcePlayed(sound);
	}

	static String text(Dialog dialog, int id) {
		// Reads a TextView of a custom dialog, such as the TagOn popup's message or a button
		// label.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	boolean toasted(int text) {
		// Matches the exact text of any toast shown so far in the test, not just the latest one.
		return ShadowToast.showedToast(host.application.getString(text));
	}

	/**
	 * A tag carrying a full TV payload. The read vibrates for 300 ms, plays the ok sound, fills
	 * NfcDeviceInfo from the payload and leaves the tag unchanged, with no toast. Accepting the
	 * welcome screen sets the never-show flag, which the second touch then honours.
	 */
	@Test
	public void tvTagIsReadThenWelcomeThenScan() {
		// SAK 0x00, the accepted ATQA and the full payload: the tag type and content the app
		// reads.
		MemoryTag tv = tag(0x00, ULTRALIGHT_ATQA, appMessage(TV_PAYLOAD));
		Activity main = touch(host.discovered(tv));

		assertEquals(300, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(played(sounds(main), R.raw.ok));
		NfcDeviceInfo info = NfcDeviceInfo.getInstance();
		assertEquals(NfcDeviceInfo.TAGGED, info.isTagged());
		assertEquals("00:1e:75:a0:0b:3c", info.getWiredAddress());
		assertEquals("00:1e:75:a0:0b:3d", info.getWifiAddress());
		assertEquals("824613", info.getPairingkey());
		assertEquals(TAG_ID, info.getTagUuid());
		assertNull(ShadowToast.getLatestToast());
		// Reading must not write back, so the tag still holds exactly the message it started with.
		assertEquals(appMessage(TV_PAYLOAD), tv.message());

		// Welcome is the screen this read asked for, and open checks that.
		Activity welcome = open(WelcomeActivity.class).get();
		welcome.findViewById(R.id.btn_nfc_welcome_ok).performClick();
		assertTrue(PreferenceUtil.getNeverShowWelcome());
		// OK leads to the scan and closes the welcome screen.
		asked(DeviceScanActivity.class);
		assertTrue(welcome.isFinishing());

		// the next touch goes straight to the scan
		touch(host.discovered(tv));
		asked(DeviceScanActivity.class);
	}

	/**
	 * A tag holding only the header is taken as new and its id is recorded. Once a pairing has
	 * saved a TV under that id and armed the pending write, the next touch writes the TV payload,
	 * clears the flag and reads the tag as tagged.
	 */
	@Test
	public void headerOnlyTagIsNewThenTakesThePendingWrite() {
		// The header with no addresses: read as a new tag, with a toast and the ok sound.
		MemoryTag tag = tag(0x00, ULTRALIGHT_ATQA, appMessage(HEADER_PAYLOAD));
		Activity main = touch(host.discovered(tag));
		assertTrue(played(sounds(main), R.raw.ok));
		assertTrue(toasted(R.string.nfc_new_tag));
		assertEquals(NfcDeviceInfo.NEW_TAG, NfcDeviceInfo.getInstance().isTagged());
		assertEquals(TAG_ID, NfcDeviceInfo.getInstance().getTagUuid());
		asked(WelcomeActivity.class);

		// the pairing saved the TV with this tag's id and asked for the write at the next touch
		NFCDataManager.NfcData paired = new NFCDataManager.NfcData();
		// The saved id must equal the tag's own, or the pending write leaves the tag alone, as
		// payloadRules shows.
		paired.tag_id = NfcDeviceInfo.getInstance().getTagUuid();
		paired.Wired_Mac_Address = "00:1e:75:a0:0b:3c";
		paired.Wireless_Mac_Address = "00:1e:75:a0:0b:3d";
		paired.Paring_Key = "824613";
		PreferenceUtil.savePairedDevice(paired);
		PreferenceUtil.setWritableDataEnable(true);

		touch(host.discovered(tag));
		// The written message equals the one the first test's TV tag carries, byte for byte, which
		// ties the write format to the read format.
		assertEquals(appMessage(TV_PAYLOAD), tag.message());
		assertTrue(toasted(R.string.nfc_has_info));
		assertFalse(PreferenceUtil.getWritableDataEnable());
		assertEquals(NfcDeviceInfo.TAGGED, NfcDeviceInfo.getInstance().isTagged());
		assertEquals("824613", NfcDeviceInfo.getInstance().getPairingkey());
		asked(WelcomeActivity.class);
	}

	/**
	 * A tag of another type is refused by its SAK or ATQA before its records matter. A tag of the
	 * right type with the app's mime type but a wrong header is offered for rewriting. An intent
	 * with no tag asks the user to touch again.
	 */
	@Test
	public void foreignTagsAreRefused() {
		// another kind of tag (a MIFARE Classic) carrying the app's record
		Activity main = touch(host.discovered(tag(0x08, new byte[] { 0x04, 0x00 }, appMessage(TV_PAYLOAD))));
		assertTrue(toasted(R.string.nfc_another_tag));
		assertTrue(played(sounds(main), R.raw.error));
		// After the relaunch, a refused tag leads to no further screen.
		assertNull(shadowOf(host.application).getNextStartedActivity());
		// SAK 0 but another ATQA
		ShadowToast.reset();
		touch(host.discovered(tag(0x00, new byte[] { 0x04, 0x00 }, appMessage(TV_PAYLOAD))));
		assertTrue(toasted(R.string.nfc_another_tag));

		// the app's type but not the "LG TV" header: offered for writing
		MemoryTag other = tag(0x00, ULTRALIGHT_ATQA, appMessage("LG PC".getBytes()));
		main = touch(host.discovered(other));
		assertTrue(toasted(R.string.nfc_not_format));
		assertTrue(played(sounds(main), R.raw.error));
		// The read queues two requests for the write screen. Both are taken, and the second is
		// kept to check its tag extra.
		asked(TagWriteBeforeActivity.class);
		Intent write = asked(TagWriteBeforeActivity.class);
		// Being offered for writing does not write, so the tag keeps its foreign payload.
		assertEquals(appMessage("LG PC".getBytes()), other.message());
		assertArrayEquals(UID, ((Tag) write.getParcelableExtra(NfcAdapter.EXTRA_TAG)).getId());

		Intent noTag = host.discovered(other);
		// The same action without the tag extra, so the read cannot reach any tag.
		noTag.removeExtra(NfcAdapter.EXTRA_TAG);
		main = touch(noTag);
		assertTrue(toasted(R.string.nfc_retouch));
		assertTrue(played(sounds(main), R.raw.error));
	}

	/** The tag held to the phone while the write screen holds the foreground dispatch; the screen's sounds before. */
	SoundPool hold(ActivityController<TagWriteActivity> screen, MemoryTag memoryTag) throws Exception {
		SoundPool sounds = sounds(screen.get());
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host.application);
		// The write screen must hold the foreground dispatch, or the pending intent sent below
		// would not reach it.
		assertEquals(screen.get(), shadowOf(adapter).getEnabledActivity());
		Tag tag = memoryTag.touch();
		Intent found = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
		// Sending the adapter's pending intent is how a tag reaches the foreground screen. The
		// intent this starts is then handed to the screen as a new intent.
		shadowOf(adapter).getIntent().send(host.application, 0, found);
		screen.newIntent(asked(TagWriteActivity.class));
		return sounds;
	}

	/**
	 * Settings' first item leads through the write intro and its later button to the write screen.
	 * A tag that is too small fails and the screen stays open. A blank tag of the right size then
	 * gets the header-only message, and the write screen, the tag screen and Settings all close.
	 */
	@Test
	public void settingsInitialiseTheNextTag() throws Exception {
		host.launch();
		Activity tagScreen = host.next();
		tagScreen.findViewById(R.id.text_act_tag_setting).performClick();
		ActivityController<SettingsActivity> settings = open(SettingsActivity.class);
		ListView menu = (ListView) settings.get().findViewById(R.id.list_menu);
		// Two items: this test uses the first, and settingsOpenHelp uses the second.
		assertEquals(2, menu.getAdapter().getCount());
		menu.performItemClick(null, 0, 0);
		// Paused as it would be behind the next screen, and resumed at the end to see it close
		// itself.
		settings.pause();
		Activity before = open(TagWriteBeforeActivity.class).get();
		// The later button closes the intro and still leads on to the write screen.
		before.findViewById(R.id.btn_later).performClick();
		assertTrue(before.isFinishing());
		ActivityController<TagWriteActivity> write = open(TagWriteActivity.class);

		// an Ultralight is too small for the record: the write fails and the screen waits
		SoundPool sounds = hold(write, new MemoryTag(UID, 0x00, ULTRALIGHT_ATQA, 16, null, true));
		assertTrue(toasted(R.string.nfc_critical_error));
		assertTrue(played(sounds, R.raw.error));
		// A failure keeps the screen open, so the next hold reaches the same screen.
		assertFalse(write.get().isFinishing());

		// The same id with 40 pages and no message, so the write succeeds where the 16-page tag
		// failed.
		MemoryTag blank = new MemoryTag(UID, 0x00, ULTRALIGHT_ATQA, 40, null, true);
		sounds = hold(write, blank);
		assertEquals(appMessage(HEADER_PAYLOAD), blank.message());
		assertTrue(toasted(R.string.nfc_init_complete));
		assertTrue(played(sounds, R.raw.ok));
		assertTrue(write.get().isFinishing());
		assertTrue(tagScreen.isFinishing());
		// Settings learns of the finished write on resume and closes as well.
		settings.resume();
		assertTrue(settings.get().isFinishing());
	}

	/**
	 * The second Settings item opens Help. Its title bar shows the help title, and its left text
	 * button closes it.
	 */
	@Test
	public void settingsOpenHelp() {
		host.launch();
		// image_act_tag1 is a second way into Settings, besides text_act_tag_setting.
		host.next().findViewById(R.id.image_act_tag1).performClick();
		ListView menu = (ListView) open(SettingsActivity.class).get().findViewById(R.id.list_menu);
		menu.performItemClick(null, 1, 1);
		Activity help = open(HelpActivity.class).get();
		assertEquals(help.getString(R.string.setting_title_help), ((TextView) help.findViewById(R.id.top_title)).getText().toString());
		help.findViewById(R.id.btn_top_left_text).performClick();
		assertTrue(help.isFinishing());
	}

	/**
	 * With no NFC hardware, the tag screen closes with a toast. With hardware that is off, it
	 * sends the user to wireless settings, closes, and leaves no popup behind.
	 */
	@Test
	public void tagScreenNeedsNfcOn() {
		ShadowNfcAdapter.setNfcHardwareExists(false);
		host.launch();
		Activity tag = host.next();
		assertTrue(toasted(R.string.nfc_not_device));
		assertTrue(tag.isFinishing());

		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(host.application)).setEnabled(false);
		host.launch();
		tag = host.next();
		assertTrue(toasted(R.string.nfc_turn_on));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(host.application).getNextStartedActivity().getAction());
		assertTrue(tag.isFinishing());
		// The path to wireless settings uses a toast only, with neither a TagOn nor a message
		// dialog.
		assertFalse(PopupUtil.isShowingDialog());
	}

	/**
	 * Without the companion package, the tag screen offers to install it. The install button
	 * copies the bundled apk from assets into the app's files and asks Android to install the
	 * copy. An older companion that is already installed gets the update text instead.
	 */
	@Test
	public void tagScreenInstallsTheCompanionApp() throws Exception {
		shadowOf(host.application.getPackageManager()).removePackage(PhoneHost.COMPANION);
		host.launch();
		Activity tag = host.next();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(tag.getString(R.string.nfc_service_install), text(popup, R.id.popup_dialog_text2));
		assertEquals(tag.getString(R.string.btn_install_now), text(popup, R.id.popup_dialog_text_button_2));
		// Button 2 is the install action in PopupUtil's TagOn layout.
		popup.findViewById(R.id.popup_dialog_button_2).performClick();
		// the copy runs in the background, then Android is asked to install it
		Intent install = null;
		// The copy runs on another thread, so the loop idles the main looper every 20 ms until the
		// install request appears or 10 s pass. A timeout leaves install null and fails the next
		// assert.
		for (long end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(getMainLooper()).idle();
			install = shadowOf(host.application).getNextStartedActivity();
		}
		File copy = host.application.getFileStreamPath("NfcService.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(copy.getPath(), install.getData().getPath());
		// The copy must match the asset byte for byte.
		assertArrayEquals(host.application.getAssets().open("NfcService.apk").readAllBytes(), Files.readAllBytes(copy.toPath()));

		// With version 0.9.0 installed, the popup's text becomes the update one.
		host.install(PhoneHost.COMPANION, "0.9.0");
		host.launch();
		host.next();
		assertEquals(tag.getString(R.string.nfc_service_update), text(ShadowDialog.getLatestDialog(), R.id.popup_dialog_text2));
	}

	/**
	 * When the remote app is missing, the install button opens its store page and closes the tag
	 * screen. Once it is installed, its provider decides. An answer other than NFC support at
	 * version 3.0, or no row at all, shows the update text, and the first button also closes the
	 * screen.
	 */
	@Test
	public void tagScreenAsksForTheRemoteApp() {
		shadowOf(host.application.getPackageManager()).removePackage(PhoneHost.REMOTE_APP);
		host.launch();
		Activity tag = host.next();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(tag.getString(R.string.remote_install), text(popup, R.id.popup_dialog_text2));
		popup.findViewById(R.id.popup_dialog_button_2).performClick();
		Intent market = shadowOf(host.application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The package name goes into the store address's id parameter.
		assertEquals("market://details?id=com.lge.tv.remoteapps", market.getDataString());
		assertTrue(tag.isFinishing());

		// installed, but its provider does not answer for NFC and version 3.0
		host.install(PhoneHost.REMOTE_APP, "2.0");
		ShadowContentResolver.registerProviderInternal(PhoneHost.REMOTE_APP, new RemoteAppsProvider("nfc:support", "version:2.0"));
		host.launch();
		tag = host.next();
		popup = ShadowDialog.getLatestDialog();
		assertEquals(tag.getString(R.string.remote_update), text(popup, R.id.popup_dialog_text2));
		popup.findViewById(R.id.popup_dialog_button_1).performClick();
		assertTrue(tag.isFinishing());

		// a provider that gives no row
		ShadowContentResolver.registerProviderInternal(PhoneHost.REMOTE_APP, new RemoteAppsProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
				// Columns but no rows, so the check must treat an empty cursor like a wrong
				// answer.
				return new MatrixCursor(new String[] { "nfc" });
			}
		});
		host.launch();
		tag = host.next();
		assertEquals(tag.getString(R.string.remote_update), text(ShadowDialog.getLatestDialog(), R.id.popup_dialog_text2));
	}

	/**
	 * Drives NFCDataManager directly. Writing a saved pairing turns each MAC text into six bytes
	 * and pads the key to six bytes with zeros, and reading turns them back with the padding kept.
	 * A key over six bytes, a pending write for another tag id, and headers that are wrong or cut
	 * short each give their own result code.
	 */
	@Test
	public void payloadRules() {
		// the app's screen as context, as the tag intent meets it
		Activity main = host.launch();
		NFCDataManager.NfcData paired = new NFCDataManager.NfcData();
		paired.tag_id = TAG_ID;
		paired.Wired_Mac_Address = "0a:1b:2c:3d:4e:5f";
		paired.Wireless_Mac_Address = "f0:e1:d2:c3:b4:a5";
		paired.Paring_Key = "1234";
		PreferenceUtil.savePairedDevice(paired);
		// With setWriteInitTag(false), the write below puts the saved pairing on the tag.
		NFCDataManager.setWriteInitTag(false);
		MemoryTag tag = tag(0x00, ULTRALIGHT_ATQA, appMessage(HEADER_PAYLOAD));
		assertEquals(NFCDataManager.NFC_MAC, NFCDataManager.writeNfcData(main, host.discovered(tag), false));
		// MAC text to bytes, a short key padded with zeros
		assertEquals(appMessage(new byte[] { 'L', 'G', 0, 'T', 'V', 'M', 'A', 'C', 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, (byte) 0xf0,
				(byte) 0xe1, (byte) 0xd2, (byte) 0xc3, (byte) 0xb4, (byte) 0xa5, '1', '2', '3', '4', 0, 0 }), tag.message());
		// and back to text
		NFCDataManager reader = new NFCDataManager();
		// A new reader parses the tag just written, which checks that the write and read formats
		// agree.
		assertEquals(NFCDataManager.NFC_MAC, reader.processNfcIntent(main, host.discovered(tag)));
		assertEquals("0a:1b:2c:3d:4e:5f", reader.getCurrentNfcData().Wired_Mac_Address);
		assertEquals("f0:e1:d2:c3:b4:a5", reader.getCurrentNfcData().Wireless_Mac_Address);
		// Four key characters plus two zero bytes make six: "1234" comes back with both zeros
		// attached.
		assertEquals("1234\0\0", reader.getCurrentNfcData().Paring_Key);

		// a key longer than 6 bytes does not fit: nothing written, the write screens offered
		paired.Paring_Key = "1234567";
		PreferenceUtil.savePairedDevice(paired);
		MemoryTag other = tag(0x00, ULTRALIGHT_ATQA, appMessage(HEADER_PAYLOAD));
		assertEquals(NFCDataManager.NFC_ERROR, NFCDataManager.writeNfcData(main, host.discovered(other), false));
		assertTrue(toasted(R.string.nfc_critical_error));
		asked(TagWriteBeforeActivity.class);
		// A failed write leaves the tag's header-only message as it was.
		assertEquals(appMessage(HEADER_PAYLOAD), other.message());

		// a pending write for another tag leaves this one as it is
		paired.Paring_Key = "1234";
		// An id unlike TAG_ID, so the armed write does not apply to this tag.
		paired.tag_id = "04:00:00:8c:00:00:00:00";
		PreferenceUtil.savePairedDevice(paired);
		PreferenceUtil.setWritableDataEnable(true);
		assertEquals(NFCDataManager.NFC_EMPTY_SAVED_EMPTY, new NFCDataManager().processNfcIntent(main, host.discovered(other)));
		assertEquals(appMessage(HEADER_PAYLOAD), other.message());
		// The tag reads as empty and stays unwritten, and the write stays armed for its own tag.
		assertTrue(PreferenceUtil.getWritableDataEnable());

		// header: "LG TV" (its space as stored or not), then "MAC" or not; anything else is not the app's
		PreferenceUtil.setWritableDataEnable(false);
		// Text after the header that is not "MAC" still counts as an empty tag of the app's.
		assertEquals(NFCDataManager.NFC_EMPTY_SAVED_EMPTY, new NFCDataManager().processNfcIntent(main,
				host.discovered(tag(0x00, ULTRALIGHT_ATQA, appMessage("LG TVXYZ".getBytes())))));
		// One wrong letter in the header gives a data error, not an empty tag.
		assertEquals(NFCDataManager.NFC_DATA_ERROR, new NFCDataManager().processNfcIntent(main,
				host.discovered(tag(0x00, ULTRALIGHT_ATQA, appMessage("LG TW".getBytes())))));
		// "MAC" with the addresses cut short
		assertEquals(NFCDataManager.NFC_ERROR, new NFCDataManager().processNfcIntent(main,
				host.discovered(tag(0x00, ULTRALIGHT_ATQA, appMessage("LG TVMAC12".getBytes())))));
		// Addresses cut short are a read error, with their own toast.
		assertTrue(toasted(R.string.nfc_data_read_error));
	}
}
