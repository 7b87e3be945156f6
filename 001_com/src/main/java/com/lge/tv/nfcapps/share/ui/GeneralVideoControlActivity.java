/*
 * Applies playback commands for ordinary video. Each doControl call starts a new ControlAsyncTask.
 * The task sets the inherited mPlayMode, restarts the running-time tick on mTickHandler and, for
 * phone-started play, pause and seek, forwards the command through SimpleMessageProcesser. Stop
 * finishes the activity.
 */
package com.lge.tv.nfcapps.share.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;

/**
 * This is activity for controlling video playing.
 * 
 */
public class GeneralVideoControlActivity extends BaseVideoControlActivity {

	private static final String TAG = GeneralVideoControlActivity.class.getSimpleName();

	@Override
	protected void doControl(String command, int syncTime, boolean isPhoneAction) {

		new ControlAsyncTask(command, syncTime, isPhoneAction).execute();
	}
	
	class ControlAsyncTask extends AsyncTask<Void, Void, Void> {

		private String mCommand;
		private int mSyncTime;
		private boolean mIsPhoneAction;
		
		public ControlAsyncTask(String command, int syncTime, boolean isPhoneAction) {
			mCommand = command;
			mSyncTime = syncTime;
			// A negative sync time is clamped to 0, so a seek never sends a negative second count.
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

			// Any queued tick is cancelled before a new one is posted, so repeated commands do not
			// stack extra posts.
			mTickHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);

			if ("play".equals(mCommand)) {
				Log.d(TAG, "doInBackground() / command : play.");

				mPlayMode = CONTROL_MODE_CONTENTS_STATUS_PLAYING;
				mTickHandler.post(mOnUpdateRunningTimeRunnable);
				
				// When isPhoneAction is false, only the local play mode and tick change.
				if(mIsPhoneAction) {
					SimpleMessageProcesser.sendControlMessage(GeneralVideoControlActivity.this, 
							"video", mCommand);
				}
				
			} else if ("pause".equals(mCommand)) {
				Log.d(TAG, "doInBackground() / command : pause.");

				mPlayMode = CONTROL_MODE_CONTENTS_STATUS_PAUSE;
				mTickHandler.post(mOnUpdateRunningTimeRunnable);
				
				if(mIsPhoneAction) {
					SimpleMessageProcesser.sendControlMessage(GeneralVideoControlActivity.this, 
							"video", mCommand);
				}
			} else if ("buffering".equals(mCommand)) {
				// Buffering is never forwarded; it only changes the displayed state.
				Log.d(TAG, "doInBackground() / command : buffering.");

				mPlayMode = CONTROL_MODE_CONTENTS_STATUS_BUFFERING;
				mTickHandler.post(mOnUpdateRunningTimeRunnable);
			} else if ("seek".equals(mCommand)) {
				Log.d(TAG, "doInBackground() / command : seek.");

				// A seek shows the buffering state. Milliseconds are sent as whole seconds, for
				// example 65432 becomes "65".
				mPlayMode = CONTROL_MODE_CONTENTS_STATUS_BUFFERING;
				mTickHandler.post(mOnUpdateRunningTimeRunnable);

				if(mIsPhoneAction) {
					SimpleMessageProcesser.sendControlMessage(GeneralVideoControlActivity.this, 
							"video", mCommand, Integer.toString((mSyncTime/1000)));
				}
			} else if ("stop".equals(mCommand)) {
				Log.d(TAG, "doInBackground() / command : stop.");

				// The tick was removed above and is not posted again before finishing.
				finish();
			} else {
				Log.e(TAG, "command is invalid.");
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
