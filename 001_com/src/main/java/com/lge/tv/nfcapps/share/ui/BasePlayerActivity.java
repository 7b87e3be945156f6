/*
 * Hands a piece of content from a player screen to a TV, launching the TV side first when needed.
 * processContentsPushEvent asks the NFC service manager whether a TV is connected. If one is,
 * PushContentsAsyncTask pushes mContents with mSyncTime. If not, ExecuteTvApplicationAsyncTask
 * posts a start command to the TV and polls mIsConnectedSuccessTV, which the broadcast receiver
 * sets when the web-socket-open broadcast arrives, and only then chains into the push. The
 * receiver is registered only between onResume and onPause, so a broadcast arriving while the
 * screen is paused is never seen.
 */
package com.lge.tv.nfcapps.share.ui;

import Networks.HttpRequestBuilder;

import Util.PopupUtil;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.LGBaseActivity;
import com.lge.tv.nfcapps.NfcApplication;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.ContentMaker;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;
import com.lge.tv.nfcapps.Utils.URLMaker;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.utils.Constant;
import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;
import com.lge.tv.nfcapps.share.utils.Utils;
import com.lge.tv.nfcservice.INfcServiceManager;

import java.util.ArrayList;

public abstract class BasePlayerActivity extends LGBaseActivity {

	private static final String TAG = BasePlayerActivity.class.getSimpleName();

	protected static final int DIALOG_PUSH_INFO = 1000;
	protected static final int SWIPE_MIN_DISTANCE = 150;

	protected boolean mIsPossibleShare;
	protected Contents mContents;
	/**
	 * Passed unchanged to pushContents as the start position, and reset to 0 on every onCreate.
	 */
	protected int mSyncTime;

	protected ImageView mShareImageView;
	protected ImageButton mShareBtn;

	protected float mDownPosition;
	protected float mUpPosition;

