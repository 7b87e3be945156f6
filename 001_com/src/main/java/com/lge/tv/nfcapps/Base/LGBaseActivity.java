/*
 * Base activity for the app's screens: it keeps the shared BasePie state pointed at the screen in
 * front, re-pairs with the connected TV on resume, and sends byebye to the TV when the app leaves
 * the foreground, the screen turns off or an exit is requested. Messages posted to handler carry
 * TV replies as strings. Two error codes raise a rescan-or-exit dialog and the rest go to
 * handleEventFromTV. A FINISH_ALL broadcast, registered in onCreate and sent by finishAll, closes
 * every live instance at once. A RESULT_BYEBYE result travels back up the chain of screens, with
 * each one calling doExit in turn.
 */
package com.lge.tv.nfcapps.Base;

import Activities.BaseActivity;

import Util.PopupUtil;
import Util.SystemUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import bases.MTObject;

import com.lge.tv.nfcapps.DeviceScans.DeviceScanActivity;
import com.lge.tv.nfcapps.DeviceScans.PairingAcitivy;
import com.lge.tv.nfcapps.MainActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.LogSavedOnFile;
import com.lge.tv.nfcapps.Utils.ResponseXmlParser;
import com.lge.tv.nfcapps.nfc.FunctionSelectActivity;
import com.lge.tv.nfcapps.nfc.HelpActivity;
import com.lge.tv.nfcapps.nfc.SettingsActivity;
import com.lge.tv.nfcapps.nfc.TagActivity;
import com.lge.tv.nfcapps.nfc.TagOnReadyActivity;
import com.lge.tv.nfcapps.nfc.TagWriteBeforeActivity;
import com.lge.tv.nfcapps.nfc.WelcomeActivity;
import com.lge.tv.nfcapps.nfc.WfdOffDialogActivity;
import com.lge.tv.nfcapps.nfc.WfdOnDialogActivity;

public class LGBaseActivity extends BaseActivity {
	
	protected final static int HTTP_SERVER_PORT = 8060;
	public static String HTTP_SERVER_ROOT = null;

	/**
	 * Button held for a repeated command; InnerRepeatEventRunnable stops repeating once it is no
	 * longer pressed. When null, only a change of _motionState ends the repeat.
	 */
	protected View _touchedControlBtn;
	
	/**
	 * Set back to true on every onResume.
	 */
	protected boolean isEnableFlicking = true; 
	
	protected MTObject repairingCallBack = null;	
	/**
	 * When true, onResume re-pairs with BasePie.connectedDeviceUnit if the session is not
	 * authorized; a subclass can set it false to prevent that.
	 */
	protected boolean allowAutoRePairing = true;
	
