/*
 * Bound service: each onBind logs and returns the binder that NfcServiceManagerImpl.getInstance
 * gives for this service, and the service keeps no state of its own.
 */
package com.lge.tv.nfcservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lge.tv.nfcservice.utils.Logger;

/**
 * Answers the action com.lge.tv.nfcservice.intent.action.NFC_SERVICE with INfcServiceManager.
 */
public class NfcService extends Service {
	private static final String TAG = NfcService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(TAG, "onBind()");
		return NfcServiceManagerImpl.getInstance(this);
	}
}
