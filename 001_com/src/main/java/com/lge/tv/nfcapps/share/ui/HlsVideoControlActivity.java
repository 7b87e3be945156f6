/*
 * Controls HLS streaming through the INfcServiceManager from NfcApplication, on top of
 * BaseVideoControlActivity's tick and play-mode state. Each doControl call runs a ControlAsyncTask
 * that maps the commands onto the service: play resumes, pause pauses, buffering schedules a
 * delayed pause, seek stops and re-pushes, and stop finishes. A static volatile flag stays set for
 * the length of a seek, and processControlMessage drops incoming messages while it is set.
 * onDestroy and onError both run stopHls.
 */
package com.lge.tv.nfcapps.share.ui;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.widget.SeekBar;

import com.lge.tv.nfcapps.NfcApplication;
import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;
import com.lge.tv.nfcservice.INfcServiceManager;

/**
 * This is activity for controlling video playing.
 * 
 */
public class HlsVideoControlActivity extends BaseVideoControlActivity {

	private static final String TAG = HlsVideoControlActivity.class.getSimpleName();

	/** seek 처리 중에 들어오는 제어 메시지를 무시하기 위한 플래그 */
	protected static volatile boolean sIsSeekProcessing = false;

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		super.onStartTrackingTouch(seekBar);
		// Touching the seek bar pauses the stream and, because isPhoneAction is true, also
		// forwards the pause.
		doControl("pause", 0, true);
	}

	@Override
	protected void onDestroy() {
		// remove runnable task
		stopHls();
		super.onDestroy();
	}

	@Override
	protected void processControlMessage(String command) {
		// Messages that arrive while the flag is set are logged and dropped, not queued.
		if (sIsSeekProcessing) {
			Log.e(TAG, "processControlMessage() / processing seek.");
		} else {
			super.processControlMessage(command);
		}
	}

	@Override
	protected void doControl(String command, int syncTime, boolean isPhoneAction) {

		new ControlAsyncTask(command, syncTime, isPhoneAction).execute();
	}

	@Override
	protected void onError() {
		stopHls();
	}

	private void stopHls() {
		// Calls the base onError directly, because this class's onError calls stopHls and calling
		// it here would recurse.
		super.onError();

		// Cancels any pending delayed pause, then stops HLS only if the service reports that it is
		// running; a RemoteException is only printed.
		if (mBufferingHandler != null) {
			mBufferingHandler.removeCallbacks(mOnBufferingRunnable);
		}
		INfcServiceManager nfcServiceManager = NfcApplication.getNfcServiceManager();
		try {
			if (nfcServiceManager.isRunningHls()) {
				nfcServiceManager.stopHls();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posted 5000 ms after a buffering command. It pauses HLS unless a later command removes it
	 * first.
	 */
	private Runnable mOnBufferingRunnable = new Runnable() {

		@Override
		public void run() {
			INfcServiceManager nfcServiceManager = NfcApplication.getNfcServiceManager();
			if (nfcServiceManager != null) {
				try {
					nfcServiceManager.pauseHls();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	class ControlAsyncTask extends AsyncTask<Void, Void, Void> {

		private String mCommand;
		private int mSyncTime;
		private boolean mIsPhoneAction;

		public ControlAsyncTask(String command, int syncTime, boolean isPhoneAction) {
			mCommand = command;
			mSyncTime = syncTime;
			if (mSyncTime < 0) {
				mSyncTime = 0;
			}
			mIsPhoneAction = isPhoneAction;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "doInBackground()");
			if (mCommand == null) {
				return null;
			}

			INfcServiceManager nfcServiceManager = NfcApplication.getNfcServiceManager();
			try {
				mTickHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
				// Both pending runnables are cleared before every command. For example, buffering
				// at 0 s followed by play at 3 s keeps the stream from being paused at 5 s.
				mBufferingHandler.removeCallbacks(mOnBufferingRunnable);
				
				if ("play".equals(mCommand)) {
					Log.d(TAG, "doInBackground() / command : play.");

					mPlayMode = CONTROL_MODE_CONTENTS_STATUS_PLAYING;
					mTickHandler.post(mOnUpdateRunningTimeRunnable);
					nfcServiceManager.resumeHls();

					if (mIsPhoneAction) {
						SimpleMessageProcesser.sendControlMessage(HlsVideoControlActivity.this, "video",
								mCommand);
					}

				} else if ("pause".equals(mCommand)) {
					Log.d(TAG, "doInBackground() / command : pause.");

					mPlayMode = CONTROL_MODE_CONTENTS_STATUS_PAUSE;
					mTickHandler.post(mOnUpdateRunningTimeRunnable);
					nfcServiceManager.pauseHls();

					if (mIsPhoneAction) {
						SimpleMessageProcesser.sendControlMessage(HlsVideoControlActivity.this, "video",
								mCommand);
					}
				} else if ("buffering".equals(mCommand)) {
					Log.d(TAG, "doInBackground() / command : buffering.");

					mPlayMode = CONTROL_MODE_CONTENTS_STATUS_BUFFERING;
					mTickHandler.post(mOnUpdateRunningTimeRunnable);
					mBufferingHandler.postDelayed(mOnBufferingRunnable, 5000L);
				} else if ("seek".equals(mCommand)) {
					// Set before the service calls so that control messages arriving during the
					// seek are ignored; it is cleared at the end or in the catch.
					sIsSeekProcessing = true;
					Log.d(TAG, "doInBackground() / command : seek.");

					mPlayMode = CONTROL_MODE_CONTENTS_STATUS_BUFFERING;
					mTickHandler.post(mOnUpdateRunningTimeRunnable);
					// Seek stops the stream and pushes mContents again, starting at mSyncTime /
					// 1000 seconds (for example, 90500 ms starts at 90). Unlike the ordinary
					// variant, the forwarded message carries no time.
					nfcServiceManager.stopHls();
					if (mIsPhoneAction) {
						SimpleMessageProcesser.sendControlMessage(HlsVideoControlActivity.this, "video",
								mCommand);
					}
					SimpleMessageProcesser.pushContents(HlsVideoControlActivity.this, mContents, mSyncTime / 1000);
					sIsSeekProcessing = false;
				} else if ("stop".equals(mCommand)) {
					Log.d(TAG, "doInBackground() / command : stop.");

					finish();
				} else {
					Log.e(TAG, "command is invalid.");
				}
			} catch (RemoteException e) {
				// A RemoteException skips the rest of the command, and the seek flag is reset here
				// so later messages are not blocked.
				Log.e(TAG, "doInBackground() / error occur.");
				e.printStackTrace();
				sIsSeekProcessing = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "onPostExecute()");
			super.onPostExecute(result);
		}
	}

}
