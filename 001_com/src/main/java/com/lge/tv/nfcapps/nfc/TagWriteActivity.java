package com.lge.tv.nfcapps.nfc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lge.tv.nfcapps.R;

public class TagWriteActivity extends TagWriteBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyView(R.layout.act_tag_write);
		setTopTitle(R.string.setting_title_init);
		setLeftButton(R.string.btn_prev ,R.drawable.btn_top_back, onBackActivityListener);
	
		TextView text4 = (TextView)findViewById(R.id.text_act_tag_write4);
		text4.setText("\n\n"+ getString(R.string.write2_step2));
		
		// Must be set before a tag arrives, because onNewIntent in the base class reads it to
		// choose the branch after a write.
		NFCDataManager.setWriteInitTag(true);
	}

	@Override
	public void onBackPressed() {
		startActivity(TagWriteBeforeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
	}

	public View.OnClickListener onBackActivityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d("LG_TAG",getClass().getName()+ "  "+new Throwable().getStackTrace()[0].getMethodName());
			startActivity(TagWriteBeforeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		}
	};

}
