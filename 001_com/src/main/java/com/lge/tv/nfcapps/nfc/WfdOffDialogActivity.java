package com.lge.tv.nfcapps.nfc;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;

public class WfdOffDialogActivity extends TopActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so both the no-title flag
		// and the transparent background are applied before super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_popup);

		Log.d("LG_TAG",getClass().getName()+ "  "+new Throwable().getStackTrace()[0].getMethodName());

		Button btn_ok=(Button)findViewById(R.id.popup_dialog_button_1);
		Button btn_cancel=(Button)findViewById(R.id.popup_dialog_button_2);

		TextView tv_ok=(TextView)findViewById(R.id.popup_dialog_text_button_1);
		tv_ok.setText(R.string.btn_disconnect);
		TextView tv_cancel=(TextView)findViewById(R.id.popup_dialog_text_button_2);
		tv_cancel.setText(R.string.btn_cancel_Eng_Kor);

		// The first message line is hidden and the disconnect prompt goes in the second line.
		TextView msgTv1 = (TextView) findViewById(R.id.popup_dialog_text);
    	msgTv1.setVisibility(View.GONE);
    	TextView msgTv2 = (TextView) findViewById(R.id.popup_dialog_text2);
    	msgTv2.setText(R.string.wfd_disconnect);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("LG_TAG","BroadCast WFD Disable");
	            // The disconnect request is a plain broadcast with only this action string; no
	            // result is awaited before finishAll.
	            Intent it = new Intent("com.lge.systemservice.core.wfdmanager.WFD_DISABLE");
	            WfdOffDialogActivity.this.sendBroadcast(it);
				finishAll();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishAll();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishAll();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Calling finishAll on pause means that if the popup loses the foreground, it ends rather
		// than staying behind.
		finishAll();
	}
}
