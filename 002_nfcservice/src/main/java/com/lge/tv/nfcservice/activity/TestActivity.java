/*
 * Provides a manual test screen for the streaming service. It starts and binds to the service by
 * action; once bound, it enables the three HLS buttons and asks the service to start its web
 * server. The start button looks up a video in the media store by display-name prefix and runs
 * startHls on a background thread, because that call does not return until streaming ends. Stop,
 * pause and resume go straight through the binder on the UI thread, and mIsRun decides whether the
 * toggle pauses or resumes next.
 */
package com.lge.tv.nfcservice.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lge.tv.nfcservice.INfcServiceManager;
import com.lge.tv.nfcservice.R;
import com.lge.tv.nfcservice.utils.Logger;
import com.lge.tv.nfcservice.utils.Utils;

public class TestActivity extends Activity implements View.OnClickListener {
	private static final String TAG = TestActivity.class.getSimpleName();
	
	/**
	 * Column order matters: getContentsFilePath reads index 1 as the file path and index 2 as the
	 * display name.
	 */
	private static final String[] MEDIA_VIDEO_QUERY_PROJECTION = {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.DURATION
	};
	public static final String[] MEDIA_MUSIC_QUERY_PROJECTION = {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DISPLAY_NAME,
		MediaStore.Audio.Media.DURATION,
	};
	
    public static final String ACTION_HTTP_LIVE_STREAMING = "com.lge.tv.nfcservice.intent.action.NFC_SERVICE";
	
	private Button mButtonStart;
	private Button mButtonStop;
	private Button mButtonToggle;
	
	/**
	 * Null until onServiceConnected runs; onClick shows a toast and does nothing while it is null.
	 */
	private INfcServiceManager mShareServiceManager;
	
	/**
	 * True after a start or resume, so the next toggle pauses; false after a pause or a failed
	 * start, so the next toggle resumes.
	 */
	private boolean mIsRun;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_test);
		mIsRun = false;
		
		initialize();
		
		Intent intent = new Intent(ACTION_HTTP_LIVE_STREAMING);
		// Starting the service before binding keeps it running on its own, so unbindService in
		// onDestroy does not by itself end it.
		startService(intent);
		boolean isBindService = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		Logger.d(TAG, "onCreate() - bindService result : " + isBindService);
	}
	
	@Override
	protected void onDestroy() {
		unbindService(mServiceConnection);

		super.onDestroy();
	}
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "onServiceDisconnected()");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d(TAG, "onServiceConnected()");
			
			setHlsControlEnable(true);
			mShareServiceManager = INfcServiceManager.Stub.asInterface(service);
			try {
				mShareServiceManager.startWebServer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	protected void initialize() {
		mButtonStart = (Button) findViewById(R.id.button_start);
		mButtonStop = (Button) findViewById(R.id.button_stop);
		mButtonToggle = (Button) findViewById(R.id.button_toggle);
		
		mButtonStart.setOnClickListener(this);
		mButtonStop.setOnClickListener(this);
		mButtonToggle.setOnClickListener(this);
		
		// Buttons stay disabled until onServiceConnected enables them, so clicks normally arrive
		// only after the binder is set.
		setHlsControlEnable(false);
	}
	
	protected void setHlsControlEnable(boolean enable) {
		mButtonStart.setEnabled(enable);
		mButtonStop.setEnabled(enable);
		mButtonToggle.setEnabled(enable);
	}
	
	public void onClick(View view) {
		
		int id = view.getId();

		if (mShareServiceManager == null) {
			Toast.makeText(TestActivity.this, "service connected error.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			if (id == R.id.button_start) {
				Logger.d(TAG, "onClick() / hls start");
				EditText editText = (EditText) findViewById(R.id.edittext_filename);
				// Read on the UI thread and captured as final, because the worker thread must not
				// touch views.
				final String contentsPrefixName = editText.getText().toString();

				new Thread() {
					public void run() {
						String sourceFilePath = getContentsFilePath(contentsPrefixName);
						String outputDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TagOn/.share/";
						String contextPath = "tagon139188";
						String httpUrl = "http://" + Utils.getLocalIpAddress(TestActivity.this) + ":12150";
						
						Logger.d(TAG, "onClick() / sourceFilePath : " + sourceFilePath);
						Logger.d(TAG, "onClick() / outputFilePath : " + outputDirectory);
						try {
							Logger.d(TAG, "hls start by thread.");
							// Set before the call because startHls blocks until streaming ends,
							// and the toggle must be able to pause the stream meanwhile.
							mIsRun = true;
							mShareServiceManager.startHls(sourceFilePath , httpUrl, contextPath, outputDirectory, 0, 3, 10);
							Logger.d(TAG, "hls start end by thread.");
						} catch (Exception e) {
							e.printStackTrace();
							// e.g. no video matches the name: the stream is not running
							runOnUiThread(new Runnable() {
								public void run() {
									mIsRun = false;
									Toast.makeText(TestActivity.this, "hls start error.", Toast.LENGTH_SHORT).show();
								}
							});
						}
					};
				}.start();
				Logger.d(TAG, "onClick() / hls start end");
			} else if (id == R.id.button_stop) {
				Logger.d(TAG, "onClick() / hls stop");
				// Runs on the UI thread while the worker thread may still be blocked inside
				// startHls.
				mShareServiceManager.stopHls();
				Logger.d(TAG, "onClick() / hls stop end");
			} else if (id == R.id.button_toggle) {
				Logger.d(TAG, "onClick() / hls pause or resume");
				if (mIsRun) {
					mButtonToggle.setText("resume");
					mShareServiceManager.pauseHls();
					mIsRun = false;
				} else {
					mButtonToggle.setText("pause");
					mShareServiceManager.resumeHls();
					mIsRun = true;
				}
				Logger.d(TAG, "onClick() / hls pause or resume end");
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the DATA path of the first video whose display name starts with the given text, or
	 * of the first video when the text is empty. Returns null when no row matches or the query
	 * gives no cursor. Example: input "clip" matches "clip01.mp4" but not "myclip.mp4".
	 */
	public String getContentsFilePath(String contentsFileName) {
		String filePath = null;
		
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = getContentResolver();
			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_VIDEO_QUERY_PROJECTION, 
					null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String displayName = cursor.getString(2);
					Logger.d(TAG, "getContentsFilePath() / file name : " + displayName);
					
					// An empty name takes the first row, whatever its display name.
					if (TextUtils.isEmpty(contentsFileName)) {
						filePath = cursor.getString(1);
						break;
					} else {
						if (displayName != null && displayName.startsWith(contentsFileName)) {
							filePath = cursor.getString(1);
							break;
						}
					}
				}
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return filePath;
	}
}
