/*
 * Drives a native HLS segmenter through JNI and throttles it against the segments clients actually
 * fetch. start validates its arguments, launches a WatcherStreamingFileThread, then blocks in
 * native code until streaming ends; afterwards it clears the running flag and stops the watcher.
 * Once native output is ready, the watcher compares each second the newest segment index requested
 * through FileServerServlet with the index native code reports as removable. It pauses output when
 * clients fall behind and resumes it when they catch up. User pause, resume and stop act on both
 * the watcher state and the native stream.
 */
package com.lge.tv.nfcservice.hls.manager;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lge.tv.nfcservice.utils.Logger;
import com.lge.tv.nfcservice.webserver.servlet.FileServerServlet;

public class HttpLiveStreamingManager {
	private static final String TAG = HttpLiveStreamingManager.class.getSimpleName();
	
	static {
		// Loaded at class initialization, before any native method below can run; if loading
		// fails, those calls cannot be linked and throw UnsatisfiedLinkError.
		System.loadLibrary("ffmpeglib");
		System.loadLibrary("hls");
	}
	
	/**
	 * Watcher states: RUNNING lets the loop work, PAUSE parks it in checkState, and STOP makes
	 * checkState return true so the loop ends.
	 */
	static final int WATCHER_RUNNING = 0;
	static final int WATCHER_PAUSE = 1;
	static final int WATCHER_STOP = 2;

	private static final int HLS_DEFAULT_START_TIME = 0;
	private static final int HLS_DEFAULT_TS_LIST_MAX__NUMBER = 3;
	private static final int HLS_DEFAULT_PIECE_DURATION = 10;	

	private Context mContext;
	
	/**
	 * True from the point start passes its checks until the native call returns or stop clears it;
	 * a second start is rejected while it is set.
	 */
	private boolean mIsRunning;
	
	/**
	 * Exists only between start and stop or the end of streaming; the null checks in resume, pause
	 * and stop cover calls made outside that window.
	 */
	private WatcherStreamingFileThread mWatcher;
	
	private String mStreamingFileName;
	private String mStreamingContentsType;
	
	private static HttpLiveStreamingManager sInstance;

	public static HttpLiveStreamingManager getInstance(Context context) {
		Logger.i(TAG, "getInstance()");
		
		if (sInstance == null) {
			Logger.d(TAG, "getInstance() / sIntance is null");
			sInstance = new HttpLiveStreamingManager(context);
		}
		return sInstance;
	}

	private HttpLiveStreamingManager(Context context) {
		mContext = context;
		mIsRunning = false;
	}
	
	public void prepareHls() {
		JNIPrepareHls();
	}
	
	public boolean isPrepareHls() {
		int result = JNIIsPrepareHls();
		// Native code signals readiness with 1; any other value reads as not ready.
		return (result == 1) ? true : false;
	}
	
	public int start(String sourceFilePath, String httpUrl, String outputFilePrefix, String contextPath,
			int startTime, int listMaxNumber, int duration) throws RemoteException {
		// All checks run before any state changes, so a rejected call leaves mIsRunning and
		// mWatcher untouched.
		if (mIsRunning) {
			throw new IllegalStateException("already running.");
		}
		
		if (TextUtils.isEmpty(sourceFilePath)) {
			throw new IllegalArgumentException("sourceFilePath is empty.");
		}
		if (TextUtils.isEmpty(httpUrl)) {
			throw new IllegalArgumentException("httpUrl is empty.");
		}
		if (TextUtils.isEmpty(outputFilePrefix)) {
			throw new IllegalArgumentException("outputFilePrefix is empty.");
		}
		if (TextUtils.isEmpty(contextPath)) {
			throw new IllegalArgumentException("contextPath is empty.");
		}
		// Zero passes for the three numbers; only negatives are rejected.
		if (startTime < 0) {
			throw new IllegalArgumentException("startTime is minus.");
		}
		if (listMaxNumber < 0) {
			throw new IllegalArgumentException("listMaxNumber is minus.");
		}
		if (duration < 0) {
			throw new IllegalArgumentException("duration is minus.");
		}
		
		mIsRunning = true;
		int result = -1;
		Logger.d(TAG, "start()");

		// The watcher starts before the blocking native call, since it must poll readiness while
		// native code runs.
		mWatcher = new WatcherStreamingFileThread(this);
		mWatcher.start();

		// blocks until streaming ends
		result = JNIStartHls(sourceFilePath, httpUrl, outputFilePrefix, 
							contextPath, startTime, listMaxNumber, duration);

		// The null check covers a stop call that has already stopped and cleared the watcher.
		mIsRunning = false;
		if (mWatcher != null) {
			mWatcher.stopWatcher();
			mWatcher = null;
		}
		
		Logger.d(TAG, "start() end");
		return result;
	}
	
