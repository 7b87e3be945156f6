package com.lge.tv.nfcapps.nfc;

import Util.SystemUtil;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;

public class WelcomeActivity extends TopActivity {

	private ViewGroup _topLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyView(R.layout.act_welcome);

		_topLayout = (ViewGroup) findViewById(R.id.top_layout);
		// The top bar is hidden because this screen shows only the welcome body.
		_topLayout.setVisibility(View.GONE);
		TextView version = (TextView) findViewById(R.id.text_software_version);
		version.setText(SystemUtil.versionName() + BasePie.publishDate);

		Button btn_nfc_welcome_ok = (Button)findViewById(R.id.btn_nfc_welcome_ok);
		btn_nfc_welcome_ok.setOnClickListener(onbtn_nfc_welcome_okListener);
	}

	protected View.OnClickListener onbtn_nfc_welcome_okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The never-show flag is saved before leaving, so it is stored even though the screen
			// finishes right after.
			PreferenceUtil.setNeverShowWelcome(true);
			showDeviceScanActivity();
			WelcomeActivity.this.finish();
		}
	};
}
