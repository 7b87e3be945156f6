/*
 * A launch screen that checks NFC readiness each time it resumes. It finishes when the device has
 * no NFC adapter, and sends the user to wireless settings when NFC is off. Otherwise it checks the
 * NFC service and then the remote app, showing an install or update popup when either is needed.
 * Every popup's exit and cancel path finishes the screen. The static activity field lets a later
 * tag-writing screen close this one, and a second back press within two seconds exits.
 */
package com.lge.tv.nfcapps.nfc;

import Util.PopupUtil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BaseIndex;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.CopyNInstallNfcServiceAsynTask;
import com.lge.tv.nfcapps.Utils.EtcUtil;
import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;

public class TagActivity extends TopActivity {
	/**
	 * Set only by setActivity and cleared in onCreate. TagWriteBaseActivity finishes the instance
	 * held here and then nulls it.
	 */
	public static Activity activity = null;

	//back key 처리 함수.
	Toast _toast_closeApp = null;
	/**
	 * True during the two-second window after a first back press; a second press inside that
	 * window exits.
	 */
	private boolean _flagEnableCloseApp = false;

	protected View.OnClickListener goSettings = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Records this instance before the settings screen opens, so a successful tag
			// initialisation in TagWriteBaseActivity can finish it.
			setActivity();
			showSettingsActivity();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tag);

		ImageView _btnSettings=(ImageView)findViewById(R.id.image_act_tag1);
		_btnSettings.setOnClickListener(goSettings);

		TextView text = (TextView)findViewById(R.id.text_act_tag1);
		text.setText(R.string.tag_start_app);

		TextView text2 = (TextView)findViewById(R.id.text_act_tag2);
		text2.setText("\""+ getString(R.string.touch)+"\"");

		TextView text3 = (TextView)findViewById(R.id.text_act_tag_setting);
		text3.setOnClickListener(goSettings);

		// Clears any reference left by an earlier instance. Only the settings path registers a
		// screen for later closing.
		activity  = null;

		//back key 처리 함수.
        _toast_closeApp = Toast.makeText(this, R.string.back_app_close, Toast.LENGTH_LONG);

        Button btn = (Button)findViewById(R.id.button_share);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TagActivity.this, ContentsGridActivity.class);
                startActivity(intent);
            }
        });

        // The share button gets its listener but starts invisible, so ContentsGridActivity cannot
        // be reached from here unless the button is shown.
        btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The checks run in onResume rather than onCreate, so they repeat whenever the screen
		// comes back, for example after a popup or another screen.
		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

		if (mAdapter == null) {
			Toast.makeText(this, R.string.nfc_not_device, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if (!mAdapter.isEnabled()) {
			Toast.makeText(this, R.string.nfc_turn_on, Toast.LENGTH_LONG).show();
			// The settings screen is opened and this activity finishes, so the checks run again
			// only when the app is opened anew.
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			finish();
			return;
		}

		int result = EtcUtil.checkInstalledNfcService(this);
		// When WFD is supported the service result is ignored and the flow goes straight to the
		// remote-app check.
		if(SvcCheck.isWfdSupported() || result == BaseIndex.NFC_SERVICE_WORK_NEED_NONE) {
			checkInstalledRemoteApp();
		} else {
			installNfcService(result);
		}
	}

	/**
	 * Maps the check result to a message and button label. Any value other than NEED_UPDATE or
	 * NEED_INSTALL returns without a popup. OK closes the popup and runs the copy-and-install
	 * task; exit closes it and finishes.
	 */
	protected void installNfcService(int result) {
		String msg = "";
		String intall_msg = "";
		if(result == BaseIndex.NFC_SERVICE_WORK_NEED_UPDATE) { //update
			msg = getString(R.string.nfc_service_update);
			intall_msg = getString(R.string.btn_update_now);
		} else if(result == BaseIndex.NFC_SERVICE_WORK_NEED_INSTALL){ //install
			msg = getString(R.string.nfc_service_install);
			intall_msg = getString(R.string.btn_install_now);
		} else {
			return;
		}

		View.OnClickListener onOkListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PopupUtil.closeTagOnDialog();
				new CopyNInstallNfcServiceAsynTask(TagActivity.this).execute();
			}
		};
		View.OnClickListener onExitListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupUtil.closeTagOnDialog();
				finish();
			}
		};

		PopupUtil.showTagOnDialogWithCancelListener(this, this, null, msg, onExitListener,
				getString(R.string.program_exit), onOkListener, intall_msg, onCancelListener);
	}

	public void setActivity() {
		activity = this;
	}

	public void checkInstalledRemoteApp() {
		// A return of 0 means no popup. A return of -1 asks for an update, and any other nonzero
		// value, such as 2, asks for an install.
		int result = NFCDataManager.startIntentForRemote(this);
		if(result != 0) {
			if(result == -1) {
				installPopUp(getString(R.string.remote_update), getString(R.string.btn_update_now));
			} else {
				installPopUp(getString(R.string.remote_install), getString(R.string.btn_install_now));
			}
		}
	}

	View.OnClickListener onLaterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PopupUtil.closeTagOnDialog();
			finish();
		}
	};

	View.OnClickListener onInstallClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PopupUtil.closeTagOnDialog();

			// Opens the store details page for the remote app through a market URI, then finishes
			// this screen.
			String packageName = "com.lge.tv.remoteapps";
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			startActivity(it);
			finish();
		}
	};

	private void installPopUp(String msg, String intall_msg) {
		PopupUtil.showTagOnDialogWithCancelListener(this, this, null, msg, onLaterClickListener,
				getString(R.string.program_exit), onInstallClickListener, intall_msg, onCancelListener);
	}

	/**
	 * Shared by the service and remote-app popups, so dismissing either one closes it and ends the
	 * screen.
	 */
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			PopupUtil.closeTagOnDialog();
			finish();
		}
	};

    @Override
    public void onBackPressed() {
        // For example, a press at 0 s shows the toast and posts a reset for 2 s. A press at 1.5 s
        // finds the flag set and exits, while a press at 2.5 s finds it cleared and shows the
        // toast again.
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