	public int resume() throws RemoteException {
		Logger.i(TAG, "resume()");
		int result = 0;
		
		if(mWatcher != null) {
			mWatcher.resumeWatcher();
		}
		
		// Native resume runs only if the watcher has not itself paused output because clients lag.
		// Otherwise the result stays 0, and the watcher's loop resumes output once clients catch
		// up.
		if(mWatcher != null && mWatcher.isStreamingResume()) {
			result = JNIResumeHls();
			Logger.i(TAG, "resume process.");
		} else {
			Logger.i(TAG, "not process because watcher processing.");
		}
		
		return result;
	}
	
	public int pause() throws RemoteException {
		Logger.i(TAG, "pause()");
		
		if(mWatcher != null) {
			mWatcher.pauseWatcher();
		}

		// Native pause runs even with no watcher; a paused watcher stays blocked in checkState
		// until it is resumed or stopped.
		return JNIPauseHls();
	}
	
	public int stop() throws RemoteException {
		Logger.i(TAG, "stop()");
		
		// The watcher is stopped and dropped first, so start's own cleanup later finds it null.
		if(mWatcher != null) {
			mWatcher.stopWatcher();
			mWatcher = null;
		}
		
		int result = JNIStopHls();
		mIsRunning = false;
		
		Logger.i(TAG, "stop() / result : " + result);
		return result;
	}
	
	public boolean isRunning() {
		Logger.i(TAG, "isRunning() / state : " + mIsRunning);
		return mIsRunning;
	}

	public int checkSupportedCodecInHls(String sourceFilePath) {
		int result = JNICheckSupportedCodecInHls(sourceFilePath);
		Logger.i(TAG, "checkSupportedCodecInHls() / result : " + result);
		return result;
	}
	
	public int getDuration(String sourceFilePath) {
		int duration = JNIGetDuration(sourceFilePath);
		Logger.i(TAG, "getDuration() / duration : " + duration);
		return duration;
	}
	
	/**
	 * The log line labels the start time "duration".
	 */
	public int getStartTime(String sourceFilePath) {
		int startTime = JNIGetStartTime(sourceFilePath);
		Logger.i(TAG, "getStartTime() / duration : " + startTime);
		return startTime;
	}
	
	public native void JNIPrepareHls();

	public native int JNIIsPrepareHls();

	public native int JNIStartHls(String filePath, String httpUrl, String outputFilePrefix, String contextPath,
			int startTime, int listMaxNumber, int duration);

	public native int JNIResumeHls();
	
	public native int JNIPauseHls();

	public native int JNIStopHls();
	
	public native int JNIGetRemoveFileIndex();

	public native int JNICheckSupportedCodecInHls(String filePath);
	
	public native int JNIGetDuration(String filePath);
	
	public native int JNIGetStartTime(String filePath);
	
	public static class WatcherStreamingFileThread extends Thread {
		private HttpLiveStreamingManager mHlsManager;

		/**
		 * volatile because the do-while in run reads it outside the lock.
		 */
		private volatile int mState;
		/**
		 * Whether the watcher last left native output resumed (true) or paused it (false);
		 * resume() also reads it.
		 */
		private boolean mIsStreamingResume;
		/**
		 * Last positive segment index parsed from client requests; -1 until one arrives.
		 */
		private int mRequestFileIndex;

