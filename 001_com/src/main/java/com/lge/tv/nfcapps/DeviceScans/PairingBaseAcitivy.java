/*
 * Runs TV pairing for the activities that extend it. On each resume it either asks the TV to show
 * its key or, when an NFC tag supplied a pairing key, sends that key itself after half a second.
 * The key goes out as a "hello" POST on a worker thread, and the reply comes back on the UI thread
 * to pairingPostProcess, which leads to success, failure or a try-again/rescan dialog. Shared
 * state lives in BasePie's static selected and connected device units and in the NfcDeviceInfo
 * singleton, whose tagged state picks the automatic or manual path and how Back behaves.
 */
package com.lge.tv.nfcapps.DeviceScans;

import Networks.HttpRequestBuilder;

import Util.PopupUtil;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.Base.LGNodePacket;
import com.lge.tv.nfcapps.Base.TVController;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.ContentMaker;
import com.lge.tv.nfcapps.Utils.LogSavedOnFile;
import com.lge.tv.nfcapps.Utils.ResponseXmlParser;
import com.lge.tv.nfcapps.Utils.URLMaker;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;

import java.util.ArrayList;

public class PairingBaseAcitivy extends TopActivity
{
	// -- UI View
	protected EditText _editPairingKey;
	
	// -- flags
	protected boolean _isDefaultDevice = false;
	
	/**
	 * Fetched once at construction, but isTagged() is read again at every check, so a tag read
	 * later still changes which path is taken.
	 */
	protected NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();
	
	// ==================================================================================
	// => Operation
	// ==================================================================================

	
	@Override
	protected void onResume()
	{
		Log.i("lg", "onResume : " + getClass().getName());
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName() );
	
		// Cleared before super.onResume() so the base class already sees it false during its own
		// resume.
		allowAutoRePairing = false;
		super.onResume();
		
		Log.d("LG_TAG_Test", "startPairing");
		// Pairing restarts on every resume, so coming back from the background shows the key again
		// or resends the tagged key.
		startPairing();
		

