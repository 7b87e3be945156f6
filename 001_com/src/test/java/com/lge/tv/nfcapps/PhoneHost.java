/*
 * Sets up a Robolectric phone with NFC hardware present and enabled, the companion and remote-app
 * packages installed, and a content provider registered for the remote app. It then moves
 * activities through their lifecycle the way the activity manager would. launch, next and start
 * build each activity with an ActivityController and keep it in mActivities until destroyFinished
 * pauses, stops and destroys the ones that are finishing. Every start and every destroy idles the
 * main looper, so work posted during the lifecycle has run before the call returns. The
 * constructor installs the companion, so it must run before companion(), which looks up that
 * package's context.
 */
package com.lge.tv.nfcapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.lge.tv.nfcservice.NfcService;
import com.lge.tv.nfcservice.ServiceHost;
import com.lge.tv.remoteapps.RemoteAppsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nfctag.MemoryTag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Plays the phone around the app under Robolectric: an NFC phone with NFC on, the companion app
 * and the LG TV remote app installed, and activities started the way the activity manager does.
 */
public class PhoneHost {
	public static final String COMPANION = "com.lge.tv.nfcservice";
	public static final String REMOTE_APP = "com.lge.tv.remoteapps";

	public final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of every activity started here and not yet destroyed. destroyFinished is the
	 * only method that removes entries, so an activity that never finishes stays in this list.
	 */
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

	public PhoneHost() {
		// The hardware flag and the NFC system feature are both set before the default adapter is
		// fetched, so that an adapter exists to be enabled.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
		install(COMPANION, "1.0.0");
		install(REMOTE_APP, "3.0");
		// The provider is registered with the remote app's package name as its authority and is
		// built with these two strings.
		ShadowContentResolver.registerProviderInternal(REMOTE_APP, new RemoteAppsProvider("nfc:support", "version:3.0"));
	}

	/**
	 * Builds a minimal PackageInfo and hands it to the shadow package manager. Only the companion
	 * gets an APK path. Every package gets a data directory.
	 */
	public void install(String packageName, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// the app's package (the companion's: the one its build made, in the phone app's assets) and data
		if (COMPANION.equals(packageName)) {
			// The path is relative to the test process's working directory, so it resolves against
			// wherever the tests are run from.
			info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = new File("target/assets/NfcService.apk").getAbsolutePath();
		}
		// The data directory is a sibling of the phone app's own data directory, named after the
		// package. For example, a parent of /d gives /d/com.lge.tv.nfcservice for the companion.
		info.applicationInfo.dataDir = new File(application.getDataDir().getParentFile(), packageName).getAbsolutePath();
		shadowOf(application.getPackageManager()).installPackage(info);
	}

	/**
	 * The companion app run for real: bound by its action, its services on its own package's
	 * context. Its broadcasts go out through the phone app's context: Robolectric hands a receiver
	 * the sender's context, where Android hands it the receiving app's own.
	 */
	public ServiceHost companion() throws PackageManager.NameNotFoundException {
		// createPackageContext throws NameNotFoundException when the companion has not been
		// installed.
		Context context = new ContextWrapper(application.createPackageContext(COMPANION, 0)) {
			@Override
			public void sendBroadcast(Intent intent) {
				application.sendBroadcast(intent);
			}

			@Override
			public void sendBroadcast(Intent intent, String receiverPermission) {
				application.sendBroadcast(intent, receiverPermission);
			}
		};
		// The host gets the phone app's context and the wrapped companion context. The companion's
		// bind action is registered for NfcService.
		ServiceHost host = new ServiceHost(application, context);
		host.install(NfcApplication.INTENT_ACTION_BIND_NFC_SERVICE, NfcService.class);
		return host;
	}

	/** The launcher's start of the app. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(application, MainActivity.class.getName());
		return start(intent);
	}

	/** The NDEF_DISCOVERED intent Android hands to the activity that takes the tag's type. */
	public Intent discovered(MemoryTag memoryTag) {
		Tag tag = memoryTag.touch();
		NdefMessage message = memoryTag.message();
		// The MIME type comes from the message's first record only. The tag, its id and the whole
		// message go along as extras, as with a real discovery.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(message.getRecords()[0].toMimeType())
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		// If no installed activity declares this type, info is null and the next line throws.
		ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Opens the activity the app asked for last, or null when it asked for none of its own. */
	public Activity next() {
		Intent intent;
		// Pops the started intents one at a time in queue order. Intents with no component, or
		// with a class outside com.lge.tv.nfcapps, are dropped for good. The first one inside the
		// app is started, and any intents after it stay queued.
		while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.lge.tv.nfcapps")) {
				return start(intent);
			}
		}
		return null;
	}

	/** Destroys the activities that finished, as the activity manager does; returns how many. */
	public int destroyFinished() {
		int destroyed = 0;
		for (Iterator<ActivityController<? extends Activity>> i = mActivities.iterator(); i.hasNext();) {
			ActivityController<? extends Activity> controller = i.next();
			if (controller.get().isFinishing()) {
				// Lifecycle steps run in the order an activity manager uses. Removing through the
				// iterator keeps the loop valid while the list changes.
				controller.pause().stop().destroy();
				i.remove();
				destroyed++;
			}
		}
		// Runs whatever the destroyed activities posted to the main thread, so its effects are
		// visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
		return destroyed;
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// The class comes from the intent's component. An intent without a component throws
			// NullPointerException here. The cast is unchecked, so a class that is not an Activity
			// only fails later inside buildActivity.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup drives create, start, post-create, resume and makes the activity visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			mActivities.add(controller);
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			// Wraps the checked exception so that callers need not declare it.
			throw new IllegalStateException(e);
		}
	}
}
