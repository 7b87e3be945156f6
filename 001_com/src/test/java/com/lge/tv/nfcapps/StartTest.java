/*
 * Robolectric tests of the app's start: the launcher activity finishes and hands over to the tag
 * screen with its two texts and no popup or toast, and every activity declared in the manifest can
 * be started with the extras the share screens read.
 */
package com.lge.tv.nfcapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.nfc.TagActivity;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.FolderInfo;

import Util.PopupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsTheTagScreen() {
		PhoneHost host = new PhoneHost();
		Activity main = host.launch();
		Activity tag = host.next();
		// The launch activity only forwards, so it must already be finishing once the tag screen
		// has been started.
		assertTrue(main.isFinishing());
		assertTrue(tag instanceof TagActivity);
		assertEquals(tag.getString(R.string.tag_start_app), ((TextView) tag.findViewById(R.id.text_act_tag1)).getText().toString());
		// The second text shows the touch string wrapped in double quotes.
		assertEquals("\"" + tag.getString(R.string.touch) + "\"", ((TextView) tag.findViewById(R.id.text_act_tag2)).getText().toString());
		assertFalse(PopupUtil.isShowingDialog());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void everyScreenOfTheManifestOpens() throws Exception {
		PhoneHost host = new PhoneHost();
		ActivityInfo[] activities = host.application.getPackageManager()
				.getPackageInfo(host.application.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The count check makes the test fail if the package lookup returns only a few activities,
		// rather than passing over a short loop.
		assertTrue(activities.length > 15);
		for (ActivityInfo info : activities) {
			// the paired TV that the screens after pairing show
			BasePie.connectedDeviceUnit = new DiscoveredDeviceUnit();
			BasePie.connectedDeviceUnit.setInfo("TV", "LG-TV", "10.203.0.1", 1914, "uuid-1", "rodp", "wfd", "123456",
					"00:11:22:33:44:55", "00:11:22:33:44:66");
			// what the share screens are opened with: a folder and a photo in it
			Bundle extras = new Bundle();
			extras.putParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO", new FolderInfo("Photo", 0, 1));
			extras.putParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS", new Contents(1, 0));
			Activity activity = host.start(new Intent().setClassName(host.application, info.name).putExtras(extras));
			assertTrue(info.name, activity.getWindow().getDecorView() != null);
		}
	}
}
