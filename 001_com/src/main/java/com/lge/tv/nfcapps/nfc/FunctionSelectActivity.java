/*
 * Shows a draggable handle that picks a direction. Dragging it down from the upper part of the
 * screen starts the remote app flow, and dragging it up from the lower part opens a content grid,
 * the video player or a Wi-Fi display dialog. onCreate tunes the split line, drag limit and start
 * offset to the screen height, and the touch listener reads them. The listener also reads
 * _moveEnable, which blocks a second launch until onResume resets both the flag and the handle.
 * Install and update popups for the remote app route their buttons back into this activity, and a
 * second back press within two seconds exits.
 */
package com.lge.tv.nfcapps.nfc;

import Util.PopupUtil;
import Util.SystemUtil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;

import java.util.ArrayList;

public class FunctionSelectActivity extends FunctionSelectBaseActivity{
    
    private ImageView _btnSettings;
    private ImageView _functionSelect;
    /**
     * Shared device info supplying the UPnP and WFD ids passed to the launched players.
     */
    private NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();
    /**
     * Set false once a launch begins so a repeated gesture cannot start another; onResume sets it
     * true again.
     */
    private boolean _moveEnable = true;
    Toast _toast_closeApp = null;
    /**
     * True during the two-second window after a first back press, when a second press exits.
     */
    private boolean _flagEnableCloseApp = false;
    
     /**
      * Screen-tuned values: image_mid_pos is the start y that separates the down gesture from the
      * up gesture, image_trans_max caps the handle travel, and image_start_pos offsets the rest
      * and snapped positions.
      */
     private int image_mid_pos = 1200;
      private int image_trans_max = 650;
      private int image_start_pos = 0;
    
    /**
     * Stays null until the settings button is clicked.
     */
    public static Activity activity = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("LG_TAG", this.getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
		
		setContentView(R.layout.act_function_select);

		_btnSettings = (ImageView)findViewById(R.id.image_act_funtion1);
		_btnSettings.setOnClickListener(goSettings);

		_functionSelect = (ImageView)findViewById(R.id.btn_ch_down);
		_functionSelect.setOnTouchListener(onTvToPhoneListener);
		
		_moveEnable = true;
		
		    _toast_closeApp = Toast.makeText(this, R.string.back_app_close, Toast.LENGTH_LONG);
		
		/** Adjust center axis and drag range to the screen height */
        if(SystemUtil.getScreenHeight() == 2392){
            // Only exact heights match; any other height keeps the defaults of 1200, 650 and 0.
            // The settings button moves down by eight times the start offset, so 10 gives 80
            // pixels.
            image_mid_pos = 2400;
            image_trans_max = 1290;
          image_start_pos = 10;
          _btnSettings.setTranslationY(image_start_pos * 8);
                  
        } else if((SystemUtil.getScreenHeight() == 1920)){
              image_mid_pos = 1800;
              image_trans_max = 970;
        } else if((SystemUtil.getScreenHeight() == 1776)){
            image_mid_pos = 1800;
            image_trans_max = 950;
          image_start_pos = 6;
          _btnSettings.setTranslationY(image_start_pos * 8);
        } else if((SystemUtil.getScreenHeight() == 1184)){
            // No mid position is set for this height, so it keeps the default of 1200.
            image_trans_max = 600;
          image_start_pos = 5;
          _btnSettings.setTranslationY(image_start_pos * 8);
        } else if((SystemUtil.getScreenHeight() == 1024)){
            image_trans_max = 540;
          image_start_pos = 15;
          _btnSettings.setTranslationY(image_start_pos * 8);
        } else if((SystemUtil.getScreenHeight() == 800)){
            image_mid_pos = 900;
            image_trans_max = 420;
          image_start_pos = 10;
          _btnSettings.setTranslationY(image_start_pos * 8);
        }
	}
	
	public void setActivity() {
        activity = this;
    }
	
	/**
	 * Stores this activity in the static field before opening settings.
	 */
	protected View.OnClickListener goSettings = new View.OnClickListener() {
		public void onClick(View v) {
		    setActivity();
		    showSettingsActivity();
		}
	}; 