		// onBackPressed uses this toast on its tagged or auto-connected path, so that path needs
		// onResume to have run first.
		_toast_closeApp = Toast.makeText( this, R.string.back_app_close, Toast.LENGTH_LONG);
	}
	
	
	
	
	
	protected void startPairing()
	{
		if(null != BasePie.selectedDeviceUnit && null != BasePie.selectedDeviceUnit.uuid)
			Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName() + " UUID :" + BasePie.selectedDeviceUnit.uuid);
		else
			Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		// The unit is freshly constructed and so never null here; the checks below therefore
		// depend only on the tagged state.
		final DiscoveredDeviceUnit unit = new DiscoveredDeviceUnit();
		
		if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED )
		{
			// Copies the tag's UDAP UUID and pairing key into the local unit, and the delayed
			// runnable below reads the key from it.
			unit.setInfo("Tagged_device", null, -1, nfcDeviceInfo.getUdapUuid(), nfcDeviceInfo.getPairingkey());
		}
		
		if( unit == null || nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED  )
		{
			// Manual path: the TV displays the key so the user can type it into the pairing field.
			requestAuthKey();
		}
			
		
		if(unit != null && nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED  )
		{
			Log.d("LG_TAG", "startPairing - found device from nfc tag");
			// Posted to the activity's handler with a 500 ms delay, so requestAuthWithPairingKey
			// starts on the UI thread after resume has finished.
			handler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					if( BasePie._enableTestLog )
					{
						Log.d("TagOn_Test", "Auto:Auto Device Select - End");
						Log.d("TagOn_Test", "Auto:Pairing - Start");
					}
					
					requestAuthWithPairingKey( unit.pairingKey );
				}
			}, 500);
		}
		else
		{
			if( BasePie._enableTestLog )
			{
				Log.d("TagOn_Test", "Manual:Device Select - End");
			}
		}
	}
	
	protected void requestCancelAuthKey()
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		// A new TVController is made for each call; this one hides the key on the TV screen.
		new TVController().pairingHideKey();
	}
	
	protected void requestAuthKey()
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		new TVController().pairingShowKey();
	}
	
	
	/**
	 * Unauthorized callbacks are ignored while pairing, because pairingPostProcess already routes
	 * a rejected key to onPairingFail.
	 */
	@Override
	public void doSomeOnReceivingUnauthorized()
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		Log.w("lg", "doSomeOnReceivingUnauthorized in PairingBaseActivity. so ignore!");
	}
	
	@Override
	protected void onPairingSucceed()
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		super.onPairingSucceed();
		
		Log.i("lg", "onPairingSucceed : " + getClass().getName());
		
		
		// Capabilities are requested only after the base class has handled the success.
		getTVCapabilities();
	}
	
	
	protected void getTVCapabilities()
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		// No request is made here: null goes straight to the handler, and subclasses can override
		// this step.
		on_received_TV_capabilities(null);
	}
	
	protected void on_received_TV_capabilities(String result)
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		// The null guard covers an unset connected unit; the result, null by default, is handed on
		// unchanged.
		if(null != BasePie.connectedDeviceUnit)
		{
			BasePie.connectedDeviceUnit.setCapabilityWithResultXml( result );
		}
	}
	
	/**
	 * True during the 2-second window after the first Back press on the tagged or auto-connected
	 * path.
	 */
	private boolean _flagEnableCloseApp = false;
	Toast _toast_closeApp = null;
	
	@Override
	public void onBackPressed()
	{
		// Manual, not auto-connected pairing: Back hides the key on the TV and leaves the screen
		// at once.
		if( nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED && !BasePie.isAutoConnected )
		{
			requestCancelAuthKey();
			super.onBackPressed();
		}
		else
		{
			// A second back press while the toast is showing exits the app
			if( !_flagEnableCloseApp )
			{
				_toast_closeApp.show();
				_flagEnableCloseApp = true;
				
				// Resets the flag after 2000 ms. Press at 0 s shows the toast; a second press at
				// 1.5 s exits, but one at 2.5 s only shows the toast again.
				Runnable runnable = new Runnable()
				{
					
					@Override
					public void run()
					{
						if( _flagEnableCloseApp  )
						{
							_toast_closeApp.cancel();
							_flagEnableCloseApp = false;
						}
					}
				};
				
					new Handler().postDelayed( runnable
												, 2000 );
			}
			else
			{
				_toast_closeApp.cancel();

				requestCancelAuthKey();
				// The key is hidden on the TV before exiting, so the TV is not left showing it.
				this.doExit();
			}
		}
	}
	
	/**
	 * Rescan button: closes the dialog, reports PAIRLING_FAIL to the caller, finishes and opens
	 * device scanning.
	 */
	protected View.OnClickListener notSameReFindDeviceClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			PopupUtil.closeTagOnDialog();
			
			Log.d("LG_TAG", getClass().getName() + "  notSameReFindDeviceClickListener." + new Throwable().getStackTrace()[0].getMethodName() );
			
			PairingBaseAcitivy.this.setResult(DeviceScanIndex.PAIRLING_FAIL);
			PairingBaseAcitivy.this.finish();
			PairingBaseAcitivy.this.showDeviceScanActivity();
		}
	};
	
	View.OnClickListener onCloseClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			PopupUtil.closeTagOnDialog();
		}
	};
	
	private View.OnClickListener onNotSameOkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			PopupUtil.closeTagOnDialog();
			// Clears any typed key; only the tagged path sends again on its own, while the manual
			// path waits for new input.
			_editPairingKey.setText( null );
			
			if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED )
				startPairing();
		}
	};
	

	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
	{	
		@Override
		public void onCancel(DialogInterface dialog)
		{	
			PopupUtil.closeTagOnDialog();
			
			// Cancelling the dialog acts like the try-again button.
			if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED )
				startPairing();
		}
	};
	
	
	@Override
	protected void requestAuthWithPairingKey(String pairingKey)
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName() );
		Log.i("lg", "requestAuthWithPairingKey in PairingBaseActivity: " + getClass().getName());
		
		// The progress dialog opens before the checks; the else branch below or pairingPostProcess
		// closes it.
		PopupUtil.showProgressDialog(BasePie.curActivity, getText(R.string.pairingbase_pairing), 50, R.drawable.ic_loading_progress);
		
		if( null != BasePie.selectedDeviceUnit && null != pairingKey )
		{
			// The key is stored on the selected unit before the request, whatever the reply.
			BasePie.selectedDeviceUnit.setPairingKey( pairingKey );
			
			final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
			params.add(new Pair<String, String>("value", pairingKey));
			// Two form parameters: the key under "value" and the fixed port 8080 as text.
			params.add(new Pair<String, String>("port", Integer.toString(8080)));

			
			Thread kThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// A blocking POST, so it runs off the UI thread; pairingPostProcess uses only
					// the status code in first.
					final Pair<Integer, String> result = new HttpRequestBuilder().requestPost(URLMaker.getFullUrlForUdapPairing(), 
							ContentMaker.getContentForUdapApi("pairing", "hello", params));
					
					Log.d("LG_TAG", "Hello is sent !!");
								
					// Control returns to the UI thread because the result handling opens dialogs
					// and toasts.
					runOnUiThread(new Runnable()
									{ 
										@Override 
										public void run()
										{
											Log.d("LG_TAG", "Received Hello response !!");
											pairingPostProcess(result); 
										}
									});
				}
			});
			
			kThread.start();
		}
		else
		{
			// no TV or no key: no request, so nothing to wait for
			PopupUtil.closeProgressDialog();
		}
	}
	
	/**
	 * Only 200 counts as success and only 401 as a rejected key. Any other status shows the "TV
	 * not responding" dialog with retry and rescan. A null result closes the progress and shows a toast.
	 */
	protected void pairingPostProcess(Pair<Integer, String> result)
	{
		Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		if( result == null )
		{
			Log.e("lg", "PairingBaseActivity.on_received_auth_result_on_return_from_background PairingError : no Result");
			LogSavedOnFile.doLogSavedOnFile( "PairingBaseActivity.on_received_auth_result_on_return_from_background PairingError : no Result");
			
			
			PopupUtil.closeProgressDialog();
			PopupUtil.showToast(this, "TV send null");	
		}
		else
		{	
			// Integer first is unboxed for the comparison; a 200 goes to onPairingSucceed without
			// closing the progress dialog here.
			if(result.first == 200)
			{
				Log.i("lg", "on_received_auth_result ==> kPacket.isSucceed()" );
				
				onPairingSucceed();
				
			}
			else if(result.first == 401)
			{
				Log.i("lg", "PairingBaseActivity.on_received_auth_result_on_return_from_background PairingError : " + 401 );
				onPairingFail();
			}
			else
			{
				PopupUtil.closeProgressDialog();
				
				PopupUtil.showTagOnDialogWithCancelListener(this, this,
							null,
							getString( R.string.pairingbase_tv_not_respond ), 
							onNotSameOkClickListener,
							getString( R.string.btn_try_again ), 
							notSameReFindDeviceClickListener,
							getString( R.string.btn_rescan ),
							onCancelListener);
			}
		}
	}
	
	/**
	 * Checks for two error prefixes first, then parses the text as an XML envelope. A reply
	 * shorter than 15 characters makes substring throw, and the catch logs the error and returns
	 * with the progress dialog still open.
	 */
	protected void pairingPostProcess(String result)
	{
		if( result == null )
		{
			Log.e("lg", "PairingBaseActivity.on_received_auth_result_on_return_from_background PairingError : no Result");
			LogSavedOnFile.doLogSavedOnFile( "PairingBaseActivity.on_received_auth_result_on_return_from_background PairingError : no Result");
			
			
			PopupUtil.closeProgressDialog();
			PopupUtil.showToast(this, "TV send null");	
		}
		else
		{
			try
			{
				int prefixLength = "TIMEOUT_ERROR: ".length();
				if(result.substring(0, prefixLength).equalsIgnoreCase("TIMEOUT_ERROR: "))
				{
					PopupUtil.closeProgressDialog();
					PopupUtil.showTagOnDialogWithCancelListener(this, this,
							null,
							getString( R.string.pairingbase_tv_not_respond ), 
							onNotSameOkClickListener,
							getString( R.string.btn_try_again ), 
							notSameReFindDeviceClickListener,
							getString( R.string.btn_rescan ),
							onCancelListener);
					
					return;
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
				
				return;
			}
			
			try
			{
				// "CONNECTION_ERROR: " is 18 characters, so it needs a longer reply than the
				// 15-character timeout check above.
				final int prefixLength = "CONNECTION_ERROR: ".length();
				if(result.substring(0, prefixLength).equalsIgnoreCase("CONNECTION_ERROR: "))
				{
					PopupUtil.closeProgressDialog();
					PopupUtil.showTagOnDialogWithCancelListener(this, this,
							null,
							getString( R.string.pairingbase_tv_not_respond ), 
							onNotSameOkClickListener,
							getString( R.string.btn_try_again ), 
							notSameReFindDeviceClickListener,
							getString( R.string.btn_rescan ),
							onCancelListener);
					
					return;
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
				
				return;
			}
			
			// Success also needs a "session" child; its text becomes the unit's session. Without
			// that child the method does nothing, not even close the progress dialog.
			final LGNodePacket kPacket = ResponseXmlParser.parseEnvelopeXml(result);
			if( kPacket != null && kPacket.isSucceed() )
			{
				Log.i("lg", "on_received_auth_result ==> kPacket.isSucceed()" );
				
				final LGNodePacket kSessionPacket = (LGNodePacket) kPacket.getNodePacketWithName("session");
				if( kSessionPacket != null )
				{
					BasePie.selectedDeviceUnit.setSession( kSessionPacket.getTextValue());
					onPairingSucceed();
				}
				
				
			}
			else if( kPacket != null && kPacket.isUnauthorized() )
			{
				// An unauthorized envelope is handled like HTTP 401: a rejected key.
				Log.i("lg", "PairingBaseActivity.on_received_auth_result_on_return_from_background PairingError : " + kPacket.getROAPError() );
				onPairingFail();
			}
			else
			{
				if( kPacket != null )
				{
					kPacket.getROAPError();
				}
				
				// Anything else, including text that fails to parse into a packet, shows the
				// not-responding dialog with try-again and rescan.
				PopupUtil.closeProgressDialog();
				
				PopupUtil.showTagOnDialogWithCancelListener(this, this,
							null,
							getString( R.string.pairingbase_tv_not_respond ), 
							onNotSameOkClickListener,
							getString( R.string.btn_try_again ), 
							notSameReFindDeviceClickListener,
							getString( R.string.btn_rescan ),
							onCancelListener);
			}
		}
	}

	/**
	 * Builds a new two-entry list on each call with fixed sessionUri and deviceName values.
	 */
	public ArrayList<Pair<String, String>> getParamsTest()
	{
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("sessionUri", "rtsp://192.168.2.110:8765"));
		params.add(new Pair<String, String>("deviceName", "Android"));
		return params;
	}
}
