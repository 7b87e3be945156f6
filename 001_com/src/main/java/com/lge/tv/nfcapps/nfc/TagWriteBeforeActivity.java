package com.lge.tv.nfcapps.nfc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;

public class TagWriteBeforeActivity extends TopActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyView(R.layout.act_tag_write_before);
		setTopTitle(R.string.setting_title_init);
		setLeftButton(R.string.btn_prev ,R.drawable.btn_top_back, onBackActivityListener);

		// The layout's btn_later button is reused and relabelled as the init action.
		Button _b_TagDataInit = (Button)findViewById(R.id.btn_later);
		_b_TagDataInit.setText(R.string.setting_title_init);
		_b_TagDataInit.setOnClickListener(onTagDataInitButtonListener);

		TextView text1 = (TextView)findViewById(R.id.text_act_tag_write1);
		text1.setText(R.string.write1_explain_init);

		TextView text2 = (TextView)findViewById(R.id.text_act_tag_write2);
		text2.setText(getString(R.string.write1_warning) + "\n\n");

		TextView text3 = (TextView)findViewById(R.id.text_act_tag_write3);
		text3.setText(R.string.write1_step1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is called after the base handling, so this screen closes whatever TopActivity's
		// back handling does.
		finish();
	}

	public View.OnClickListener onBackActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("LG_TAG",getClass().getName()+ "  "+new Throwable().getStackTrace()[0].getMethodName());
			onBackPressed();
		}
	};

	public View.OnClickListener onTagDataInitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Log.d("LG_TAG",getClass().getName()+ "  "+new Throwable().getStackTrace()[0].getMethodName());

        	// TagWriteActivity returns here with CLEAR_TOP on back, so the two steps replace each
        	// other rather than piling up.
        	startActivity(TagWriteActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	finish();
        }
	};
}
