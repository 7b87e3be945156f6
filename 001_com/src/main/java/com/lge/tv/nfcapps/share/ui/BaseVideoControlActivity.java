/*
 * Remote control screen for a video that is playing on the TV. Times are milliseconds throughout:
 * mDuration and the seek bar max come from the content length, and received time syncs are scaled
 * up from seconds. Web socket messages arrive as broadcasts, are parsed into SimpleMessage, and
 * "control" packets update mCurrentPlayTime before going to the subclass's doControl, while
 * "error" packets stop the tick. Button taps and seek-bar drags also reach doControl, flagged as
 * phone actions. mOnUpdateRunningTimeRunnable advances the shown time one second per tick while
 * mPlayMode is playing, and leaving the screen sends "stop" to the TV.
 */
package com.lge.tv.nfcapps.share.ui;

import Networks.HttpRequestBuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.LGBaseActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.ContentMaker;
import com.lge.tv.nfcapps.Utils.URLMaker;
import com.lge.tv.nfcapps.networks.UDPHelper;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.SimpleMessage;
import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;
import com.lge.tv.nfcapps.share.utils.Utils;

import java.util.ArrayList;

public abstract class BaseVideoControlActivity extends LGBaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = BaseVideoControlActivity.class.getSimpleName();

	public static final int CONTROL_MODE_CONTENTS_STATUS_PLAYING = 1000;
	public static final int CONTROL_MODE_CONTENTS_STATUS_PAUSE = 1001;
	public static final int CONTROL_MODE_CONTENTS_STATUS_BUFFERING = 1002;
	/**
	 * Step of the previous and next buttons: 10000 ms, applied to mCurrentPlayTime.
	 */
	public static final int MEDIA_CONTROL_JUMP_TIME = 10000;

	protected Contents mContents;
	protected int mDuration;
	/**
	 * Shared by the tick runnable, incoming time syncs, the buttons and the seek bar; clamped to
	 * mDuration only when the tick displays it.
	 */
	protected int mCurrentPlayTime;
	protected Handler mTickHandler = new Handler();
	protected Handler mBufferingHandler = new Handler();

	/**
	 * One of the CONTROL_MODE_* values; it starts as buffering and decides the play icon, the
	 * overlay and whether the tick keeps running.
	 */
	protected int mPlayMode;

	protected ImageButton mImageButtonPlay;
	protected ImageButton mImageButtonPast;
	protected ImageButton mImageButtonNext;

	protected LinearLayout mTopControlLayout;
	protected LinearLayout mBottomControlLayout;

	protected TextView mTextViewTitle;
	protected TextView mTextViewTotalTime;
	protected TextView mTextViewPlayTime;

	protected ImageView mDisplayView;

	protected SeekBar mSeekBar;

	protected View mProgressView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_control);
		// Registered in onCreate and released in onDestroy, unlike the player screen, so TV
		// messages still arrive while this screen is paused.
		registerReceiver();
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTopControlLayout.setVisibility(View.VISIBLE);
		mBottomControlLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		if (mTickHandler != null) {
			mTickHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
		}
		// Tells the TV "video" "stop" on a separate thread, so every way of leaving this screen,
		// back included, ends playback there.
		new Thread() {
			@Override
			public void run() {
				SimpleMessageProcesser.sendControlMessage(BaseVideoControlActivity.this, "video", "stop");
			};
		}.start();
		super.onDestroy();
	}

	/**
	 * cmd is play, pause, seek or a command received from the TV; syncTime is in milliseconds;
	 * isPhoneAction is true for local input and false for TV messages.
	 */
	protected abstract void doControl(String cmd, int syncTime, boolean isPhoneAction);

	protected void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE");
		registerReceiver(mBroadcastReceiver, filter);
	}

	protected void unregisterReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Any missing intent, extras or contents finishes the activity and returns before any view is
	 * looked up.
	 */
	protected void initialize() {
		Intent intent = getIntent();
		if (intent == null) {
			Log.e(TAG, "initialize() / intent is null");
			finish();
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Log.e(TAG, "initialize() / intent is null");
			finish();
			return;
		}

		mContents = bundle.getParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS");
		if (mContents == null) {
			Log.e(TAG, "initialize() / mContents is null");
			finish();
			return;
		}

		mPlayMode = CONTROL_MODE_CONTENTS_STATUS_BUFFERING;

		mProgressView = findViewById(R.id.progress_view);
		mProgressView.setVisibility(View.VISIBLE);

		mImageButtonPlay = (ImageButton) findViewById(R.id.buttonPlay);
		mImageButtonPast = (ImageButton) findViewById(R.id.buttonPrevious);
		mImageButtonNext = (ImageButton) findViewById(R.id.buttonNext);

		mTopControlLayout = (LinearLayout) findViewById(R.id.layout_top_control);
		mBottomControlLayout = (LinearLayout) findViewById(R.id.layout_bottom_control);

		mTextViewTitle = (TextView) findViewById(R.id.main_title);
		mTextViewTitle.setText(mContents.getFileName());

		mTextViewTotalTime = (TextView) findViewById(R.id.total_time);
		mTextViewPlayTime = (TextView) findViewById(R.id.current_time);

		mSeekBar = (SeekBar) findViewById(R.id.SeekBar01);

		mDisplayView = (ImageView) findViewById(R.id.video_image_view);

		initListener();
		// The content length is taken in milliseconds, matching the seek bar and the one-second
		// tick increment.
		mDuration = (int)mContents.getLength();
		setEndPlaytime(mDuration);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int orientation = display.getRotation();
		// Either quarter-turn rotation counts as landscape for the background image.
		if ((orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)) {
			mDisplayView.setBackgroundResource(R.drawable.tag_tv_playing_land);
		} else {
			mDisplayView.setBackgroundResource(R.drawable.tag_tv_playing_port);
		}
	}

	private void initListener() {
		mSeekBar.setOnSeekBarChangeListener(this);

		mImageButtonPlay.setOnClickListener(this);
		mImageButtonPast.setOnClickListener(this);
		mImageButtonNext.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Repeats the orientation choice of initialize when the configuration changes without
		// recreating the activity.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mDisplayView.setBackgroundResource(R.drawable.tag_tv_playing_land);
		} else {
			mDisplayView.setBackgroundResource(R.drawable.tag_tv_playing_port);
		}
	}

	protected void setEndPlaytime(int time) {
		mSeekBar.setMax(time);
		mTextViewTotalTime.setText(Utils.getIntToTimeFormat(time));
	}

	protected void setPlayingTime(int time) {
		mSeekBar.setProgress(time);
		mTextViewPlayTime.setText(Utils.getIntToTimeFormat(time));
	}

	protected Runnable mOnUpdateRunningTimeRunnable = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself before checking the mode, then removes that callback again when
			// paused or buffering, so the tick continues only while playing. The stopping tick
			// still refreshes the display once.
			if (mTickHandler != null) {
				mTickHandler.postDelayed(mOnUpdateRunningTimeRunnable, 1000);
			}

			if (mPlayMode == CONTROL_MODE_CONTENTS_STATUS_PAUSE) {
				mTickHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
				mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_play);
			} else if (mPlayMode == CONTROL_MODE_CONTENTS_STATUS_PLAYING) {
				mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
			} else if (mPlayMode == CONTROL_MODE_CONTENTS_STATUS_BUFFERING) {
				mTickHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
			}

			if (mPlayMode == CONTROL_MODE_CONTENTS_STATUS_BUFFERING) {
				mProgressView.setVisibility(View.VISIBLE);
			} else {
				mProgressView.setVisibility(View.GONE);
			}

			// With duration 60000 and time 59000: it shows 59000, then 60000, then 61000 is
			// clamped back to 60000 and shown, so the display holds at the end.
			if (mCurrentPlayTime >= mDuration) {
				mCurrentPlayTime = mDuration;
			}
			setPlayingTime(mCurrentPlayTime);
			// Assumes exactly one tick per second; incoming time syncs correct any drift.
			mCurrentPlayTime += 1000;
		}
	};

	protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			Log.d(TAG, "onReceive() / action : " + action);

			// The action string must match the one in registerReceiver exactly, since the filter
			// delivers nothing else; empty messages are dropped.
			if ("com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE".equals(action)) {
				Bundle extra = intent.getExtras();
				if (extra != null) {
					String message = extra.getString("com.lge.intent.extra.RECEIVE_WEB_SOCKET_MESSAGE");
					Log.d(TAG, "onReceive() / message : " + message);
					if (!TextUtils.isEmpty(message)) {
						processControlMessage(message);
					}
				} else {
					Log.d(TAG, "onReceive() / extra is null.");
				}
			}
		}
	};

	/**
	 * Unparseable messages, or ones with no packet name or command, are logged and ignored. Packet
	 * names other than "control" and "error" do nothing.
	 */
	protected void processControlMessage(String message) {
		Log.d(TAG, "processControlMessage() / message : " + message);
		SimpleMessage simpleMessage = SimpleMessageProcesser.changeStringToSimpleMessage(message);
		if (simpleMessage == null) {
			Log.e(TAG, "processControlMessage() / simpleMessage is null");
			return;
		}

		String packetName = simpleMessage.getPacketName();
		if (packetName == null) {
			Log.e(TAG, "processControlMessage() / packetName is null");
			return;
		}

		if ("control".equals(packetName)) {
			String command = simpleMessage.getCommand();
			if (command == null) {
				Log.e(TAG, "processControlMessage() / command is null");
				return;
			}

			// time sync arrives in seconds
			String currentTime = simpleMessage.getTimeSync();
			if (currentTime != null) {
				try {
					// Fractions are truncated, so "12.7" becomes 12 and then 12000 ms. An
					// unparseable value leaves the time unchanged, but the command is still
					// applied.
					int secondTime = (int) Float.parseFloat(currentTime);
					mCurrentPlayTime = secondTime * 1000;
					setPlayingTime(mCurrentPlayTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			doControl(command, mCurrentPlayTime, false);
		} else if ("error".equals(packetName)) {
			Toast.makeText(this, R.string.contents_not_play_tv, Toast.LENGTH_SHORT).show();
			mProgressView.setVisibility(View.GONE);
			onError();
		}
	}

	/**
	 * Volume keys are sent to the TV and consumed, returning true so the phone's own volume stays
	 * put. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String ipAddress;
		ArrayList<Pair<String, String>> keyValuePair = new ArrayList<Pair<String, String>>();
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.d(TAG, "onKeyDown() / KEYCODE_VOLUME_DOWN");
			keyValuePair.add(new Pair<String, String>("value", Integer.toString(KeyEvent.KEYCODE_VOLUME_DOWN)));
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d(TAG, "onKeyDown() / KEYCODE_VOLUME_UP");
			keyValuePair.add(new Pair<String, String>("value", Integer.toString(KeyEvent.KEYCODE_VOLUME_UP)));
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		if (keyValuePair.size() > 0) {
			try {
				// Uses the Wi-Fi P2P address when the connected device is active on p2p0; any
				// exception, such as no connected device, falls back to the plain Wi-Fi address.
				if ("p2p0".equals(BasePie.connectedDeviceUnit.ActiveInterface)) {
					ipAddress = UDPHelper.getWifiP2pIpAddress();
				} else {
					ipAddress = UDPHelper.getWifiIpAddress();
				}

			} catch (Exception e) {
				ipAddress = UDPHelper.getWifiIpAddress();
				e.printStackTrace();
			}
			Log.d(TAG, "onKeyDown() / ipAddress : " + ipAddress);

			// With no address the key is not consumed, so the phone handles the volume change
			// itself.
			if (TextUtils.isEmpty(ipAddress)) {
				return false;
			}

			// The HTTP post runs off the main thread and its response is only logged, so a failed
			// request has no visible effect.
			new Thread() {
				@Override
				public void run() {
					String url = URLMaker.getFullUrlForUdapCommand();

					HttpRequestBuilder builder = new HttpRequestBuilder();
					Pair<Integer, String> result = builder.requestPost(url, ContentMaker.getContentForUdapApi("command", "HandleKeyInput", keyValuePair), "Keep-Alive");
					if (result != null) {
						Log.d(TAG, "onKeyDown() / response : " + result.first);
					} else {
						Log.d(TAG, "onKeyDown() / response is null");
					}
				};
			}.start();

			return true;
		}

		return result;
	}

	@Override
	public void onClick(View view) {
		int buttonId = view.getId();

		// Taps are ignored while the buffering overlay is shown.
		if (mProgressView.getVisibility() == View.VISIBLE) {
			Log.d(TAG, "curretn state is waiting.");
			return;
		}

		int syncTime = 0;
		String command = null;
		if (buttonId == R.id.buttonPlay) {
			Log.d(TAG, "onClick() / click play button / mode : " + mPlayMode);
			if (mPlayMode == CONTROL_MODE_CONTENTS_STATUS_PLAYING) {
				mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
				command = "pause";
			} else {
				mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_play);
				command = "play";
			}
		} else if (buttonId == R.id.buttonNext) {
			command = "seek";
			// With 55000 ms played of 60000, 65000 overshoots and becomes 57000, three seconds
			// before the end.
			syncTime = mCurrentPlayTime + MEDIA_CONTROL_JUMP_TIME;
			if (syncTime > mDuration) {
				syncTime = mDuration - 3000;
			}
		} else if (buttonId == R.id.buttonPrevious) {
			command = "seek";
			// With 4000 ms played, 4000 - 10000 = -6000 is clamped to 0. Neither seek button
			// changes mCurrentPlayTime itself; doControl gets the target.
			syncTime = mCurrentPlayTime - MEDIA_CONTROL_JUMP_TIME;
			if (syncTime < 0) {
				syncTime = 0;
			}
		}

		if (!TextUtils.isEmpty(command)) {
			doControl(command, syncTime, true);
		}
	}

	/**
	 * Called for "error" packets; stopping the tick freezes the shown time.
	 */
	protected void onError() {
		if (mTickHandler != null) {
			mTickHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mCurrentPlayTime = seekBar.getProgress();
		setPlayingTime(mCurrentPlayTime);

		// The display keeps the dropped position, but the seek sent is pulled back to three
		// seconds before the end: dropping at 59000 of 60000 shows 59000 and seeks to 57000.
		if (mDuration - mCurrentPlayTime < 3000) {
			mCurrentPlayTime = mDuration - 3000;
		}

		doControl("seek", mCurrentPlayTime, true);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Shows the pause-style icon while the thumb is being dragged.
		mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags update the time; setPlayingTime's own setProgress calls arrive with fromUser
		// false, so they do not feed back here.
		if (fromUser) {
			mCurrentPlayTime = progress;
			setPlayingTime(mCurrentPlayTime);
		}
	}

}