		public WatcherStreamingFileThread(HttpLiveStreamingManager hlsManager) {
			Logger.i(TAG, "WatcherStreamingFileThread()");
			mState = WATCHER_RUNNING;
			mIsStreamingResume = true;
			mRequestFileIndex = -1;
			mHlsManager = hlsManager;
		}

		/**
		 * Entering RUNNING wakes a thread waiting in checkState; PAUSE and STOP interrupt the
		 * watcher so that a one-second sleep ends early.
		 */
		public synchronized void setState(int state) {
			mState = state;
			if (mState == WATCHER_RUNNING) {
				notify();
			} else {
				interrupt();
			}
		}

		/**
		 * Blocks while paused and returns true only for STOP, so run's loop keeps going as long as
		 * this returns false.
		 */
		public synchronized boolean checkState() {
			while (mState == WATCHER_PAUSE) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (mState == WATCHER_STOP) {
				return true;
			} else {
				return false;
			}
		}

		public void pauseWatcher() {
			setState(WATCHER_PAUSE);
		}

		public void resumeWatcher() {
			setState(WATCHER_RUNNING);
		}

		public void stopWatcher() {
			setState(WATCHER_STOP);
		}

		public void run() {
			mRequestFileIndex = -1;
			
			boolean isPrepare;
			// This loop polls readiness once a second. It exits once native code reports ready, or
			// when the watcher is stopped, as a stream that fails before it is ready does.
			do {
				isPrepare = mHlsManager.isPrepareHls();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!isPrepare && mState != WATCHER_STOP);
			
			
			while (!checkState()) {
				// A negative value means native code has no removable segment yet, so the loop
				// waits a second and checks again.
				int removeFileIndex = mHlsManager.JNIGetRemoveFileIndex();
				
				if (removeFileIndex < 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				int currentRequestIndex = getCurrentfStreamingFileIndex();
				
				// Zero or -1 (no parsable request) keeps the previous index, so a request without
				// a segment number does not reset throttling.
				if (currentRequestIndex > 0) {
					mRequestFileIndex = currentRequestIndex;
				}
				
				// streaming file request state check
				if (mRequestFileIndex < 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (mIsStreamingResume) {
						mHlsManager.JNIPauseHls();
						mIsStreamingResume = false;
						Logger.i(TAG, "run() / request index < 0 / pause");
					}
					continue;
				} else {
					// Pauses when clients are fewer than two segments ahead of the removable one.
					// Example: removable 4 and requested 5 give 1, so output pauses; requested 7
					// gives 3, so output resumes.
					if (mRequestFileIndex - removeFileIndex < 2) {
						if (mIsStreamingResume) {
							Logger.i(TAG, "run() / pause");
							mHlsManager.JNIPauseHls();
							mIsStreamingResume = false;
						}
					} else {
						if (!mIsStreamingResume) {
							Logger.i(TAG, "run() / resume");
							// under the lock that pauseWatcher takes, so a user's pause comes before
							// or after this resume, never between its check and its call
							synchronized (this) {
								if (mState != WATCHER_PAUSE) {
									mHlsManager.JNIResumeHls();
									mIsStreamingResume = true;
								}
							}
						}
					}
				}
				

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger.i(TAG, "run() / end");
		}
	
		public boolean isStreamingResume() {
			return mIsStreamingResume;
		}

		/**
		 * Parses the segment number from the last requested path, which must end in ".ts"; the
		 * text after the final '-' in its last path part is read as an integer. Example:
		 * "/stream/out-12.ts" gives "out-12.ts", then "12.ts", then 12. A name that does not parse
		 * yields -1.
		 */
		public int getCurrentfStreamingFileIndex() {
			int result = -1;
			String lastFilePath = FileServerServlet.getLastStreamingFilePath();

			if (!TextUtils.isEmpty(lastFilePath)
					&& lastFilePath.endsWith(".ts")) {
				String[] split = lastFilePath.split("/");
				if (split != null) {
					split = split[(split.length - 1)].split("-");
					if (split != null) {
						String name = split[(split.length - 1)].replace(
								".ts", "");
						try {
							result = Integer.parseInt(name);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return result;
		}

	}
}
