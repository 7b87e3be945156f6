/*
 * Activity base that adds only debug logging of onResume and onStop, with the runtime class name
 * and the current method name, on top of TopActivity.
 */
package com.lge.tv.nfcapps.nfc;

import android.util.Log;

import com.lge.tv.nfcapps.Base.TopActivity;

public class FunctionSelectBaseActivity extends TopActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("LG_TAG", this.getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		Log.d("LG_TAG", this.getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
	}
	
}