	/** Dragging down from the upper half goes TV to phone, dragging up from the lower half goes phone to TV */
	public View.OnTouchListener onTvToPhoneListener = new View.OnTouchListener() {
	    // Gesture state lives in the listener. Only one direction flag can ever be set per
	    // gesture, because the start y is fixed and one flag needs it at or above the split while
	    // the other needs it below.
	    private float translation_pos = 0;
	    private boolean flag_TvToPhone_Enable = false;
	    private boolean flag_PhoneToTV_Enable = false;
	    private float _wheelPosY = 0;
	    private float _wheelPosX = 0;
	    private float pre_wheelPosY = 0;
	    // The handle moves 0.6 pixels per pixel of finger travel.
	    private float imate_trans_step = (float) 0.6;
	    // Zero, so it adds no offset in either direction.
	    private int image_trans_init_pos = 0;
	    
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Logs on every touch event; this refers to the listener, not the activity.
			Log.d("LG_TAG", this.getClass().getName() + "  " + (new Throwable()).getStackTrace()[0].getMethodName());
			
			switch(event.getAction()){
			// Remembers where the finger landed, clears both direction flags and puts the handle
			// back at zero translation.
			case MotionEvent.ACTION_DOWN: {
			    Log.w("LG_TAG", "다운 - " + event.getY());
			    	_wheelPosY = event.getY();
			    	_wheelPosX = event.getX();
		    		
			    	pre_wheelPosY = event.getY();
			    	
			    	flag_TvToPhone_Enable = false;
			    	flag_PhoneToTV_Enable = false;
			    	
			    	_functionSelect.setTranslationY(0);
				}
				break;
			   
			case MotionEvent.ACTION_MOVE: {
			    // Before a direction is locked, a finger more than 100 pixels sideways from its
			    // start is ignored; once locked, sideways drift no longer matters.
			    if( ((event.getX() < ( _wheelPosX - 100)) || (event.getX() > ( _wheelPosX + 100))) && (flag_TvToPhone_Enable == false && flag_PhoneToTV_Enable == false)) { 
		    		Log.w("LG_TAG", "휠 옆으로");
		    	} else {
			    	// A direction locks after 10 pixels of travel: downward only if the touch
			    	// began at or above image_mid_pos, upward only if it began below it.
			    	if((flag_TvToPhone_Enable == false) && (event.getY() >= (_wheelPosY + 10)) && (_wheelPosY <= image_mid_pos)) {
			    		flag_TvToPhone_Enable = true;
			    	} else if((flag_PhoneToTV_Enable == false) && (event.getY() <= (_wheelPosY - 10)) && (_wheelPosY > image_mid_pos)) {
			    		flag_PhoneToTV_Enable = true;
			    	}
		    		
		    		// The handle is redrawn only after 20 pixels of travel since the last update.
		    		// Dragging 300 pixels down from the start gives 300 * 0.6 = 180, clamped into
		    		// 0..image_trans_max.
		    		if(flag_TvToPhone_Enable && (event.getY() >= (pre_wheelPosY + 20) || event.getY() <= (pre_wheelPosY -20))){
		    	    		Log.w("LG_TAG", "휠 아래로" + " - getY(" +event.getY()+ ")/wheelPosY(" + _wheelPosY + ")/" + (event.getY() - _wheelPosY));
		    	    		pre_wheelPosY = event.getY();
		    	    		translation_pos = (event.getY() - _wheelPosY) * imate_trans_step + image_trans_init_pos;
		    	    		if(translation_pos > image_trans_max)translation_pos = image_trans_max;
		    	    		else if (translation_pos < 0 ) translation_pos = 0;
		    				_functionSelect.setTranslationY(translation_pos);
		    		}else if (flag_PhoneToTV_Enable && (event.getY() >= (pre_wheelPosY + 20) || event.getY() <= (pre_wheelPosY -20))){
		    	    		Log.w("LG_TAG", "휠 위로" + " - getY(" +event.getY()+ ")/wheelPosY(" + _wheelPosY + ")/" + (event.getY() - _wheelPosY));
		    	    		pre_wheelPosY = event.getY();
		    	    		// Upward travel is negative, so the value is clamped into
		    	    		// -image_trans_max..0; 300 pixels up gives -180.
		    	    		translation_pos = (event.getY() - _wheelPosY) * imate_trans_step - image_trans_init_pos;
		    	    		if(translation_pos < (image_trans_max * -1)) translation_pos = image_trans_max * -1;
		    	    		else if (translation_pos > 0) translation_pos = 0; 
		    				_functionSelect.setTranslationY(translation_pos); 
		    		} else if(event.getY() <= (_wheelPosY - 20)){
		    	    	Log.w("LG_TAG", "휠 위로");
		    		} else {
		    	    	Log.w("LG_TAG", "그대로");
		    	    }
				}
			}
			break;

			// Handle travel beyond 100 pixels, about 167 pixels of finger travel, snaps the handle
			// to the end and launches; shorter drags spring back to zero.
			case MotionEvent.ACTION_UP: {
			    Log.w("LG_TAG", "터치 종료" + " - " + translation_pos);
			    
			    if (flag_TvToPhone_Enable) { // Tv to phone
                  if (translation_pos > 100 ){
                      _functionSelect.setTranslationY(image_trans_max + image_start_pos);
                      if (_moveEnable==true) {
                          startIntentForRemoteApp();
                      } 
                  } else {
                      _functionSelect.setTranslationY(0);
                  }             	
			    } else if(flag_PhoneToTV_Enable) { // phone to tv
                    if (translation_pos < -100 ){
                        _functionSelect.setTranslationY((image_trans_max * -1) + image_start_pos );
                        if (_moveEnable==true) {
                            _moveEnable = false;
                            
                            // With neither push control nor WFD the content grid opens, and push
                            // control takes precedence over WFD; the WFD path leaves this activity
                            // open, while the other two call finishAll.
                            if (!SvcCheck.isPushControlSupported() && !SvcCheck.isWfdSupported()) {
                                Intent intent = new Intent(FunctionSelectActivity.this, ContentsGridActivity.class);
               		            startActivity(intent);
           		            finishAll();
                            } else if (SvcCheck.isPushControlSupported()) {
                            	startActivityMediaView();
                            	finishAll();
                            } else if (SvcCheck.isWfdSupported()) {
                            	startActivityMiraCast2();
                            }              		    
                        }
                    } else {
                        _functionSelect.setTranslationY(0);
                    }
			    }
			    
			    // translation_pos is reset only here, not on ACTION_DOWN.
			    translation_pos = 0;
			    flag_TvToPhone_Enable = false;
			    flag_PhoneToTV_Enable = false;
			}
			break;
			}
			
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	};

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

