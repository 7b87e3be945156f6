/*
 * Builds JSON SimpleMessage packets and hands them to the INfcServiceManager from NfcApplication
 * for sending. pushContents announces a photo or video as an HTTP URL on the share port. For a
 * video whose codec supports HLS, it first starts an HLS session on a background thread and polls
 * until the service reports it prepared. It then points the URL at the playlist file in the share
 * directory. sendControlMessage sends "control" packets, and the two change* methods convert
 * between SimpleMessage and JSON with Jackson, returning null on failure.
 */
package com.lge.tv.nfcapps.share.utils;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lge.tv.nfcapps.NfcApplication;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.SimpleMessage;
import com.lge.tv.nfcservice.INfcServiceManager;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SimpleMessageProcesser {
	private static final String TAG = SimpleMessageProcesser.class
			.getSimpleName();

	/**
	 * Limit for the one-second preparation poll; since the count is compared before it is
	 * incremented, the loop sleeps up to 21 times, so about 21 seconds.
	 */
	private static final int HTTP_LIVE_STREAMING_WAIT_TIME = 20;

	public static final String WEB_SERVER_SHARE_DIRECTORY_NAME = "TagOn/.share";
	private static final String SHARE_PORT = "12150";

	private static final int HLS_MAX_LIST = 3;
	private static final int HLS_DURATION = 10;

	private static final String SHARE_CONTENTS_FILE_SIMPLE_NAME = "tagon139188";
	private static final String SHARE_CONTENTS_FILE_FULL_NAME = "tagon139188.m3u8";
	/**
	 * Computed once at class load: the external storage root followed by TagOn/.share/ with a
	 * trailing slash. It is both the HLS output directory and the path part of the playlist URL.
	 */
	private static final String SHARE_DIRECTORY_PATH = new StringBuilder()
			.append(Environment.getExternalStorageDirectory()
					.getAbsolutePath()).append("/")
			.append(WEB_SERVER_SHARE_DIRECTORY_NAME).append("/").toString();

	/**
	 * Uses a sync time of 0, so a pushed video always carries timeSync "0".
	 */
	public static boolean pushContents(Context context, Contents contents) {
		return pushContents(context, contents, 0);
	}

	public static boolean pushContents(Context context,
			final Contents contents, final int syncTime) {
		final INfcServiceManager nfcServiceManager = NfcApplication.getNfcServiceManager();
		if (nfcServiceManager == null) {
			Log.e(TAG, "pushContents() / nfcServiceManager is null.");
			return false;
		}

		boolean result = false;
		// A null or empty share address skips sending entirely and returns false.
		String ipAddress = Utils.getShareIpAddress();
		Log.d(TAG, "pushContents() / ipAddress : " + ipAddress);
		if (TextUtils.isEmpty(ipAddress)) {
			result = false;
		} else {
			final String httpUrl = new StringBuilder()
					.append("http://").append(ipAddress).append(":")
					.append(SHARE_PORT).toString();

			int contentsType = contents.getContentsType();
			Log.d(TAG, "pushContents() / contentsType : " + contentsType);
			SimpleMessage message = new SimpleMessage();
			message.setPacketName("push");
			if (contentsType == Constant.CONTENTS_TYPE_PHOTO) {
				message.setContentsType("photo");

				String contentsUrl = new StringBuilder().append(httpUrl)
						.append(contents.getFilePath()).toString();
				message.setContentsUrl(contentsUrl);
				
				// Holds the photo push for about one second before the message is sent; an
				// interrupt only cuts the wait short.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else if (contentsType == Constant.CONTENTS_TYPE_VIDEO) {
				message.setContentsType("video");

				String contentsUrl = "";
				boolean isSupportedCodec = contents.isSupportedCodeInHls();
				if (isSupportedCodec == true) {
					try {
						nfcServiceManager.prepareHls();
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}

					// The worker clears the share directory, then starts HLS at syncTime plus the
					// contents' own start time; syncTime 5 and start time 30 give 35. Failures
					// inside are only printed, so the polling below is what notices them.
					Thread thread = new Thread() {
						@Override
						public void run() {
							removeShareContents();

							String sourceFilePath = contents.getFilePath();
							int startTime = syncTime
									+ (int) contents.getStartTime();
							try {
								Log.d(TAG, "hls start by thread. / start time : "
										+ startTime);
								
								nfcServiceManager.startHls(sourceFilePath, httpUrl,
                                        SHARE_CONTENTS_FILE_SIMPLE_NAME,
                                        SHARE_DIRECTORY_PATH, startTime,
                                        HLS_MAX_LIST, HLS_DURATION);
								Log.d(TAG, "hls start end by thread.");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					thread.start();

					try {
						int count = 0;
						// Trace: count 0 through 20 pass the check and sleep, and the check with
						// count 21 breaks. isPrepareHls is then asked once more, so a late success
						// still counts.
						while (nfcServiceManager.isPrepareHls() == false) {
							if (count++ > HTTP_LIVE_STREAMING_WAIT_TIME) {
								break;
							}

							Log.d(TAG, "streaming prepare.");
							Thread.sleep(1000);
						}

						if (nfcServiceManager.isPrepareHls() == false) {
							Log.d(TAG, "streaming prepare time out.");

							// On timeout HLS is stopped and no message is sent.
							nfcServiceManager.stopHls();
							return false;
						} else {
							Log.d(TAG, "streaming prepare complete.");
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					contentsUrl = new StringBuilder().append(httpUrl)
							.append(SHARE_DIRECTORY_PATH)
							.append(SHARE_CONTENTS_FILE_FULL_NAME)
							.toString();
				} else {
					contentsUrl = new StringBuilder().append(httpUrl)
							.append(contents.getFilePath()).toString();
				}

				message.setContentsUrl(contentsUrl);
				// A negative sync time leaves timeSync unset.
				if (syncTime >= 0) {
					message.setTimeSync(Integer.toString(syncTime));
				}
				message.setLength(Long.toString(contents.getLength()));
				message.setStartTime(Long.toString(contents.getStartTime()));
			}

			// result becomes true only when sendMessage returns without a RemoteException; a type
			// that is neither photo nor video is still sent, carrying only the packet name.
			try {
				String simpleMsg = changeSimpleMessageToString(message);
				Log.d(TAG, "pushContents() / message : " + simpleMsg);

				nfcServiceManager.sendMessage(simpleMsg);
				result = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Deletes the direct entries of the share directory but keeps the directory itself; a
	 * subdirectory that still has entries cannot be removed by File.delete and is only logged.
	 */
	public static void removeShareContents() {
		File shareDir = new File(Environment.getExternalStorageDirectory(),
				WEB_SERVER_SHARE_DIRECTORY_NAME);
		if (shareDir.exists() == true) {
			Log.i(TAG, "removeShareContents() / shareDir exists.");

			File[] files = shareDir.listFiles();
			if (files != null) {
				for (File childFile : files) {
					if (childFile.delete() == false) {
						Log.i(TAG, "removeShareContents() / childFile delete fail.");
					}
				}
			}
		}
	}

	public static boolean sendControlMessage(Context context, String type,
			String cmd) {
		// Sends the control packet with a sync time of "0".
		return sendControlMessage(context, type, cmd, "0");
	}

	public static boolean sendControlMessage(Context context, String type,
			String cmd, String syncTime) {
	    INfcServiceManager nfcServiceManager = NfcApplication.getNfcServiceManager();
		if (nfcServiceManager == null) {
			Log.e(TAG, "sendControlMessage() / nfcServiceManager is null.");
			return false;
		}

		boolean result = false;
		SimpleMessage message = new SimpleMessage();
		message.setPacketName("control");
		message.setContentsType(type);
		message.setCommand(cmd);
		message.setTimeSync(syncTime);
		try {
			nfcServiceManager.sendMessage(changeSimpleMessageToString(message));
			result = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null when the text is not valid JSON for SimpleMessage or cannot be read, so callers
	 * must check for null.
	 */
	public static SimpleMessage changeStringToSimpleMessage(String message) {
		ObjectMapper mapper = new ObjectMapper();
		SimpleMessage simpleMessage = null;

		try {
			simpleMessage = mapper.readValue(message, SimpleMessage.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return simpleMessage;
	}

	public static String changeSimpleMessageToString(SimpleMessage simpleMessage) {
		ObjectMapper mapper = new ObjectMapper();
		String message = null;

		try {
			message = mapper.writeValueAsString(simpleMessage);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return message;
	}
}
