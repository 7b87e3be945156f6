package com.lge.tv.nfcapps.nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;

public class TagWriteBaseActivity extends TopActivity{

	private NfcAdapter mAdapter;
	private SoundPool sp;
	private int sound_ok;
	private int sound_error;	
	
	private NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();
	
	@Override
	protected void onResume(){
		super.onResume();
		NFCEnable();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		if (sp != null) {
			sp.release();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Foreground dispatch has to be turned off before the activity leaves the foreground,
		// which is why it is disabled in onPause.
		if (mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("LG_TAG","onNewIntent - intent action : "+ intent.getAction());
		Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if(mVibrator != null){
			mVibrator.vibrate(300);
		}
		
		// Only the NFC_MAC result counts as success. Any other result plays the error sound and
		// leaves the screen open for another try.
		if (NFCDataManager.writeNfcData(this, intent, true)==NFCDataManager.NFC_MAC){
			PreferenceUtil.setWritableDataEnable(false);
			BasePie.flagAutoSelectFail = false;
			// Keeps only the current tag UUID and marks the record NEW_TAG, passing null for the
			// other fields.
			nfcDeviceInfo.setNfcDeviceInfo(null, null, nfcDeviceInfo.getTagUuid(), null, NfcDeviceInfo.NEW_TAG);
			BasePie.flagSettingsTagInit = true;
			sp.play(sound_ok, 1, 1, 0, 0, 1);
			
			// Outside the init flow, function select opens and this screen finishes after about
			// 300 ms. An exception from the sleep still leads to finish.
			if(!NFCDataManager.getWriteInitTag()){
				showFunctionSelectActivity();
				try{
					Thread.sleep(300);
					finish();
				}catch(Exception e) {
					finish();
				}
			}else{
				// The static references are cleared after finishing, so a later write does not
				// finish the same activities again.
				if(TagActivity.activity !=null){
					TagActivity.activity.finish();
					TagActivity.activity  = null;
				}
				
				if(FunctionSelectActivity.activity !=null){
					FunctionSelectActivity.activity.finish();
					FunctionSelectActivity.activity  = null;
				}
				
				finish();
			}
		}else{
			sp.play(sound_error, 1, 1, 0, 0, 1);
		}
	}
	
	
	public void NFCEnable(){
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		
		// Without an adapter the screen finishes, and neither dispatch nor the sound pool is set
		// up.
		if (mAdapter == null) {
			Toast.makeText(this, "This phone can't use NFC Tag.", Toast.LENGTH_LONG)
			.show();
			finish();
		}else{				
			// SINGLE_TOP on an intent for this same class delivers discovered tags to onNewIntent
			// of the running instance.
			PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}

			IntentFilter[] mFilters = new IntentFilter[] { ndef,

			};

			// Each inner array must match in full and the outer arrays are alternatives, so a tag
			// exposing either Ndef or NfcA is dispatched here.
			String[][] mTechLists = new String[][] {
					new String[] { Ndef.class.getName() },
					new String[] { NfcA.class.getName() } }; 

			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
					mTechLists);
			
			// sp is set only on this path, the same one that enables dispatch. The first resume
			// builds the pool and loads both sounds; it is released at destroy.
			if (sp == null) {
				sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
				sound_ok = sp.load(this, R.raw.ok, 1);
				sound_error = sp.load(this, R.raw.error, 1);
			}
		}
	}
}
