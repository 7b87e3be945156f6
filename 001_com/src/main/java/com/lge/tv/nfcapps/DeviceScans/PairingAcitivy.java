/*
 * Lets the user type a TV pairing key on an on-screen key pad, authenticate with it, and then go
 * to the next screen based on the tag state and the services the TV supports. Pad buttons append
 * characters to the key field or delete the last one. OK passes the key to
 * requestAuthWithPairingKey in the base class, which later calls back onPairingFail or
 * on_received_TV_capabilities. On success the TV's addresses and key are copied into the shared
 * nfcDeviceInfo and, for a new tag, saved as the paired device. Every popup listener closes its
 * popup before acting.
 */
package com.lge.tv.nfcapps.DeviceScans;

import Util.PopupUtil;
import Util.StringUtil;
import static com.lge.tv.nfcapps.Base.BasePie._enableTestLog;
import static com.lge.tv.nfcapps.Base.BasePie.connectedDeviceUnit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.PreferenceUtil;
import com.lge.tv.nfcapps.nfc.NFCDataManager;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.nfc.SvcCheck;

public class PairingAcitivy extends PairingBaseAcitivy {
    private LinearLayout _linearLayoutPairing;
    /**
     * Set to true only when a new tag's TV reply lacks an address or the key. Both routing
     * branches check it, so incomplete data never leads to the tag-ready screen.
     */
    private boolean _flag_TvDataWrong = false;
    private View _pairingEndPopupLayout;
 
