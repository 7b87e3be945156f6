/*
 * Shows a two-row settings list in which the first row opens the tag-write screen and every other
 * row opens help. onCreate clears BasePie.flagSettingsTagInit, and onResume finishes the activity
 * if that flag has been set while another screen was on top, so returning after a tag
 * initialisation closes settings too.
 */
package com.lge.tv.nfcapps.nfc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Views.IconTwoLineAdapter;

public class SettingsActivity extends TopActivity {
	private IconTwoLineAdapter listAdapter;
	
	protected NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();

	public View.OnClickListener onBackActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("LG_TAG", getClass().getName() + "  " +
					 new Throwable().getStackTrace()[0].getMethodName()  );

			onBackPressed();
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyView(R.layout.act_settings);
		setTopTitle(R.string.setting_title);
    	setLeftButton(R.string.btn_prev, R.drawable.btn_top_back, onBackActivityListener);

		ListView menulist = (ListView) findViewById(R.id.list_menu);
		
		// Cleared here so a flag left over from earlier does not close this screen on its first
		// onResume.
		BasePie.flagSettingsTagInit = false;

		listAdapter = new IconTwoLineAdapter(this);
		menulist.setAdapter(listAdapter);

		listAdapter.addItem(getString(R.string.setting_title_init) + " >", getString(R.string.setting_explain_init));
		listAdapter.addItem(getString(R.string.setting_title_help) + " >", getString(R.string.setting_explain_help));

		listAdapter.notifyDataSetChanged();		
		
		menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( position == 0) {
					showTagWriteActivity();
				} else {
					showHelpActivity();
				}
			}
		});
	}
	
    @Override
    public void onResume() {
    	super.onResume();
		// The flag is reset before finish so it closes only this one activity.
		if (BasePie.flagSettingsTagInit) {
			BasePie.flagSettingsTagInit = false;
			finish();
		}
    }
}
