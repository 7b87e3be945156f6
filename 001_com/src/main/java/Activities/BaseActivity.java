/*
 * Base activity that stores the application context for the static helpers and wraps two ways of
 * starting screens.
 */
package Activities;

import Util.ContextUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lge.tv.nfcapps.DeviceScans.DeviceScanIndex;

/**
 * Root of the app's screens. It hands the application context to the Util helpers.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so any subclass code that runs after it can use helpers that
		// read ContextUtil.CONTEXT.
		ContextUtil.CONTEXT = getApplicationContext();
	}

	protected void startActivity(Class<?> cls, int flags) {
		Intent intent = new Intent(this, cls);
		// setFlags replaces every flag on the intent with the given ones.
		intent.setFlags(flags);
		startActivity(intent);
	}

	/**
	 * Started with the pairing request code, which the pairing flow checks on return.
	 */
	protected void startActivityForResult(Intent intent) {
		// The result comes back to this activity's onActivityResult with that code.
		startActivityForResult(intent, DeviceScanIndex.PAIRLING_ACTIVITY_REQUEST_CODE);
	}
}
