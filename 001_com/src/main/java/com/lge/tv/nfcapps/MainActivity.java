/*
 * Activity that turns an NFC NDEF tag intent into on-screen flow. It parses the tag with
 * NFCDataManager, vibrates and plays an ok or error sound, stores the parsed addresses in the
 * NfcDeviceInfo singleton, and opens the welcome, device-scan or tag-write screen. A tag is
 * handled in two passes: onResume stores the NDEF intent in the static NDEFIntent, relaunches the
 * activity with a launcher intent and finishes, and the next instance's onResume processes the
 * stored intent. setFunctionality publishes capability flags to SvcCheck, based on package
 * versions, a system property and the top running task. While resumed, the activity reacts to
 * Wi-Fi Display state broadcasts.
 */
package com.lge.tv.nfcapps;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.lge.tv.nfcapps.Base.BaseNumber;
import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.LGBaseActivity;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;
import com.lge.tv.nfcapps.nfc.NFCDataManager;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.nfc.SvcCheck;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends LGBaseActivity {
	/**
	 * Static, so it outlives the instance that finishes during the relaunch. It becomes true only
	 * on WFD_STATE_WFD_PAIRED and is cleared in onCreate and in resetWfdRunnging.
	 */
	private static boolean _b_wfd_is_running = false;

	NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();
	private NFCDataManager mNfcDataManager = null;

	/**
	 * Last state received by broadcast; it is only logged.
	 */
	private int wfd_state = 0;

	// WFD(S)
	private final IntentFilter mIntentFilter = new IntentFilter();
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
	 * activity is in the foreground. WFD_DISABLE is in the filter but matches neither branch, so
	 * receiving it does nothing.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.lge.systemservice.core.wfdmanager.WFD_STATE_CHANGED".equals(action)) {
				final int state = intent.getIntExtra("wfd_state", BaseNumber.WFD_STATE_UNKNOWN);
				Log.d("LG_TAG", "=================================================");
				Log.d("LG_TAG", "\n\n\tWFD_STATE_CHANGED_ACTION received\n\n");
				Log.d("LG_TAG", "=================================================");
				handleWFDStateChanged(state);
			} else if ("com.lge.systemservice.core.wfdmanager.WFD_ENABLE".equals(action)) {
				Log.d("LG_TAG", "=================================================");
				Log.d("LG_TAG", "\n\n\tWFD_REQ_ENABLE received\n\n");
				Log.d("LG_TAG", "=================================================");
			}
		}
	};

	// WFD(E)
	private SoundPool sp;
	private int sound_ok, sound_error;
	View view = null;
	/**
	 * Static so the tag intent survives finish() and reaches the relaunched instance. A non-null
	 * value means a tag is waiting to be processed on the next onResume.
	 */
	public static Intent NDEFIntent = null;

	/**
	 * Created during construction on the main thread, so posted Runnables run on the main looper.
	 */
	private Handler mStartActivityHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BasePie._enableTestLog) {
			Log.d("TagOn_Test", "Common:NFC Data Parsing - Start");
		}
		// WFD(S)
		mIntentFilter.addAction("com.lge.systemservice.core.wfdmanager.WFD_ENABLE");
		mIntentFilter.addAction("com.lge.systemservice.core.wfdmanager.WFD_DISABLE");
		mIntentFilter.addAction("com.lge.systemservice.core.wfdmanager.WFD_STATE_CHANGED");
		// WFD(E)

		// sound for NFC
		sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// load returns sound IDs, which later sp.play calls use to pick the ok or error sound.
		sound_ok = sp.load(this, R.raw.ok, 1);
		sound_error = sp.load(this, R.raw.error, 1);
		// Reset on each creation, so a paired state recorded by an earlier instance does not carry
		// over.
		_b_wfd_is_running = false;

		finishAll();

		BasePie.init();
	}

	@Override
	public void onResume() {
		super.onResume();

		// WFD(S)
		registerReceiver(mReceiver, mIntentFilter);
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		Log.d("LG_TAG", "WFD is running ?  " + _b_wfd_is_running);
		Log.d("LG_TAG", "WFD State : " + wfd_state);
		// WFD(E)
		Intent intent = getIntent();
		if (null != intent) {
			String action = intent.getAction();
			if (null != action) {
				if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
					// relaunch through the launcher entry and handle the tag there
					final Intent intent_temp = new Intent(Intent.ACTION_MAIN);
					ComponentName comp = new ComponentName("com.lge.tv.nfcapps", "com.lge.tv.nfcapps.MainActivity");
					intent_temp.setComponent(comp);
					intent_temp.addCategory(Intent.CATEGORY_LAUNCHER);
					intent_temp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NDEFIntent = intent;
					Log.e("MainActivity", "onResume() / call before");
					// Posting delays startActivity until this onResume has returned and finish()
					// has been called. The Runnable still runs afterwards because it sits in the
					// main thread's queue.
					mStartActivityHandler.post(new Runnable() {
						public void run() {
							startActivity(intent_temp);
						}
					});
					Log.e("MainActivity", "onResume() / call after");
					finish();
				} else if (NDEFIntent == null) {
					Log.d("LG_TAG", new Throwable().getStackTrace()[0].getMethodName() + "-showTagActivity");
					showTagActivity();
				} else {
					processIntentForHomeKey(NDEFIntent);
				}

				// Runs for every non-null action, the relaunching pass included.
				setFunctionality();
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// WFD(S)
		unregisterReceiver(mReceiver);
		// WFD(E)
	}

	@Override
	protected void onDestroy() {
		// the loaded sounds are held by the pool until it is released
		sp.release();
		super.onDestroy();
	}

	/**
	 * Same parse-and-route logic as processIntent, applied to the stored intent and without
	 * checking its action.
	 */
	private void processIntentForHomeKey(Intent intent) {
		mNfcDataManager = new NFCDataManager();
		// init data
		mNfcDataManager.initNfcData();
		// process to get data from Nfc
		int result = mNfcDataManager.processNfcIntent(this, intent);
		// init data
		if (NDEFIntent != null) {
			// Clearing the stored intent makes later resumes show the tag activity instead of
			// handling the same tag again.
			NDEFIntent = null;
		}
		Log.d("LG_TAG", "!!!!!!!!!!!!!!!!!!!!! result = " + result);

		Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (null != mVibrator)
			mVibrator.vibrate(300);
		// Negative results are errors. Only NFC_DATA_ERROR opens the write screen; any other
		// negative result just plays the error sound and stops.
		if (result < 0) {
			sp.play(sound_error, 1, 1, 0, 0, 1);
			if (result == NFCDataManager.NFC_DATA_ERROR) {
				// show write tag function.
				showTagWriteActivity();
			}
		} else {
			sp.play(sound_ok, 1, 1, 0, 0, 1);
			if (BasePie._enableTestLog) {
				Log.d("TagOn_Test", "Common:NFC Data Parsing - End");
				Log.d("TagOn_Test", "Common:AP UDAP Discovery - Start");
			}
			// NFC_MAC records the tag as TAGGED and sets _isNewNFCTag false; NFC_EMPTY_SAVED_EMPTY
			// records NEW_TAG and sets it true. Other non-negative results leave NfcDeviceInfo
			// unchanged but still navigate.
			if (result == NFCDataManager.NFC_MAC || result == NFCDataManager.NFC_EMPTY_SAVED_EMPTY) {
				NFCDataManager.NfcData mCurrentNfcData = mNfcDataManager.getCurrentNfcData();
				// check existing tag
				nfcDeviceInfo.setNfcDeviceInfo(mCurrentNfcData.Wired_Mac_Address, mCurrentNfcData.Wireless_Mac_Address, mCurrentNfcData.tag_id,
						mCurrentNfcData.Paring_Key, (result == NFCDataManager.NFC_MAC ? NfcDeviceInfo.TAGGED : NfcDeviceInfo.NEW_TAG));
				// control flag variable ( true for a new tag, false for an old tag )
				BasePie._isNewNFCTag = result != NFCDataManager.NFC_MAC;
				// set UUID null
				nfcDeviceInfo.setUUID(null, null, null);
				Log.d("LG_TAG", "lan_mac : " + mCurrentNfcData.Wired_Mac_Address + ", wlan_mac : " + mCurrentNfcData.Wireless_Mac_Address);
				Log.d("LG_TAG", "tag_id : " + mCurrentNfcData.tag_id);
			}

			Log.d("LG_TAG", new Throwable().getStackTrace()[0].getMethodName() + "-showDeviceScanActivity");

			// The stored preference decides whether the welcome screen comes before device
			// scanning.
			if (PreferenceUtil.getNeverShowWelcome()) {
				showDeviceScanActivity();
			} else {
				showWelcomeActivity();
			}

		}

	}

	/**
	 * Handles an intent directly, without the relaunch. An NDEF intent is parsed and routed; any
	 * other non-null action shows the tag activity. A null action skips routing but still reaches
	 * setFunctionality.
	 */
	private void processIntent(Intent intent) {
		String action = intent.getAction();
		if (null != action) {
			if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
				mNfcDataManager = new NFCDataManager();
				// init data
				mNfcDataManager.initNfcData();
				// process to get data from Nfc
				int result = mNfcDataManager.processNfcIntent(this, intent);
				Log.d("LG_TAG", "!!!!!!!!!!!!!!!!!!!!! result = " + result);

				Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (null != mVibrator)
					mVibrator.vibrate(300);
				if (result < 0) {
					sp.play(sound_error, 1, 1, 0, 0, 1);
					if (result == NFCDataManager.NFC_DATA_ERROR) {
						// show write tag function.
						showTagWriteActivity();
					}
					// This early return on error also skips setFunctionality at the end.
					return;
				} else {
					sp.play(sound_ok, 1, 1, 0, 0, 1);
					if (BasePie._enableTestLog) {
						Log.d("TagOn_Test", "Common:NFC Data Parsing - End");
						Log.d("TagOn_Test", "Common:AP UDAP Discovery - Start");
					}
					if (result == NFCDataManager.NFC_MAC || result == NFCDataManager.NFC_EMPTY_SAVED_EMPTY) {
						NFCDataManager.NfcData mCurrentNfcData = mNfcDataManager.getCurrentNfcData();
						// check existing tag
						nfcDeviceInfo.setNfcDeviceInfo(mCurrentNfcData.Wired_Mac_Address, mCurrentNfcData.Wireless_Mac_Address, mCurrentNfcData.tag_id,
								mCurrentNfcData.Paring_Key,
								(result == NFCDataManager.NFC_MAC ? NfcDeviceInfo.TAGGED : NfcDeviceInfo.NEW_TAG));
						// control flag variable ( true for a new tag, false for
						// an old tag )
						BasePie._isNewNFCTag = result != NFCDataManager.NFC_MAC;
						// set UUID null
						nfcDeviceInfo.setUUID(null, null, null);
						Log.d("LG_TAG", "lan_mac : " + mCurrentNfcData.Wired_Mac_Address + ", wlan_mac : " + mCurrentNfcData.Wireless_Mac_Address);
						Log.d("LG_TAG", "tag_id : " + mCurrentNfcData.tag_id);

					}
					Log.d("LG_TAG", new Throwable().getStackTrace()[0].getMethodName() + "-showDeviceScanActivity");

					if (PreferenceUtil.getNeverShowWelcome()) {
						showDeviceScanActivity();
					} else {
						showWelcomeActivity();
					}

				}
			} else {
				Log.d("LG_TAG", new Throwable().getStackTrace()[0].getMethodName() + "-showTagActivity");
				showTagActivity();
			}
		}

		setFunctionality();
	}

	/**
	 * Push control is reported only when all three hold: the video player is on top, the Wi-Fi
	 * Display property allows it, and the player reports support.
	 */
	public void setFunctionality() {
		boolean isVideoPlaying = isMediaViewActivity();
		SvcCheck.setRemoteAppSupported(isRemoteAppSupported());
		SvcCheck.setPushControlSupported(isVideoPlaying && isWfdSupported() && isPushControlSupported());
		SvcCheck.setWfdSupported(isWfdSupported());
		SvcCheck.setVideoPlaying(isVideoPlaying);
	}

	// top Activity 체크
	private boolean isMediaViewActivity() {
		boolean mIsMediaViewActivity = false;
		// last Activity 체크
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks at up to five recent tasks and takes the first whose top activity's class name
		// does not contain this app's package. Example: [nfcapps.MainActivity, videoplayer
		// MediaView] skips the first task, picks the second, and returns true.
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(5);
		ActivityManager.RunningTaskInfo runningTaskInfo = null;
		if (null != tasks) {
			Log.d("LG_TAG", tasks.size() + " task(s) is running");
			for (int i = 0; i < tasks.size(); i++) {
				Log.d("LG_TAG", i + ". " + tasks.get(i).topActivity.getClassName());
				if (!tasks.get(i).topActivity.getClassName().contains("com.lge.tv.nfcapps")) {
					runningTaskInfo = tasks.get(i);
					break;
				}
			}
			if (null != runningTaskInfo)
				Log.d("LG_TAG", "last activity name : " + runningTaskInfo.topActivity.getClassName());
			if (null != runningTaskInfo && null != runningTaskInfo.topActivity
					&& "com.lge.videoplayer.player.MediaView".equals(runningTaskInfo.topActivity.getClassName())) {
				mIsMediaViewActivity = true;
			}

		}
		Log.d("LG_TAG", "mIsMediaViewActivity : " + mIsMediaViewActivity);

		return mIsMediaViewActivity;
	}

	public boolean isRemoteAppSupported() {
		boolean mIs2ndTVSupported = false;
		try {
			// If the package is not installed, NameNotFoundException is caught and the method
			// returns false.
			PackageInfo info = getPackageManager().getPackageInfo("com.lge.tv.remoteapps", 0);
			int versionCode = info.versionCode;
			mIs2ndTVSupported = versionCode >= BaseNumber.TVREMOTE_MIN_VER; // you need to define the
													// versioncheck
			Log.d("LG_TAG", "mIs2ndTVSupported " + mIs2ndTVSupported + " (" + versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return mIs2ndTVSupported;
	}

	public boolean isPushControlSupported() {

		// Declared as Object so it can hold the reflective invoke result. It starts as a boxed
		// false.
		Object mIsSmarshareSupported = false;
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.lge.videoplayer", 0);
			int versionCode = info.versionCode;
			if (versionCode >= BaseNumber.VIDEOPLAYER_MIN_VER) {

				try {
					// load the video player's settings class from its apk
					PathClassLoader loader = new PathClassLoader(getPackageManager().getApplicationInfo("com.lge.videoplayer", 0).sourceDir,
							ClassLoader.getSystemClassLoader());
					Class<?> clazz = Class.forName("com.lge.videoplayer.util.VideoPlayerSettings", true, loader);

					Object obj = null;
					try {
						// If instantiation fails, obj stays null, and the invoke below can succeed
						// only for a static method.
						obj = clazz.newInstance();
					} catch (InstantiationException e1) {
						e1.printStackTrace();
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();
					}

					try {
						// First tries IS_PUSHCONTROL_SUPPORTED(Context); only on
						// NoSuchMethodException does it fall back to
						// isPushControlSupported(Context).
						Method test = clazz.getMethod("IS_PUSHCONTROL_SUPPORTED", Context.class);
						if (test != null) {
							try {
								mIsSmarshareSupported = test.invoke(obj, this);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					} catch (NoSuchMethodException e) {

						// if "IS_PUSHCONTROL_SUPPORTED" is missing, try "isPushControlSupported"
						try {
							Method test = clazz.getMethod("isPushControlSupported", Context.class);
							if (test != null) {
								try {
									mIsSmarshareSupported = test.invoke(obj, this);
								} catch (IllegalArgumentException e2) {
									e2.printStackTrace();
								} catch (IllegalAccessException e2) {
									e2.printStackTrace();
								} catch (InvocationTargetException e1) {
									e1.printStackTrace();
								}
							}
						} catch (NoSuchMethodException e1) {
							e1.printStackTrace();
						}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

			}

			Log.d("LG_TAG", "mIsSmarshareSupported : " + mIsSmarshareSupported + " (" + versionCode + ")");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.d("LG_TAG", "=====================================");
		Log.d("LG_TAG", "isSmartShareSupport - " + mIsSmarshareSupported);
		Log.d("LG_TAG", "=====================================");

		// A boolean returned through invoke arrives boxed as a Boolean and is unboxed here. If no
		// method was found or invoked, the initial false is returned.
		return (Boolean) mIsSmarshareSupported;
	}

	public boolean isWfdSupported() {
		boolean mIsWFDSupported = false;

		try {
			// The property defaults to "direct" when unset, and only "both", in any letter case,
			// counts as supported. Example: "BOTH" gives true, "direct" gives false.
			String rtn = SystemProperties.get("wlan.lge.wifidisplay", "direct");
			mIsWFDSupported = rtn.equalsIgnoreCase("both");
			Log.d("LG_TAG", "mIsWFDSupported : " + mIsWFDSupported + " (" + rtn + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mIsWFDSupported;
	}

	public boolean isWfdNfcInstalled() {
		boolean mIsWFDSupported = false;
		try {
			// Same check as isRemoteAppSupported, but for this package against WFD_MIN_VER; a
			// missing package yields false.
			PackageInfo info = getPackageManager().getPackageInfo("com.android.wfdnfc", 0);
			int versionCode = info.versionCode;
			mIsWFDSupported = versionCode >= BaseNumber.WFD_MIN_VER; // you need to define the
												// versioncheck
			Log.d("LG_TAG", "mIsWFDSupported : " + mIsWFDSupported + " (" + versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return mIsWFDSupported;
	}

	private void handleWFDStateChanged(int state) {
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		// Enabling, not-connected, connecting and link-connected states each ask the WFD manager
		// by broadcast to disable. Paired marks WFD as running and opens the off dialog, and other
		// states are only recorded.
		switch (state) {

		case BaseNumber.WFD_STATE_ENABLING:
		case BaseNumber.WFD_STATE_NOT_CONNECTED:
		case BaseNumber.WFD_STATE_CONNECTING:
		case BaseNumber.WFD_STATE_LINK_CONNECTED:
			Log.d("LG_TAG", "BroadCast WFD Disable");
			Intent it = new Intent("com.lge.systemservice.core.wfdmanager.WFD_DISABLE");
			sendBroadcast(it);

			break;
		case BaseNumber.WFD_STATE_WFD_PAIRED:
			_b_wfd_is_running = true;
			showWfdOffDialogActivity();
			break;
		default:
			break;
		}
		// Stored for every state, unhandled ones included.
		wfd_state = state;
		Log.d("LG_TAG", "WFD is running ?  " + _b_wfd_is_running);
		Log.d("LG_TAG", "WFD State : " + wfd_state);
	}

	public static boolean isWFDplaying() {

		return _b_wfd_is_running;
	}
	
	public static void resetWfdRunnging()
	{
		_b_wfd_is_running = false;
	}

}
