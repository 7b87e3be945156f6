/*
 * Copies the NfcService.apk asset into the app's private files in the background, then opens the
 * package installer for it. onPreExecute shows a progress dialog on the UI thread, and
 * doInBackground makes the TagOn/setting folders on external storage before copying the asset.
 * onPostExecute closes the dialog and starts the installer only when the copy returned true. The
 * file name written here and the one given to the installer must stay the same.
 */
package com.lge.tv.nfcapps.Utils;

import Util.PopupUtil;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lge.tv.nfcapps.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyNInstallNfcServiceAsynTask extends
		AsyncTask<String, Void, Boolean> {
	private static final String TAG = CopyNInstallNfcServiceAsynTask.class
			.getSimpleName();

	private static final String TAG_ON_EXTERNAL_ROOT_DIRECTORY_NAME = "TagOn";
	private static final String TAG_ON_EXTERNAL_SETTING_DIRECTORY_NAME = "setting";

	/**
	 * Used for strings, assets, private files and starting the installer, so it must be a Context
	 * that can start an activity.
	 */
	private Context mContext;

	public CopyNInstallNfcServiceAsynTask(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	protected void onPreExecute() {
		String message = mContext.getString(R.string.preparing_service);
		PopupUtil.showProgressDialog(mContext, message,
				R.drawable.ic_loading_progress);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Folder creation results are only logged; the copy runs whether or not the folders exist.
		setupDirectory();

		return copyAssetFileToInternal();
	}

	/**
	 * Streams the asset in 1024-byte chunks until read returns -1. It returns true only after
	 * every chunk is written and flushed; an IOException leaves it false, and the finally block
	 * closes both streams.
	 */
	private boolean copyAssetFileToInternal() {
		AssetManager assetManager = mContext.getAssets();

		InputStream inputStream = null;
		OutputStream outputStream = null;
		boolean isSuccess = false;

		try {
			inputStream = assetManager
					.open("NfcService.apk");

			// in this app's own files, which the installer may read and no other app can replace
			outputStream = mContext.openFileOutput("NfcService.apk",
					Context.MODE_WORLD_READABLE);

			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}

			outputStream.flush();

			isSuccess = true;

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (inputStream != null)
					inputStream.close();

				if (outputStream != null)
					outputStream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isSuccess;
	}

	/**
	 * Creates TagOn under external storage, then setting inside it; mkdirs also makes missing
	 * parents, and an existing folder is left as it is.
	 */
	private void setupDirectory() {
		File directory = null;

		directory = new File(Environment.getExternalStorageDirectory(),
				TAG_ON_EXTERNAL_ROOT_DIRECTORY_NAME);
		if (!directory.exists()) {
			boolean ret = directory.mkdirs();
			Log.i(TAG, "Made " + directory + ": " + ret);
		}

		directory = new File(directory,
				TAG_ON_EXTERNAL_SETTING_DIRECTORY_NAME);
		if (!directory.exists()) {
			boolean ret = directory.mkdirs();
			Log.i(TAG, "Made " + directory + ": " + ret);
		} else {
			Log.i(TAG, directory + " exists");
		}
	}

	/**
	 * Points an ACTION_VIEW intent at the copied file with the APK MIME type, which hands the file
	 * to the package installer.
	 */
	private void installNfcService() {
		Intent installNfcService = new Intent(Intent.ACTION_VIEW);

		installNfcService
				.setDataAndType(
						Uri.fromFile(mContext.getFileStreamPath("NfcService.apk")),
						"application/vnd.android.package-archive");
		mContext.startActivity(installNfcService);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		PopupUtil.closeProgressDialog();
		if (result) {
			installNfcService();
		} else {
			Log.e(TAG,
					"onPostExecute() / copy NfcService.apk to External fail.");
		}
		super.onPostExecute(result);
	}
}
