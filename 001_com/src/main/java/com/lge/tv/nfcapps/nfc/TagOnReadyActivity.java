package com.lge.tv.nfcapps.nfc;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;

public class TagOnReadyActivity extends TopActivity {

	protected NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();

	//back key 처리 함수.
	Toast _toast_closeApp = null;
	private boolean _flagEnableCloseApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tag_on_ready);

		Button btn_ok = (Button)findViewById(R.id.btn_act_tag_on_ready1);
		btn_ok.setOnClickListener(onOkListener);

		// When BasePie.flagWriteNFC is false, the second text line is replaced with the not-needed
		// wording.
		if(!BasePie.flagWriteNFC){
			TextView text = (TextView)findViewById(R.id.text_act_tag_on_ready2);
			text.setText(R.string.tagonready_not_need2);
		}

		//back key 처리 함수.        
        _toast_closeApp = Toast.makeText(this, R.string.back_app_close, Toast.LENGTH_LONG);
	}

	public View.OnClickListener onOkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("LG_TAG",getClass().getName()+ "  "+new Throwable().getStackTrace()[0].getMethodName());
			// connectedDeviceUnit is null-checked before isNetcastSU is read, so a missing device
			// simply falls through to the remote-app branch.
			if(SvcCheck.isPushControlSupported() ||
					SvcCheck.isWfdSupported() ||
					(BasePie.connectedDeviceUnit!=null&&BasePie.connectedDeviceUnit.isNetcastSU)){
				showFunctionSelectActivity();
			}else{
				// The TV-to-phone hint toast is shown only when flagWriteNFC is false; the remote
				// app opens in both cases.
				if(!BasePie.flagWriteNFC) {
					Toast.makeText(getApplicationContext(),R.string.tagonready_tvtophone, Toast.LENGTH_LONG).show();
				}
				showRemoteApp();
			}

			// Finishing in both branches keeps this screen off the back stack once a destination
			// has been chosen.
			finish();			
		}
	};

	@Override
	public void onBackPressed() {
		//back key 처리 함수.
        if(!_flagEnableCloseApp) {
             _toast_closeApp.show();
            _flagEnableCloseApp = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run(){
                    if(_flagEnableCloseApp) {
                        _toast_closeApp.cancel();
                        _flagEnableCloseApp = false;
                    }
                }
            };
            final Handler handler = new Handler();
            int kDuration = 2000;
            handler.postDelayed(runnable, kDuration);
        } else {
            _toast_closeApp.cancel();
            doExit();
        }
	}

}