			// Opens the store page for the remote app package through a market URI, then closes
			// this screen.
			String packageName = "com.lge.tv.remoteapps";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Dismissing the popup calls onResume directly, which moves the snapped handle back to rest
	 * and enables launching again.
	 */
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            PopupUtil.closeTagOnDialog();
            onResume();
        }
    };
	
	/**
	 * Branches on the NFCDataManager result: 0 shows the remote app, blocks further launches and
	 * closes all screens; -1 offers an update, and any other value offers an install.
	 */
	public void startIntentForRemoteApp() {
		int result = NFCDataManager.startIntentForRemote(this);
		if (result == 0) {
		    Log.e("LG_TAG", "리모트앱 호출!!");
		    showRemoteApp();
			_moveEnable = false;
			finishAll();
		} else if (result == -1) {
			installPopUp(getString(R.string.remote_update), getString(R.string.btn_update_now));
		} else {
			installPopUp(getString(R.string.remote_install), getString(R.string.btn_install_now));
		}
		
	}
	
	private void installPopUp(String msg, String intall_msg) {
		PopupUtil.showTagOnDialogWithCancelListener(this, this, null , msg,
				onLaterClickListener, getString(R.string.program_exit),
				onInstallClickListener, intall_msg, onCancelListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The negative start offset rests the handle slightly above zero, for example -6 at a
		// height of 1776.
		_functionSelect.setTranslationY(image_start_pos * -1);
		_moveEnable = true;
	}
	/**
	 * Launches the video player's MediaView explicitly, passing the UPnP id from NfcDeviceInfo
	 * prefixed with "uuid:" and an empty data URI; FLAG_ACTIVITY_NEW_TASK starts it in its own
	 * task.
	 */
	public void startActivityMediaView() {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setComponent(new ComponentName("com.lge.videoplayer",
	        "com.lge.videoplayer.player.MediaView"));
	    intent.putExtra("PlayerID", "uuid:" + nfcDeviceInfo.getUpnpUuid());
	    intent.putExtra("FromApp", "NFC");
	    Uri mUri = Uri.parse("");
	    intent.setData(mUri);

	    Log.d("LG_TAG", "uuid : " + nfcDeviceInfo.getUpnpUuid());
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    Log.d("LG_TAG", "FLAG_ACTIVITY_NEW_TASK !!!!");
	    startActivity(intent);
	  }

	/**
	 * Passes the WFD id and the connected device's name, in that order, as the "target" list.
	 */
	public void startActivityMiraCast() {
        Log.d("LG_TAG", "Start Wifi screen share service - " + nfcDeviceInfo.getWfdUuid());
        ArrayList<String> deviceinfo = new ArrayList<String>();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName("com.android.wfdnfc",
            "com.android.wfdnfc.WfdNfcActivity"));
        deviceinfo.add(nfcDeviceInfo.getWfdUuid());
        deviceinfo.add(BasePie.connectedDeviceUnit.name);
        intent.putStringArrayListExtra("target", deviceinfo);
        startActivity(intent);
	}	
	
	/**
	 * Delegates to the dialog shown by showWfdOnDialogActivity.
	 */
	public void startActivityMiraCast2() {
        showWfdOnDialogActivity();
	}
	
	@Override
    public void onBackPressed() {
        // The first press shows the toast and arms the exit flag, and a posted runnable disarms it
        // after 2000 ms, so only a second press within that window calls doExit.
        if(_flagEnableCloseApp == false) {
            _toast_closeApp.show();
            _flagEnableCloseApp = true;
            
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(_flagEnableCloseApp) {
                        _toast_closeApp.cancel();
                        _flagEnableCloseApp = false;
                    }
                }
            };
            
            // new Handler() binds to the current thread's looper, which here is the main thread.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 2000);
        }
        else {
            _toast_closeApp.cancel();
            doExit();
        }
    }
}
