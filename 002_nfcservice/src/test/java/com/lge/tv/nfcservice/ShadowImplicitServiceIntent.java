/*
 * Replaces Robolectric's service intent check with one that runs only when the running
 * application's targetSdkVersion is 21 or higher, so implicit start and bind intents pass below
 * that. The target is read on every call, so it follows the manifest of the app under test.
 */
package com.lge.tv.nfcservice;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android lets an app that targets an SDK before 21 start and bind services by an implicit intent,
 * as both apps do; Robolectric refuses it for every target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowImplicitServiceIntent extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}
}