    /**
     * Handles a tap on the underlined "no pairing key" text: asks the user to choose another
     * device and goes back.
     */
    public View.OnClickListener _OntextNotPairingkey = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), R.string.pairing_select_another, Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    };

    public View.OnClickListener onBackActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs the name of the enclosing method, read from the first frame of a new stack
            // trace.
            Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
            onBackPressed();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBodyView(R.layout.act_pairing);
        setTopTitle(R.string.scan_title);
        
        // Cleared on every creation so a value from an earlier pairing attempt cannot affect
        // routing.
        _flag_TvDataWrong = false;
        _editPairingKey = (EditText) findViewById(R.id.edit_pairing_key);
        _editPairingKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// keep the soft keyboard away; input comes from the key pad
				_editPairingKey.setInputType(InputType.TYPE_NULL);
			}
        
		});
        
        // the "Previous" button is hidden once tagging is done
        if(nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED) {
            setLeftButton(R.string.btn_prev, R.drawable.btn_top_back, onBackActivityListener);
        } 

        TextView _textNotPairingkey = (TextView)findViewById(R.id.text_pairingkey1);
        _textNotPairingkey.setOnClickListener(_OntextNotPairingkey);
        // OR-ing in the underline flag keeps the existing paint flags and makes the text look like
        // a link.
        _textNotPairingkey.setPaintFlags(_textNotPairingkey.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        

        // The pairing layout is looked up and shown only for an already tagged device.
        // onPairingFail uses _linearLayoutPairing only under this same condition, so the field is
        // set whenever it is used.
        if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED) {
            _linearLayoutPairing = (LinearLayout) findViewById(R.id.linearLayout_pairing);
            _linearLayoutPairing.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 버튼을 누를때마다 setText 패드를 처리
     */
    public void onBtnPadClick(View view) {
        // Compares exact classes rather than using instanceof, so a view whose class is a subclass
        // of Button or ImageButton matches neither branch and is ignored.
        if (view.getClass() == Button.class) {
            Button btn = (Button) view;
            addText(btn.getText().toString());
        } else if (view.getClass() == ImageButton.class) {
            delText();
        }
    }

    /**
     * Key Pad 문자열 추가
     * 
     * @param str
     *            추가할 문자열
     */
    private void addText(String str) {
        _editPairingKey.append(str);
    }

    /**
     * Key Pad 문자열 하나 삭제 
     */
    private void delText() {
        String input = _editPairingKey.getText().toString();
        
        // Returns early on empty input, so substring below is never called with an end index of
        // -1.
        if (StringUtil.isNull(input)) return;

        // For example "1234" becomes "123". Calling setText moves the cursor, so setSelection(len)
        // puts it back at the end for the next append.
        _editPairingKey.setText(input.substring(0, input.length() - 1));
        int len = _editPairingKey.length();
        _editPairingKey.setSelection(len);
    }    
 
    /*---------------------------------------------------------------------------
    * listener
    *---------------------------------------------------------------------------*/
    public void onOkClick(View view) {
        
        String kPairingKey = _editPairingKey.getText().toString();
        // An empty key sends no request.
        if (StringUtil.isNull(kPairingKey)) return;

			if (_enableTestLog)	Log.d("TagOn_Test", "Manual:Pairing - Start");
		
			requestAuthWithPairingKey(kPairingKey);
    }
 
    @Override
    protected void requestAuthWithPairingKey(String pairingKey) {
        
        Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
        
        // When _isDefaultDevice is set, the key passed in is shown in the field first, so the user
        // can see the key being tried even when it was not typed.
        if(_isDefaultDevice){
            _editPairingKey.setText(pairingKey);
        }
        
        super.requestAuthWithPairingKey(pairingKey);
    }
  
    @Override
    protected void onPairingFail() {
        // The base class handles the failure first; then the progress dialog is closed and a popup
        // is shown.
        super.onPairingFail();
 
        Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
 
        PopupUtil.closeProgressDialog();
 
        // For a tagged device, a failure means the stored key no longer matches. The pad is hidden
        // and the field cleared, and the user is offered exit or tag initialisation; cancelling
        // restarts pairing. Otherwise the user may try again, which clears the field, or rescan,
        // and no cancel listener is set.
        if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED) {
            _linearLayoutPairing.setVisibility(View.INVISIBLE);
            _editPairingKey.setText(null);
            PopupUtil.showTagOnDialogWithCancelListener(this, this, null
                    , getString(R.string.pairing_key_changed), onCloseAppClickListener, getString(R.string.program_exit),
                    onTagInitClickListener , getString(R.string.btn_tag_initialization), _pairing_cancelListener);
        } else {
            PopupUtil.showTagOnDialogWithCancelListener(this, this,null ,getString(R.string.pairing_not_match),
                    onNotSameOkClickListener, getString(R.string.btn_try_again), 
                    notSameReFindDeviceClickListener, getString(R.string.btn_rescan),null);	
        }
    }
    
 
    DialogInterface.OnCancelListener _pairing_cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            PopupUtil.closeTagOnDialog();
            // Cancelling the key-changed popup starts pairing again rather than leaving the
            // screen.
            startPairing();
        }
    };
 
    private View.OnClickListener onNotSameOkClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            PopupUtil.closeTagOnDialog();
            _editPairingKey.setText(null);
        }
    };
 
    View.OnClickListener onCloseAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupUtil.closeTagOnDialog();
            PairingAcitivy.this.finish();
        }
    };
 
    View.OnClickListener onTagInitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupUtil.closeTagOnDialog();
            showTagWriteActivity();
        }
    };
    
    @Override
    public void on_received_TV_capabilities(String payload) {
    	
        super.on_received_TV_capabilities(payload);
     
        Log.d("LG_TAG", getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
        
        // The caller gets the success result before any routing. When connectedDeviceUnit is null,
        // nothing below runs: no data is saved, the progress dialog is not closed here, and the
        // activity stays open.
        setResult(DeviceScanIndex.PAIRLING_SUCCESS);
        BasePie.isNeedCheckContextUi = true;
        
        Log.d("LG_TAG", "PairingActivity.on_received_TV_capabilities - GO to 2ndTV or TagWrite");
        
        if(connectedDeviceUnit != null) {
        	
        	// The addresses and key come from the TV, while the tag UUID and tag state are kept
        	// from the current nfcDeviceInfo.
        	nfcDeviceInfo.setNfcDeviceInfo(connectedDeviceUnit.address_eth,
					connectedDeviceUnit.address_wlan,
					nfcDeviceInfo.getTagUuid(),
					connectedDeviceUnit.pairingKey,
					nfcDeviceInfo.isTagged()
			);
		
				nfcDeviceInfo.setUUID(connectedDeviceUnit.rodpid, connectedDeviceUnit.uuid, connectedDeviceUnit.wfdid);

        	// Only a new tag saves data. All three values must be non-null; otherwise nothing is
        	// saved, the flag is set, and the user sees an error toast.
        	if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.NEW_TAG) {
				if (connectedDeviceUnit.address_eth != null
        				  && connectedDeviceUnit.address_wlan != null
        				  && connectedDeviceUnit.pairingKey != null
        				) {
					_flag_TvDataWrong = false;
        			
					NFCDataManager.NfcData data= new NFCDataManager.NfcData();
					data.Wired_Mac_Address = connectedDeviceUnit.address_eth;
					data.Wireless_Mac_Address = connectedDeviceUnit.address_wlan;
					data.tag_id = nfcDeviceInfo.getTagUuid();
					data.Paring_Key = connectedDeviceUnit.pairingKey;
					PreferenceUtil.savePairedDevice(data);
					
					// Marks the stored data as writable, and only after a complete record has been
					// saved.
					PreferenceUtil.setWritableDataEnable(true);
					
				}
				else {
					_flag_TvDataWrong = true;
					Toast.makeText(this, R.string.pairing_data_error, Toast.LENGTH_LONG).show();
				}
        	}
			
			PopupUtil.closeProgressDialog();
			if (_enableTestLog)	Log.d("TagOn_Test", "Common:Pairing - End");
			
            // If the TV supports neither push control nor WFD and is not NetcastSU, control passes
            // to the remote-app launch. Otherwise this activity routes inside the app and finishes
            // itself.
            if (!SvcCheck.isPushControlSupported () && !SvcCheck.isWfdSupported() && (connectedDeviceUnit == null || !connectedDeviceUnit.isNetcastSU))
            {
                startIntentForRemoteApp();
            }
            else
            {
                // A new tag with complete data goes to the tag-ready screen; any other case goes
                // to function selection.
                if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.NEW_TAG && !_flag_TvDataWrong) {
                    showTagOnReadyActivity();
                } else {
                    showFunctionSelectActivity();
                }
                
                finish();
            }
        }
    }

    public void startIntentForRemoteApp() {
        //launch remote app or intent remote
        int result = NFCDataManager.startIntentForRemote(this);
    	// A result of 0 means the remote was started and this activity finishes. -1 shows an
    	// update prompt and any other value shows an install prompt; in both cases the activity
    	// stays open until a popup button is pressed or the popup is cancelled.
    	if(result==0) {
    		if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.NEW_TAG && !_flag_TvDataWrong) {				
				showTagOnReadyActivity(); 
			}
			else  {
				showRemoteApp();
			}
			finish();						
    	}
    	else if(result==-1) {
    		//"리모컨 업데이트 필요 Popup" show
			installPopUp(getString(R.string.remote_update) , getString(R.string.btn_update_now));
    	}
    	else {
    		//"리모컨 설치 필요 Popup" show
    		installPopUp(getString(R.string.remote_install), getString(R.string.btn_update_now));
    	}
    }
    /**
     * The left button exits and the right button opens the store. Cancelling the popup also
     * finishes the activity, so every choice ends this screen.
     */
    private void installPopUp(String msg, String intall_msg) {
    	PopupUtil.showTagOnDialogWithCancelListener(this, this, null
                , msg, onLaterClickListener, getString(R.string.program_exit),
                 onInstallClickListener, intall_msg, onCancelListener);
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
            // Opens the store page for the remote package through a VIEW intent with a market URI,
            // then finishes this screen.
            String packageName = "com.lge.tv.remoteapps";
            Intent intent = new Intent("android.intent.action.VIEW",   
	          Uri.parse("market://details?id="+packageName)); 
            startActivity(intent);
            finish();
        }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			PopupUtil.closeTagOnDialog();
			finish();
		}
	};
}