	/**
	 * Runs on the thread that created the activity. msg.obj must be a String, even for the two
	 * error codes, or the message is logged as null and dropped; any other what value is treated
	 * as a TV event.
	 */
	public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	String result = (String)msg.obj;
			if (result != null) {
				Log.d("lg", "LGBaseActivity::handleMessage : " + msg.what + "  , " + getClass().getName());      	
	        	// Both error branches close the progress dialog first and skip the dialog when one
	        	// is already up, so a burst of failures shows a single rescan-or-exit choice.
	        	if( msg.what == BaseIndex.HANDLE_TIMEOUT_ERROR ) {
	        		BasePie.timeoutErrorCount++;
            		PopupUtil.closeProgressDialog();
	        		if (PopupUtil.isShowingDialog()) {
	    				Log.w("lg", "popup is already exist.  so ignore!" );
	    			} else {        			
	    				PopupUtil.showMessageDialog(LGBaseActivity.this, null,
	    						getResources().getString(R.string.pairingbase_tv_not_respond),
	    						onDeviceScanClickListener,getResources().getString(R.string.btn_rescan),onExitClickListener,getResources().getString(R.string.program_exit));
	    			}	        		

	        	} else if( msg.what == BaseIndex.HANDLE_CONNECTION_ERROR ) {
	        		BasePie.connectionErrorCount++;
	        		PopupUtil.closeProgressDialog();
	        		if (PopupUtil.isShowingDialog()) {
	    				Log.w("lg", "popup is already exist.  so ignore!" );
	    			} else {
	    				PopupUtil.showMessageDialog(LGBaseActivity.this, null,
	    						getResources().getString(R.string.pairingbase_tv_not_respond),
	    						onDeviceScanClickListener,getResources().getString(R.string.btn_rescan),onExitClickListener,getResources().getString(R.string.program_exit));
	    			}
				} else {
				    handleEventFromTV(result);
				}
			} else {
				LogSavedOnFile.doLogSavedOnFile("handleMessage is NULL");
				Log.e("lg","handleMessage is NULL");
			}
        	
        }
    };
    
    /**
     * Receives the keys posted by sendCmdToTv; its handleMessage only logs msg.what.
     */
    public Handler cmdSendHandler = new Handler(){
        public void handleMessage(Message msg) {
        	
        	Log.d("lg", "cmdSendHandler : " + msg.what);
			
        }
    };   

	/**
	 * One-shot flag: the next onPause sends byebye and clears it. While it is set,
	 * handleEvent_Byebye ignores a byebye from the TV.
	 */
	protected boolean shouldTerminate = false;
	/**
	 * One-shot: forces byebye on the next onPause, then resets to false whether or not a byebye
	 * was sent.
	 */
	public boolean shouldSendByeBye = false; 

	protected Uri capturedImageUri = null;

	private FinishAllBR _finishReceiver = new FinishAllBR();
	/**
	 * Which hold action is active. It starts at _MOTION_STATE_UP, and that value stops
	 * InnerRepeatEventRunnable.
	 */
	protected int _motionState = BaseNumber._MOTION_STATE_UP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.i("lg","onCreate in LGBaseActivity: " + getClass().getName());
		
		super.onCreate(savedInstanceState);

		// BasePie.curActivity is shared across screens. It is set here and again in onResume so it
		// names the screen in front, which requestAuthWithPairingKey uses as the dialog owner.
		BasePie.curActivity = this;	
		
		if (_finishReceiver != null) {
			Log.i("lg", "registerReceiver");
			IntentFilter filter = new IntentFilter();
	        filter.addAction("com.lge.tv.nfcapps.FINISH_ALL");
	        // Every live instance listens for FINISH_ALL, so one finishAll call closes them all.
	        registerReceiver(_finishReceiver, filter);
		}
		
		Log.e("TAG","TOTAL MEMORY : "+Runtime.getRuntime().totalMemory());
		Log.e("TAG","MAX MEMORY : "+Runtime.getRuntime().maxMemory());
		Log.e("TAG","FREE MEMORY : "+Runtime.getRuntime().freeMemory());
		Log.e("TAG","ALLOCATION MEMORY : "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyed without finish(), e.g. on rotation: the receiver goes with the screen
		if (_finishReceiver != null) {
			try {unregisterReceiver(_finishReceiver);} catch (Exception e) {}
		}
		
		Log.w("TAG", "onDestroy() / " + getClass().getName()); 
		
		Log.w("TAG","TOTAL MEMORY : "+Runtime.getRuntime().totalMemory());
		Log.w("TAG","MAX MEMORY : "+Runtime.getRuntime().maxMemory());
		Log.w("TAG","FREE MEMORY : "+Runtime.getRuntime().freeMemory());
		Log.w("TAG","ALLOCATION MEMORY : "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		
	}	
	
	
	@Override
	public void finish() {
		
		if (_finishReceiver != null) {
			Log.e("lg", "finish called! " + getClass().getName());
			try {unregisterReceiver(_finishReceiver);} catch (Exception e) {}			
			// Nulling the field makes onDestroy skip a second unregister; the catch covers a
			// receiver that is already unregistered.
			_finishReceiver = null;
		}
		
		super.finish();
	}

	@Override
	protected void onStart () {
		Log.i("lg","onStart in LGBaseActivity: " + getClass().getName());
		super.onStart();
	}
	
	@Override
	protected void onResume () {
		
		Log.i("lg", "onResume in LGBaseActivity: " + getClass().getName());
		
		this.isEnableFlicking = true;
		
		super.onResume();
		
		BasePie.curActivity = this;
		
		// Re-pairing uses the key stored on the connected device. With no connected device, or
		// with a session that is already authorized, nothing is sent.
		if (allowAutoRePairing && !BasePie.isAuthorized && BasePie.connectedDeviceUnit != null) {
			BasePie.selectedDeviceUnit = BasePie.connectedDeviceUnit;			
			Log.i("lg", "LGBaseActivity.onResume pairingKey : " + BasePie.selectedDeviceUnit.pairingKey);
			requestAuthWithPairingKey(BasePie.selectedDeviceUnit.pairingKey);
		}
	}
	
	/**
	 * Posts key as the message code; sendEmptyMessage leaves obj null.
	 */
	public void sendCmdToTv(int key) {		
		cmdSendHandler.sendEmptyMessage(key);
	}
	
	
	protected void requestAuthWithPairingKey( String pairingKey ) {
		Log.i("lg", "requestAuthWithPairingKey in LGBaseActivity: " + getClass().getName());
        // This progress dialog is closed again in on_received_auth_result.
        PopupUtil.showProgressDialog(BasePie.curActivity, getText(R.string.pairingbase_pairing), 5.0f, R.drawable.ic_loading_progress);
		BasePie.selectedDeviceUnit.setPairingKey(pairingKey);
		// The second argument is the name of on_received_auth_result, the method below that
		// receives the result code; keep the two names the same.
		TVController tvController = new TVController(this,"on_received_auth_result");
		tvController.pairingHello(pairingKey,8080);
	}
	
	public void on_received_auth_result( int result ) {
		Log.i("lg", "on_received_auth_result in LGBaseActivity: " + getClass().getName() + " , result: " + result);
		
        PopupUtil.closeProgressDialog();
        
		// Only 200 counts as success. Every other code, e.g. 401, goes to onPairingFail, which
		// only logs here.
		if( result == 200 ) {
			onPairingSucceed();
		} else {
			onPairingFail();
		}
	}
	
	protected void onPairingFail() {
		Log.i("lg", "onPairingFail in LGBaseActivity: " + getClass().getName());
	}
	
	protected void onPairingSucceed() {
		Log.i("lg", "onPairingSucceed in LGBaseActivity: " + getClass().getName());
		// The selected device becomes the connected one, which onResume later uses for automatic
		// re-pairing.
		BasePie.setConnectedDeviceUnit(BasePie.selectedDeviceUnit);
		BasePie.isAuthorized = true;
	}
	

	@Override
	protected void onPause() {
		Log.d("lg","onPause in LGBaseActivity : " + getClass().getName() + " , toString: " + toString());
		// Byebye is owed if the app has left the foreground, the screen is off, or either one-shot
		// flag is set; e.g. foreground, screen on and no flags keeps the session. Both flags are
		// cleared even when no byebye goes out because the session is not authorized.
		boolean sendByeBye = false;
		if(!SystemUtil.isForegrdound()){
			sendByeBye = true;
		}else{
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			Log.i("lg", "isScreenOn: " + isScreenOn);
			if(!isScreenOn){
			 	sendByeBye = true;	
			}
		}
		
		if(shouldTerminate){
			 sendByeBye = true;
			 shouldTerminate = false;
		}
		
		if(shouldSendByeBye){
			sendByeBye = true;
			shouldSendByeBye  = false;
		}
		
		if(sendByeBye && BasePie.isAuthorized){
			sendByeBye();			
		}

		super.onPause();
	}	
	
	@Override
	protected void onStop () {
		Log.i("lg","onStop in LGBaseActivity"+getClass().getName()+" , toString: "+toString());
		super.onStop();
	}	

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A child screen that returns RESULT_BYEBYE makes this one exit too, which passes the same
    	// code to its own caller.
    	if( resultCode == BaseIndex.RESULT_BYEBYE ) {
    		doExit();
    	}
	}
    
    protected void doExit() {
    	// sendByeBye clears isAuthorized first, so the onPause that follows finish() does not send
    	// a second byebye.
    	sendByeBye();
    	setResult(BaseIndex.RESULT_BYEBYE);
    	finish();
    }
	
    public void sendByeBye() {
		if( !BasePie.isAuthorized ) {
			Log.w("lg","BasePie.isAuthorized  is already false. so App does not send byebye.");
		} else {
			Log.i("lg","@@@@@@@@@@@@@@@ byebye @@@@@@@@@@");
			// Cleared before the request so that repeated calls send at most one byebye per
			// session.
			BasePie.isAuthorized = false;
			TVController tvController = new TVController();
			tvController.pairingByeBye(8080);
		}
	}		

	public void showDeviceScanActivity(){ 
		// Navigation is skipped while MainActivity reports WFD playing. Unlike the other show
		// methods, this one also finishes the current screen.
		if(!MainActivity.isWFDplaying()){			
			startActivity(DeviceScanActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		}
	}

	protected void showPairingAcitivy(){ 
		if(!MainActivity.isWFDplaying()){			
			Intent intent = new Intent(this, PairingAcitivy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent);
		}
	}
    
	protected void showTagWriteActivity(){ 
		if(!MainActivity.isWFDplaying()){
		    startActivity(TagWriteBeforeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    

	protected void showFunctionSelectActivity(){
		if(!MainActivity.isWFDplaying()){
			startActivity(FunctionSelectActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    
	
	protected void showSettingsActivity(){
		if(!MainActivity.isWFDplaying()){
		    startActivity(SettingsActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    

	protected void showTagActivity(){
		if(!MainActivity.isWFDplaying()){
		    startActivity(TagActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    

	protected void showHelpActivity(){
		if(!MainActivity.isWFDplaying()){
		    startActivity(HelpActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    

	protected void showWelcomeActivity(){
		if(!MainActivity.isWFDplaying()){
		    startActivity(WelcomeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    
	
	protected void showWfdOnDialogActivity(){
			// No WFD check here. finishAll's broadcast also reaches this activity's own receiver,
			// so every LGBaseActivity closes. CLEAR_TASK and NO_HISTORY leave the dialog as the
			// only screen and keep it off the back stack.
			finishAll();		
		    Intent it = new Intent(this, WfdOnDialogActivity.class);
		    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    startActivity(it);
	}    

	protected void showWfdOffDialogActivity(){
		// Same sequence as showWfdOnDialogActivity, for the off dialog.
		finishAll();
	    Intent it = new Intent(this, WfdOffDialogActivity.class);
	    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    startActivity(it);
	}    
	
	protected void showTagOnReadyActivity(){
		if(!MainActivity.isWFDplaying()){
		    startActivity(TagOnReadyActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}    
	
	protected void showRemoteApp() {
		// Requires BasePie.connectedDeviceUnit to be non-null. The separate remote app is launched
		// by explicit package and class name in a new task, with the TV's address, key, model,
		// port and id as extras. If that app is absent, startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent();
		
		intent.putExtra("IPAddress", BasePie.connectedDeviceUnit.hostAddr);
		intent.putExtra("pairingKey", BasePie.connectedDeviceUnit.pairingKey);
		intent.putExtra("modelName", BasePie.connectedDeviceUnit.deviceModel);
		intent.putExtra("port",BasePie.connectedDeviceUnit.port);
		intent.putExtra("uuid", BasePie.connectedDeviceUnit.rodpid);
		intent.setClassName("com.lge.tv.remoteapps", "com.lge.tv.remoteapps.MainActivity");
	    
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}


	/**
	 * Acts only while the session is still authorized, showing the same rescan-or-exit dialog as
	 * the handler's error cases; isAuthorized itself is left unchanged.
	 */
	public void doSomeOnReceivingUnauthorized() {
	
		if( BasePie.isAuthorized ) {
			
			PopupUtil.closeProgressDialog();
			
			if (PopupUtil.isShowingDialog()) {
				Log.w("lg", "popup is already exist.  so ignore!" );
			} else {        			
				PopupUtil.showMessageDialog(LGBaseActivity.this, null,
						getResources().getString(R.string.pairingbase_tv_not_respond),
						onDeviceScanClickListener,getResources().getString(R.string.btn_rescan),onExitClickListener,getResources().getString(R.string.program_exit));
			}
	
		} else {
			Log.w("lg", "BasePie.isAuthorized is false. so doSomeOnReceivingUnauthorized - ignore!. ");
		}
		
	}
	
	
	/**
	 * Parses the event XML and reads the text of its name child. getLGNodePacketWithName returns
	 * an empty packet rather than null when that child is missing. Any parse exception is
	 * swallowed.
	 */
	public void handleEventFromTV(String result) {
		Log.i("lg", "event from tv in LGBaseActivity- " + result);
		try{
			LGNodePacket eventNode = ResponseXmlParser.parseEventXml(result);
			String evtName = eventNode.getLGNodePacketWithName("name").getTextValue();
		}catch (Exception e) {
		    /*do nothing*/
		}

	}
	
	/**
	 * Empty hook for subclasses.
	 */
	protected void handleEvent_App_Change(LGNodePacket valuePkt) {
		
	}
	
	/**
	 * A byebye from the TV ends the session unless this side is already terminating.
	 */
	private void handleEvent_Byebye() {
		Log.i("lg","handleEvent_Byebye in LgBaseActivity" );
		
		if(shouldTerminate){
			Log.w("lg","shouldTerminate is true. so ignore byebye event(from tv)");
		}else{
			BasePie.isAuthorized = false;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    /*do nothing*/
				}
			});
			
		}
	}

	/**
	 * Same action as onDeviceScanClickListener.
	 */
	private DialogInterface.OnClickListener rescanListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) {
			
			showDeviceScanActivity();	
		}
		
	};   
	
	/**
	 * finishAll closes the other screens by broadcast; the direct finish() closes this one without
	 * waiting for its own receiver.
	 */
	private DialogInterface.OnClickListener clickFinishListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) {
			finishAll();
			finish();		
		}
		
	};   
	
	
	protected void onLoginSucceed() {		
	}
	
	protected void onLoginFailed() {		
	}
	
	/**
	 * Delivered to every registered FinishAllBR, including this activity's, unless finish() has
	 * already unregistered it.
	 */
	public void finishAll() {
		Intent intent = new Intent();
		intent.setAction("com.lge.tv.nfcapps.FINISH_ALL");
		sendBroadcast(intent);
		Log.e("lg", "send finishAll");
	}
	
	/**
	 * Registered in onCreate for com.lge.tv.nfcapps.FINISH_ALL; finishing the outer activity also
	 * unregisters it.
	 */
	class FinishAllBR extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("lg", "receive finishAllBR. " + context.getClass().getName());
            LGBaseActivity.this.finish();
		}
	}
	
	/**
	 * Repeats a channel or volume command every 200 ms while a control is held. It blocks in
	 * Thread.sleep, so it must run on a worker thread.
	 */
	public class InnerRepeatEventRunnable implements Runnable{
        @Override
        public void run() {
                try {
                        // The state at start is remembered; any change, even to another pressed
                        // state, ends this run.
                        int  mTemp = _motionState;
                        while (true)
                        {
                                if (mTemp != _motionState) break;
                                // The loop stops on release, on a state change, or once the
                                // session is no longer authorized.
                                if (_motionState == BaseNumber._MOTION_STATE_UP) break;
                                if (!BasePie.isAuthorized) break;
                                
                                switch (_motionState)
                                {
                                        case BaseNumber._CHA_DOWN_PRESSED:
                                                sendCmdToTv(BaseIndex.CHANNEL_DOWN);
                                                break;
                                        case BaseNumber._CHA_UP_PRESSED:
                                                sendCmdToTv(BaseIndex.CHANNEL_UP);
                                                break;
                                        case BaseNumber._VOL_DOWN_PRESSED:
                                                sendCmdToTv(BaseIndex.VOLUME_DOWN);
                                                break;
                                        case BaseNumber._VOL_UP_PRESSED:
                                                sendCmdToTv(BaseIndex.VOLUME_UP);
                                                break;
                                }

                                // Each send happens before a 200 ms pause, e.g. volume-up held for
                                // 1 s sends about five VOLUME_UP keys. A state outside the four
                                // cases sends nothing but still loops until release.
                                Thread.sleep(200);
                                
                                // A released button resets _motionState to UP, which also stops
                                // any other run started from the same state.
                                if (_touchedControlBtn != null) {
                                        if (!_touchedControlBtn.isPressed())
                                        {
                                                _motionState = BaseNumber._MOTION_STATE_UP;
                                        	break;
                                        }
                                }
                        }
                } catch (Exception e) {
                	  LogSavedOnFile.doLogSavedOnFile("InnerRepeatEventRunnable error!" + e.getMessage());
                	  Log.e("lg","Exception:InnerRepeatEventRunnable.run.try===" + e.toString());
                }
        }
	}
	
	/**
	 * Rescan and exit choices for the pairingbase_tv_not_respond dialogs raised by handler and
	 * doSomeOnReceivingUnauthorized.
	 */
	protected DialogInterface.OnClickListener onDeviceScanClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) {
			showDeviceScanActivity();
		}
		
	};   

	protected DialogInterface.OnClickListener onExitClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) {
			doExit();
		}
		
	};   
}