	/**
	 * Volatile because the receiver writes it on the main thread while doInBackground polls it on
	 * a worker thread.
	 */
	protected volatile boolean mIsConnectedSuccessTV = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSyncTime = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
	}

	/**
	 * Paired with onPause; unregistering a receiver that was never registered throws
	 * IllegalArgumentException, so the two must stay balanced.
	 */
	protected void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lge.intent.action.OPEN_WEB_SOCKET");
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
	}

	protected void unregisterReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}

	protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if ("com.lge.intent.action.OPEN_WEB_SOCKET".equals(action)) {
				mIsConnectedSuccessTV = true;
			}
		}
	};

	/**
	 * Either pushes right away or first launches the TV application; in the second case the push
	 * happens only if the launch task reports success.
	 */
	protected void processContentsPushEvent() {
		if (isConnectedTv()) {
			processContentsPushToTV();
		} else {
			new ExecuteTvApplicationAsyncTask().execute();
		}
	}

	/**
	 * Returns false both when no service manager exists and when the remote call fails, so either
	 * case takes the launch path.
	 */
	protected boolean isConnectedTv() {
		INfcServiceManager manager = NfcApplication.getNfcServiceManager();

		if (manager != null) {
			try {
				return manager.isConnectedTv();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected void processContentsPushToTV() {
		new PushContentsAsyncTask().execute();
	}

	/**
	 * Progress dialog on the main thread, HTTP start request and polling on a worker thread, then
	 * either a push or a failure toast.
	 */
	class ExecuteTvApplicationAsyncTask extends AsyncTask<String, Void, Boolean> {

		private static final int REQUEST_EXECUTE_APPLICATION_TIME_OUT = 15000;

		public ExecuteTvApplicationAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			String message = getString(R.string.tv_connecting_message);
			PopupUtil.showProgressDialog(BasePlayerActivity.this, message, R.drawable.ic_loading_progress);
			// each launch waits for its own web socket
			mIsConnectedSuccessTV = false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int waitTime = 0;
			boolean isSuccess = executeTvApplication();
			if (isSuccess) {
				// wait until the TV opens its web socket or the time-out runs out
				while (!mIsConnectedSuccessTV && waitTime <= REQUEST_EXECUTE_APPLICATION_TIME_OUT) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitTime += 1000;
				}
				// The loop passes its check for waitTime 0 through 15000, so there are at most 16
				// one-second sleeps; a broadcast arriving after the last check still counts as
				// failure.
				return mIsConnectedSuccessTV;
			} else {
				// A failed request still sleeps one second, which keeps the progress dialog up
				// that long before the toast appears.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}
		}

		/**
		 * Sends a "startTagon" UDAP command whose executeArgument is this device's share address
		 * plus the web socket port. An empty address fails without any request, and only an HTTP
		 * 200 response counts as success.
		 */
		private boolean executeTvApplication() {
			ArrayList<Pair<String, String>> keyValuePair = new ArrayList<Pair<String, String>>();
			String ipAddress = Utils.getShareIpAddress();
			boolean requestResult = false;

			Log.d(TAG, "executeTvApplication() / ipAddress : " + ipAddress);

			if (TextUtils.isEmpty(ipAddress)) {
				return false;
			}

			Log.d(TAG, "executeTvApplication() / ipAddress : " + ipAddress);

			keyValuePair.add(new Pair<String, String>("executeArgument", ipAddress + ":" + Constant.WEB_SERVER_WEB_SOCKET_PORT));
			String url = URLMaker.getFullUrlForUdapCommand();

			HttpRequestBuilder builder = new HttpRequestBuilder();
			Pair<Integer, String> result = builder.requestPost(url, ContentMaker.getContentForUdapApi("command", "startTagon", keyValuePair), "Keep-Alive");

			if (result != null && result.first == 200) {
				requestResult = true;
			} else {
				requestResult = false;
			}

			return requestResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			PopupUtil.closeProgressDialog();

			if (result) {
				processContentsPushToTV();
			} else {
				Toast.makeText(BasePlayerActivity.this, getString(R.string.tv_execute_fail), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class PushContentsAsyncTask extends AsyncTask<Void, Void, Boolean> {

		public PushContentsAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			String message = getString(R.string.tv_push_contents_processing);
			PopupUtil.showProgressDialog(BasePlayerActivity.this, message, R.drawable.ic_loading_progress);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return SimpleMessageProcesser.pushContents(BasePlayerActivity.this, mContents, mSyncTime);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			PopupUtil.closeProgressDialog();
			Log.e(TAG, "onPostExecute() / contents push result : " + result);
			// Only a VideoPlayerActivity moves on to a control screen, choosing the HLS controller
			// when the content supports it; other players stay where they are.
			if (result && BasePlayerActivity.this instanceof VideoPlayerActivity) {
				Intent intent;
				if (mContents.isSupportedCodeInHls()) {
					intent = new Intent(BasePlayerActivity.this, HlsVideoControlActivity.class);
				} else
					intent = new Intent(BasePlayerActivity.this, GeneralVideoControlActivity.class);

				Bundle bundle = new Bundle();
				// BaseVideoControlActivity.initialize reads this key and finishes if it is
				// missing.
				bundle.putParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS", mContents);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
			super.onPostExecute(result);
		}

	}

	protected void checkPopupInfo() {
		// Defaults to true, so the info dialog shows until the user ticks its checkbox, which
		// stores false.
		boolean isPopup = PreferenceUtil.getBoolean("push_popup", true);
		if (isPopup) {
			showDialog(DIALOG_PUSH_INFO);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PUSH_INFO:
			dialog = new Dialog(this);
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_contents_push_info);
			CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.checkbox);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						PreferenceUtil.setKey("push_popup", false);
					} else {
						PreferenceUtil.setKey("push_popup", true);
					}
				}
			});

			Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_PUSH_INFO);
				}
			});
			break;
		}
		return dialog;
	}
}
