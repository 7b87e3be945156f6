/*
 * Help screen built from TopActivity's body, title and left-button helpers; its back button acts
 * like the system back key.
 */
package com.lge.tv.nfcapps.nfc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;

public class HelpActivity extends TopActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setBodyView(R.layout.act_help);
    	
    	setTopTitle(R.string.setting_title_help);
    	setLeftButton(R.string.btn_prev, R.drawable.btn_top_back, onBackActivityListener);
        
    	// The help layout is hidden right after inflation, so it is not shown.
    	RelativeLayout help_layout = (RelativeLayout) findViewById(R.id.relativeLayout_help);
    	help_layout.setVisibility(View.GONE);
    }
    
    public View.OnClickListener onBackActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Here this is the anonymous listener, so the log names the listener class rather than
          // HelpActivity.
          Log.d("LG_TAG", this.getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
          onBackPressed();
        }
    };
}
