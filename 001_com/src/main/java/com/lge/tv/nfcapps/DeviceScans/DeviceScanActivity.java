/*
 * Runs the screen that finds TVs to pair with. It finds them by the base class's network scan and
 * by a Wi-Fi Direct peer search, and lists both kinds in one list. onResume first checks that the
 * helper service and remote app are present, then builds the WifiP2pDeviceSearch and starts a
 * scan. startDeviceScan posts a timeout; when it fires, on_progressDialog_for_scan_closed either
 * starts a peer search or auto-selects a lone device. Meanwhile updateDeviceListView rebuilds the
 * rows and, in tag mode, auto-selects the TV whose addresses match the NFC tag, then opens
 * pairing. Three timers share a scheme: a start counter and an end counter, plus a running flag,
 * so only the newest posted timeout acts. State is shared through static BasePie fields and the
 * NfcDeviceInfo singleton.
 */
package com.lge.tv.nfcapps.DeviceScans;

import Util.PopupUtil;
import Util.UiUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lge.tv.nfcapps.Base.BaseIndex;
import com.lge.tv.nfcapps.Base.BaseNumber;
import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.Utils.CopyNInstallNfcServiceAsynTask;
import com.lge.tv.nfcapps.Utils.EtcUtil;
import com.lge.tv.nfcapps.Views.IconTwoLineAdapter;
import com.lge.tv.nfcapps.networks.UDPHelper;
import com.lge.tv.nfcapps.nfc.NFCDataManager;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.nfc.SvcCheck;
import com.lge.tv.nfcapps.p2p.WifiP2pDeviceSearch;

public class DeviceScanActivity extends DeviceScanBaseActivity
{

    /**
     * Flipper whose children are picked by _IDX_LISTVIEW and _IDX_NOT_FOUND_VIEW: the device list
     * or the not-found message.
     */
    private ViewFlipper _deviceScanPage;


    private ListView _deviceList;

    /**
     * Holds the network-discovered device units first and the Wi-Fi Direct peers after them;
     * deviceSelectListener relies on that order to turn a row position into a peer index.
     */
    private IconTwoLineAdapter _deviceAdapter;


	/**
	 * Besides spinning, this view's postDelayed schedules the scan, peer-search and connect
	 * timeouts, so all of them run on the UI thread.
	 */
	private	ImageView	   _loadProgressImg;

	/* child indexes of R.id.device_scan_page */
	private static final int _IDX_LISTVIEW = 0;
	private static final int _IDX_NOT_FOUND_VIEW = 1;
	
	/**
	 * Read only by _PageClickListener to hide the soft keyboard.
	 */
	InputMethodManager imm; 
	
	private EditText   kSupportModelTextView;
	private boolean	   _bNfc_Tagged = true;
	
	private	String	   _strWiredAddress = "";	
	private	String	   _strWirelessAddress = "";	
	private Button	   _btn_Search_p2p = null;
	
    /* P2P */
	private	WifiP2pDeviceSearch mWifiP2pDeviceSearch = null;
	
	/**
	 * Tag state is read on nearly every path; TAGGED selects the full-screen overlay UI and the
	 * address-matching auto-select, while NEW_TAG gates peer discovery at scan start.
	 */
	private NfcDeviceInfo 	   nfcDeviceInfo = NfcDeviceInfo.getInstance();
	
	/**
	 * Keeps updateDeviceListView from auto-selecting more than once per scan; startDeviceScan
	 * resets it.
	 */
	private boolean    _flagAutoSelect = false;
	/**
	 * Set by p2pDeviceConnected. Together with _selectedP2PMacAdress it makes updateDeviceListView
	 * look up the connected peer by MAC instead of by tag addresses.
	 */
	private boolean    _flagP2PConnected = false;
	/**
	 * Running flags for the three timers and the network scan. Each delayed runnable rechecks its
	 * flag, so clearing one (as onPause does) disarms a pending timeout.
	 */
	private boolean    _flagDoingstartP2PScanTimer = false;
	private boolean    _flagDoingstartDeviceScan = false;
	/**
	 * When false, the next scan-closed or not-found event sets it back to true instead of starting
	 * a peer search, which skips exactly one automatic search; setflagP2PSearch sets it from
	 * outside.
	 */
	private boolean    _flagP2PSearch = true;
	private boolean	   _flagDoingP2PConnectTimer = false;
	/**
	 * Incremented on every peer-search timeout, connect timeout and connect failure; the rescan
	 * listeners reset it to 0 once it exceeds 2.
	 */
	private int	   _countP2PFail = 0;
	/**
	 * Limits block dialogs to one per scan; startDeviceScan and the close and cancel listeners of
	 * the block dialog clear it.
	 */
	private	boolean    _flagTVBlockDialog = false;
	/**
	 * Set when the connect timer expires; searchP2pDevice clears it.
	 */
	private	boolean    _flagTimeOver = false;
	private RelativeLayout	    _relativeLoading;

	private TextView   _textScanStartPrepare = null;
	/**
	 * Scan-timer generation counters. Each start increments _scanStartID and each fired runnable
	 * increments _scanEndID, so only the newest timer sees them equal. Example: two starts give
	 * start=2; the first runnable makes end=1 and does nothing; the second makes end=2 and acts.
	 */
	private	int 	   _scanStartID = 0, _scanEndID = 0;
	private	AlertDialog _selectWifiP2pDeviceDialog = null;
	/**
	 * _adb and _mInflater are created in onCreate only when the tag state is not TAGGED, matching
	 * the only branch of startP2PConnectTimer that uses them.
	 */
	private	AlertDialog.Builder _adb = null;
	private Button      _btn_cancel = null;
 	private LayoutInflater _mInflater = null;
	/**
	 * Looked up only in tag mode; other uses sit inside TAGGED checks or a null check.
	 */
	private FrameLayout        _frameLayoutScan;
	private TextView   _textViewFrameLayout;
	private int 		_connectStartID = 0, _connectEndID = 0;
	private TextView _textNotFind = null;
 	private TextView _textConnecting = null;

 	/**
 	 * The toast and _flagEnableCloseApp implement press-back-twice-to-exit within 2000 ms.
 	 */
 	Toast _toast_closeApp = null;
 	private	boolean  _flagEnableCloseApp = false;
 	
	private	int 	   _discoveryStartID = 0, _discoveryEndID = 0;
	
	/**
	 * MAC address of the peer the user tapped; startP2PScanTimer clears it at each new peer
	 * search.
	 */
	private	String    _selectedP2PMacAdress = null;
	
/**
 * Set when the peer-search timer expires. A later list update in NEW_TAG state then closes the
 * leftover dialog.
 */
private	boolean    _flagSearchFailed = false;



    /**
     * Wires the views and listeners. It also prepares the dialog builder and inflater when not
     * tagged, or the overlay frame when tagged, and resets the P2P selection state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setBodyView(R.layout.act_devicescan);
        setTopTitle(R.string.scan_title);
        setRightImageButton(R.drawable.icon_refresh, refreshListener);
        
        _deviceScanPage = (ViewFlipper) findViewById(R.id.device_scan_page);
        _deviceScanPage.setOnTouchListener(_PageClickListener);
                
        _deviceList = (ListView) findViewById(R.id.device_list);

        _deviceAdapter = new IconTwoLineAdapter(this);
        _deviceList.setAdapter(_deviceAdapter);
        _deviceList.setOnItemClickListener(deviceSelectListener);
        _loadProgressImg = (ImageView)findViewById(R.id.image_loading_progress);
        
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        /* P2P	 */
        _btn_Search_p2p = (Button) findViewById(R.id.button_search_p2p);
        _btn_Search_p2p.setOnClickListener(_SearchP2pDeviceListener);
        _textNotFind = (TextView) findViewById(R.id.text_act_devicescan1); 
        
        Log.w("LG_TAG_Test", "onCreate");
        _flagP2PConnected = false;
        _textScanStartPrepare = (TextView)findViewById(R.id.text_act_devicescan2);
        _textScanStartPrepare.setVisibility(View.INVISIBLE);
   	    // The connect dialog built from _adb is shown only outside tag mode; tag mode shows its
   	    // text in the overlay frame instead.
   	    if (nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED)
   	    {
   	        _adb = new AlertDialog.Builder(DeviceScanActivity.this);
   	        _mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	    }
   	    
   	    _toast_closeApp = Toast.makeText(this, R.string.back_app_close, Toast.LENGTH_LONG);
   	 	_relativeLoading = (RelativeLayout)findViewById(R.id.relative_loading_progress);
   	    	
        
    	if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED)
    	{
        		_frameLayoutScan = (FrameLayout)findViewById(R.id.frameLayout_devicescan);
        		_frameLayoutScan.setVisibility(View.VISIBLE);
        		 _textViewFrameLayout = (TextView)findViewById(R.id.text_act_devicescan_frameLayout);
    	} 
    	
    	_selectedP2PMacAdress = null;
    	_flagSearchFailed =false;
		}

    /**
     * The service check runs only when Wi-Fi Display is not supported. If the service needs
     * installing or updating, a prompt appears and no scan starts; otherwise
     * checkInstalledRemoteApp builds the peer search and starts the scan. The receiver is
     * registered after that, so on the first resume it is registered as soon as the search object
     * exists; this pairs with unregisterReceiver in onPause.
     */
    @Override
    public void onResume()
    {
    	Log.d("LG_TAG", this.getClass().getName() + " 2 " + new Throwable().getStackTrace()[0].getMethodName());
        super.onResume();

        /* check if NFC service is installed */
        int newest = EtcUtil.checkInstalledNfcService(this);
        if( ( SvcCheck.isWfdSupported() == false )&&( newest != BaseIndex.NFC_SERVICE_WORK_NEED_NONE ) )
        {/* if not, choose install or exit */
            installNfcService(newest);
        }   
        else {/* check remote app is installed */
            checkInstalledRemoteApp();
        }   

        /* for p2p */
        if( mWifiP2pDeviceSearch != null ) mWifiP2pDeviceSearch.registerReceiver();
    }


    /**
     * Stops receiving peer broadcasts and clears every running flag, so pending timeout runnables
     * find their flag false and do nothing. Then it stops the base scanner.
     */
    @Override
    public void onPause()
    {

        super.onPause();
   		Log.d("LG_TAG", this.getClass().getName() + " 2 " + new Throwable().getStackTrace()[0].getMethodName());
        
        /* for p2p */
        if( mWifiP2pDeviceSearch != null ) {
        	mWifiP2pDeviceSearch.unregisterReceiver();
            mWifiP2pDeviceSearch.setflagDeviceScan(false);
            mWifiP2pDeviceSearch.setflagDoingConnectFailThread(false);
        }
        
        _flagDoingstartP2PScanTimer = false;
        _flagDoingP2PConnectTimer = false;
        _flagDoingstartDeviceScan = false;
        
        killDeviceScanner();
    }

    /**
     * Return code 0 means the remote app is ready: a new WifiP2pDeviceSearch bound to the adapter
     * and list is created and a scan starts. -1 prompts an update; any other value prompts an
     * install.
     */
    public void checkInstalledRemoteApp() {
        
    	int newest = NFCDataManager.startIntentForRemote(this);
        if (newest == 0)
        {
        	mWifiP2pDeviceSearch  = new WifiP2pDeviceSearch(this, nfcDeviceInfo.getTagUuid(), nfcDeviceInfo.getWifiAddress(), this, _deviceAdapter, _deviceList);
        
        	if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED ) {
        		_relativeLoading.setBackgroundResource(R.drawable.b_bg_msg_on_video);
        	}
            	
            initDeviceList();
            startDeviceScan();

        }
        else if(newest == -1 )
        {
            // installed but an update is required
            installPopUp(getString(R.string.remote_update), getString(R.string.btn_update_now));
        }
        else 
        {	
            // remote app is not installed
            installPopUp( getString(R.string.remote_install), getString(R.string.btn_install_now));
        }
	}    


    /**
     * Shows a two-button prompt only for the UPDATE and INSTALL states; any other value returns
     * without a dialog. The left button exits, the right button starts the install task, and
     * cancelling finishes the activity.
     */
    protected void installNfcService(int newest)
    {
    	String msg, update_msg;
    	
        if (BaseIndex.NFC_SERVICE_WORK_NEED_UPDATE == newest)
        {/* version update required */	
            msg = getString(R.string.nfc_service_update);
            update_msg = getString(R.string.btn_update_now);
        }
        
        else if (BaseIndex.NFC_SERVICE_WORK_NEED_INSTALL == newest)
        {/* service is not installed */
        	msg = getString(R.string.nfc_service_install);
            update_msg = getString(R.string.btn_install_now);
        }
        else	return;
        
        
        PopupUtil.showTagOnDialogWithCancelListener( this, 
        		this,
        		null,
        		msg,
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    	PopupUtil.closeTagOnDialog();    
                    	finish();
                    }
                },
                getString(R.string.program_exit),
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    	PopupUtil.closeTagOnDialog(); 
                        CopyNInstallNfcServiceAsynTask installTask = new CopyNInstallNfcServiceAsynTask( DeviceScanActivity.this );
                        installTask.execute();
                    }
                },
                update_msg,
                onCancelListener
        );
        
    }
    
    /**
     * Exit finishes the screen; the install button opens the store page for the remote app.
     */
    private void installPopUp( String msg, String intall_msg )
    {
        PopupUtil.showTagOnDialogWithCancelListener(  this,
        		this,
        		null,
	            msg,
	            onLaterClickListener,
	            getString(R.string.program_exit),
	            onInstallClickListener,
                intall_msg,
                onCancelListener
        );
    }

    /**
     * Re-enables the refresh and peer-search buttons and clears the running flag, so a pending
     * scan timeout no longer acts.
     */
    protected void stopDeviceScan()
    {        
    	_btnTopRightImage.setEnabled(true);
        _flagDoingstartDeviceScan = false;
        _btn_Search_p2p.setEnabled(true);
    }

    /**
     * Re-entrant calls return at once while a scan is running. Otherwise it resets the per-scan
     * flags, empties the list and the shared BasePie lists, and stops any running peer timers
     * before the base class scans. Stopping the connect timer with true also shows the
     * connect-failed rescan dialog.
     */
    @Override
    protected void startDeviceScan()
    {     	
    	if( !_flagDoingstartDeviceScan )
    	{
    		_flagDoingstartDeviceScan = true;
    		Log.d("LG_TAG", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
        
    		cleanNotFindMsg();
     	    
    		_flagTVBlockDialog = false;
    		BasePie.flagAutoSelectFail = false;
    		_flagSearchFailed = false;
    	 	_flagAutoSelect = false;
    		super.startDeviceScan();
    		clearDeviceListView();
    		_deviceAdapter.clear();

   	    	if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED )
   	    	{
   	    		_frameLayoutScan.setVisibility(View.VISIBLE);
   	    		_textViewFrameLayout.setVisibility(View.INVISIBLE);
   	    		_textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading1);
   		    	_textConnecting.setText(R.string.scan_discoverying);
   				_textConnecting.setVisibility(View.VISIBLE);
   				_textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading2);
   				_textConnecting.setVisibility(View.GONE);	
   	    	}
   	    	BasePie.discoveredDeviceUnitLst.clear();
   	    	BasePie.discoveredP2pDeviceLst.clear();
   			if(_flagDoingstartP2PScanTimer)	stopP2PScanTimer();
   			if(_flagDoingP2PConnectTimer)	stopP2PConnectTimer(true);
   			_btnTopRightImage.setEnabled(false);
    		_btn_Search_p2p.setEnabled(false);
   		  // Peer discovery starts here only when P2P is on, there is no P2P IP yet, and the tag is
   		  // NEW_TAG; other cases rely on searchP2pDevice.
   		  if( mWifiP2pDeviceSearch != null && mWifiP2pDeviceSearch.getflagP2POn() == true && UDPHelper.getWifiP2pIpAddress() == null && nfcDeviceInfo.isTagged() == NfcDeviceInfo.NEW_TAG ) {
    			mWifiP2pDeviceSearch.discoverPeers();
    		}

    		_relativeLoading.setVisibility(View.VISIBLE);
    		// New scan generation; the timeout below acts only if no later scan has started.
    		_discoveryStartID++;
    		_loadProgressImg.setVisibility(View.VISIBLE);
    		_loadProgressImg.startAnimation(UiUtil.getRotateAnimation(1));
    	    /* timeout in seconds */
    	    int kDuration = (nfcDeviceInfo.getWifiAddress() != null) ? 7 : 6; 
   			WifiManager kWifiMngr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
   	        ConnectivityManager connnectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
   	        NetworkInfo networkInfo = connnectMgr.getActiveNetworkInfo();
            if (UDPHelper.getWifiP2pIpAddress() == null && (!kWifiMngr.isWifiEnabled() || networkInfo == null)) {
	            Log.d("LG_TAG", "Network is not Connected!");
	            _relativeLoading.setVisibility(View.VISIBLE);
	            kDuration = 1;
            }
            kDuration *= 1000;
            _loadProgressImg.postDelayed(new Runnable() {
                public void run() {
                	_discoveryEndID++;
                	// Fires only for the newest scan and only if the scan was not stopped
                	// meanwhile.
                	if( _discoveryStartID == _discoveryEndID && _flagDoingstartDeviceScan == true  ) 
                	{              	        
                	    on_progressDialog_for_scan_closed();
                	    stopDeviceScan();
                    }
                }
            }, kDuration);

    	}
    	
   }
    
  /**
   * Runs when the scan times out. It hides the spinner (not tagged) or the overlay (tagged), then
   * picks the next step. Early returns on block codes skip the base-class handling at the end.
   */
  @Override
  protected void on_progressDialog_for_scan_closed() {
		
	  if( nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED )
      {
		  _loadProgressImg.setAnimation(null);
		  _loadProgressImg.setVisibility(View.GONE);
      }
	  else _relativeLoading.setVisibility(View.GONE);
	  
      if( BasePie.isAutoConnected == false && BasePie._enableTestLog ) Log.d("TagOn_Test", "Manual:AP UDAP Discovery - End");  
      
      if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED && BasePie.isAutoConnected == false ) BasePie.flagAutoSelectFail = true;     /* 현 TAG와 다른 기기만 search된 경우 */
      
      
	  // In tag mode without auto-connect, no address match was found during the scan, so a peer
	  // search follows unless _flagP2PSearch asks to skip one.
	  if(_flagTVBlockDialog == false && nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED && BasePie.isAutoConnected == false)
	  {
       	  Log.w("LG_TAG_Test", "if(nfcDeviceInfo.isTagged()==NfcDeviceInfo.TAGGED && !BasePie.isAutoConnected)");
       	  if( _flagP2PSearch == false )
       		  _flagP2PSearch = true;
       	  else
       		  searchP2pDevice();
	  }
	  else
          if( BasePie.flagAutoSelectFail == false && BasePie.isAutoConnected == false && _deviceAdapter != null && BasePie.discoveredDeviceUnitLst != null && BasePie.discoveredDeviceUnitLst.size() == 1)
          {
        	  Log.w("LG_TAG_Test", "BasePie.discoveredDeviceUnitLst.size()==1");
        	  if(_flagDoingstartP2PScanTimer)	stopP2PScanTimer();

        	  // Special return codes show a block dialog (once per scan) and stop here, without
        	  // calling onSelectDevice.
        	  int	kRetCode = BasePie.setSelectedDeviceUnit(0);
   	 		  if( kRetCode == BaseNumber.CRITICAL_TASK ) /* critical task */
   	 		  {
   	 			  if( _flagTVBlockDialog == false )
   	 			  {
	  	 			  makeTVBlockDialog("", getString(R.string.scan_critical_task));
	  	 			  _flagTVBlockDialog = true;
   	 			  }
   	 			  return;
   	 		  }
   	 		  if( kRetCode == BaseNumber.WIFI_DIRECT_LISTEN_OFF ) /* internet service */
   	 		  {
   	 			  if( _flagTVBlockDialog == false )
   	 			  {
	  	 			  makeTVBlockDialog("", getString(R.string.scan_internet_service));
	  	 			  _flagTVBlockDialog = true;
   	 			  }
   	 			  return;
   	 		  }
   	 		  if( kRetCode == BaseNumber.MIRACAST_OFF ) /* miracast health check */
   	 		  {
   	 			  if( _flagTVBlockDialog == false )
   	 			  {
	  	 			  makeTVBlockDialog("Miracast", getString(R.string.scan_miracast_off2));
	  	 			  _flagTVBlockDialog = true;
   	 			  }
   	 			  return;
   	 		  }
   	 		  
        	  onSelectDevice();
          }

	  super.on_progressDialog_for_scan_closed();
}
    /**
     * Rebuilds the list each time devices change and may auto-select and leave for pairing.
     * P2PUpdate true means peers changed; such calls never auto-select.
     */
    @Override 
    protected void updateDeviceListView(boolean P2PUpdate) {
    	
        /* ignore devices detected after the scan has timed out */
    	if (!isNowScanning)
    	{
            Log.w("lg", "updateDeviceListView. device detected after timeout");
            return;
    	}
        
    	// Any exception, such as a missing peer-search object, is logged and the rest of the
    	// update is skipped, leaving the list as rebuilt so far.
    	try 
    	{
    		clearDeviceListView();
    		_deviceScanPage.setDisplayedChild(_IDX_LISTVIEW);
			_textScanStartPrepare.setVisibility(View.VISIBLE);
    		if(_flagSearchFailed == true && nfcDeviceInfo.isTagged() == NfcDeviceInfo.NEW_TAG )
    		{
    			PopupUtil.closeTagOnDialog();
    		}
    		
    		
    		for (DiscoveredDeviceUnit kUnit : BasePie.discoveredDeviceUnitLst) {
                Drawable kIcon = getResources().getDrawable(R.drawable.ic_device_tv);
    	         _deviceAdapter.addItem(kIcon,   kUnit.name,   kUnit.deviceModel);
            }
    		// Peers are listed only while no P2P connection exists; after connecting, the TV is
    		// expected among the device units.
    		if(mWifiP2pDeviceSearch.getflagConnected() == false )
    		{
    			for (WifiP2pDevice d : BasePie.discoveredP2pDeviceLst) 
    			{
    				Drawable kIcon = getResources().getDrawable(R.drawable.ic_device_tv);
    				_deviceAdapter.addItem(kIcon, d, mWifiP2pDeviceSearch.getDeviceStatus(d.deviceName, d.status));
    			}
    		}
            _deviceAdapter.notifyDataSetChanged();    
        	
    		DiscoveredDeviceUnit defaultDevice = null;
        	if( P2PUpdate == false )
        	{
        		// The tag's pairing key and wired and wireless addresses form the match target for
        		// the tagged device.
        		if( BasePie.isAutoConnected == false && nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED)
        		{
        			defaultDevice = new DiscoveredDeviceUnit();
        			defaultDevice.setInfo("TaggedDevice", null, -1, null, nfcDeviceInfo.getPairingkey(), 
        													nfcDeviceInfo.getWiredAddress(),
        													nfcDeviceInfo.getWifiAddress());
        		}
        	} 

                        
            int defaultDeviceIdx = -1;
        	
            // No tag target and no connected peer to look for means nothing to auto-select.
            if( defaultDevice == null && (_flagP2PConnected == false || _selectedP2PMacAdress == null) )
            {
        		Log.d("LG_TAG", "updateDeviceListView : defaultDevice is null");
            	return;
            }
            
            // A connected peer is matched by MAC; otherwise the tag's wired and wireless addresses
            // are matched. -1 means not found.
            if( _flagP2PConnected && _selectedP2PMacAdress != null )
            	defaultDeviceIdx = findP2PConnectedDeviceFromDiscoverdListByAddress(_selectedP2PMacAdress);
            else
            {
        		Log.d("LG_TAG", "updateDeviceListView : defaultDevice : " + defaultDevice.address_eth + "(" + defaultDevice.address_wlan + ")");
            	defaultDeviceIdx = findDefaultDeviceFromDiscoverdListByAddress(defaultDevice.address_eth, defaultDevice.address_wlan );
            }

            if ( defaultDeviceIdx != -1 )
            {
            	if( BasePie._enableTestLog )
            	{
                    Log.d("TagOn_Test", "Auto:AP UDAP Discovery - End");  
                    Log.d("TagOn_Test", "Auto:Auto Device Select - Start");  
            	}
            	
		    		 // Auto-select only once per scan, on network updates, and only when not
		    		 // already auto-connected.
		    		 if( P2PUpdate == false && _flagAutoSelect == false && BasePie.isAutoConnected == false )
		             {
		    			 Log.d("LG_TAG_Test", "if (defaultDevice != null)");
		    			 _flagAutoSelect = true;
		    			 int	kRetCode = BasePie.setSelectedDeviceUnit(defaultDeviceIdx);
							
		    			 // Any negative code ends the scan and resets the overlay text. The checks
		    			 // below then show a block dialog for the known codes.
		    			 if( kRetCode < 0 )
		    			 {
		    				 stopDeviceScan();
		    				 _relativeLoading.setVisibility(View.GONE);
			    		     _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading1);
		    				_textConnecting.setText(R.string.scan_discoverying);
		    				_textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading2);
		    				_textConnecting.setVisibility(View.GONE);
		    			 }

		    			 if( kRetCode == BaseNumber.CRITICAL_TASK ) /* critical task */
		    			 {
		    				 if( _flagTVBlockDialog == false )
		    				 {
			 	 			  makeTVBlockDialog("", getString(R.string.scan_critical_task));
		     	 			  _flagTVBlockDialog = true;
	     		    		 }
		    				 return;
		    			 }
		    			 if( kRetCode == BaseNumber.WIFI_DIRECT_LISTEN_OFF ) /* internet service */
		    			 {
		    				 if( _flagTVBlockDialog == false )
		    				 {
			 	 			  makeTVBlockDialog("", getString(R.string.scan_internet_service));
		     	 			  _flagTVBlockDialog = true;
		    				 }
		    				 return;
		    			 }
		    			 if( kRetCode == BaseNumber.MIRACAST_OFF ) /* miracast health check */
		    			 {
		    				 if( _flagTVBlockDialog == false )
		    				 {
	    	 	 			  	  makeTVBlockDialog("Miracast", getString(R.string.scan_miracast_off2));
		     	 			  	  _flagTVBlockDialog = true;
		    				 }
		    				 return;
		    			 }
		    			 
		    			 if( _flagP2PConnected && _selectedP2PMacAdress != null )
		    			 {
		    				 BasePie.isAutoConnected = true;
		    				 _flagAutoSelect = true;
	                       	 killDeviceScanner();
	                    	 finish();
	                    	 showPairingAcitivy();
		    				 return;
		    			 }
		    			 
		    			 // Marking auto-connected before finishing keeps other handlers from
		    			 // selecting again while pairing opens.
		    			 BasePie.isAutoConnected = true;
		    			 _flagAutoSelect = true;
                    	 killDeviceScanner();
                    	 finish();
                    	 showPairingAcitivy();

		             }
            }

    	}
    	catch (Exception e) {
    		Log.e("lg", "DeviceScanActivity.updateDeviceListView.try.exception : " + e.toString());
    	}
    }

	/**
	 * Called when discovery ends empty. Outside tag mode it starts a peer search, unless one skip
	 * is pending. If P2P is still off, it shows the not-found page with the hint to press the
	 * search button.
	 */
	@Override
	public void onNotFindDevice()
    {	
		Log.w("lg", "onNotFindDevice");
        clearDeviceListView();
        if(_flagTVBlockDialog == false && nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED )
        {
        	Log.w("LG_TAG_Test", "onNotFindDevice");
        		if( _flagP2PSearch == false )
        			_flagP2PSearch = true;
        		else
        		{
           		  	searchP2pDevice();
        		}
        } 
        
        _textScanStartPrepare.setVisibility(View.INVISIBLE);
        if( mWifiP2pDeviceSearch != null && mWifiP2pDeviceSearch.getflagP2POn() == false && nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED )
        {
			_textNotFind.setText(getString(R.string.scan_not_find_nearby) + "\n\n\n\n" + getString(R.string.scan_push_below_btn));
	    	_deviceScanPage.setDisplayedChild(_IDX_NOT_FOUND_VIEW);
        }
    }

	 /**
	  * Empties the adapter and refreshes the ListView at once, so stale rows vanish before new
	  * results arrive.
	  */
	 public void clearDeviceListView()
	 {
	    _deviceAdapter.clear();
	    _deviceAdapter.notifyDataSetChanged();
	 }


	 /**
	  * Starts a peer search aimed at the tag's Wi-Fi address. It does nothing if the shared unit
	  * list was set to null (as onBackPressed does).
	  */
	 public void searchP2pDevice()
	 {
	 	Log.d("LG_TAG_Test", "searchP2pDevice - target : "+nfcDeviceInfo.getWifiAddress());
	 	if(BasePie.discoveredDeviceUnitLst==null)
	 	{
		 	Log.d("LG_TAG_Test", "searchP2pDevice - if(BasePie.discoveredDeviceUnitLst==null)");
	 	}
	 	else
	 	{
	 	_flagSearchFailed =false;
	    if( _flagTimeOver )
	    {
	    	_flagTimeOver =false;
	    }
			if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED)
			{
				_frameLayoutScan.setVisibility(View.VISIBLE);
				_textViewFrameLayout.setVisibility(View.INVISIBLE);
			}
			else if( _frameLayoutScan != null )
			{
				_frameLayoutScan.setVisibility(View.GONE);
			}
				
	 	 mWifiP2pDeviceSearch.setTartgetDevice(nfcDeviceInfo.getWifiAddress());
		 // -1 clears any previous row choice before a fresh discovery.
		 mWifiP2pDeviceSearch.setSel_Position(-1);
	     mWifiP2pDeviceSearch.enableP2p();
		 mWifiP2pDeviceSearch.discoverPeers();
		 
		 // With P2P on, the 15 s search timer runs. Otherwise the user is asked to turn P2P on: a
		 // progress dialog outside tag mode, the overlay text in tag mode. Errors there are
		 // ignored.
		 if( mWifiP2pDeviceSearch.getflagP2POn() )
		 {
			 startP2PScanTimer();
		 }
		 else
		 {
		 	Log.d("LG_TAG_Test", "searchP2pDevice - PopupUtil.closeProgressDialog()");
		 	try
		 	{
				PopupUtil.closeProgressDialog();
	    		if( nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED ) PopupUtil.showProgressDialog(this, getString(R.string.scan_turn_on_p2p), 10, R.drawable.ic_loading_progress);
	    		else
            	{
  		      	  _relativeLoading.setVisibility(View.VISIBLE);
  		      	  _loadProgressImg.setVisibility(View.VISIBLE);
  		      	  _loadProgressImg.startAnimation(UiUtil.getRotateAnimation(1));
              	  _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading1);
              	  _textConnecting.setText(R.string.scan_turn_on_p2p);
              	  _textConnecting.setVisibility(View.VISIBLE);
            	}
			} catch (Exception e){}
		 }
	 	}
	 }

	 /**
	  * Once a P2P link exists, it rescans the network so updateDeviceListView can find the
	  * connected TV by _selectedP2PMacAdress.
	  */
	 public void p2pDeviceConnected()
	 {
		_flagP2PConnected = true;
    	 PopupUtil.closeTagOnDialog();
         
	     if( BasePie._enableTestLog )
	     {
             Log.d("TagOn_Test", "Manual:P2P Connect - End");
             Log.d("TagOn_Test", "Manual:P2P UDAP Discovery - Start");
	     }
	     
		 Log.d("LG_TAG", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());

    	 startDeviceScan();
	 }

	 
	 /**
	  * Refreshes rows without auto-select. Outside tag mode, when no network scan is running, it
	  * also ends the peer-search UI.
	  */
	 public void p2pDeviceFound()
	 { 
  		Log.d("LG_TAG", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
	 	updateDeviceListView(true);
    	if( nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED && _flagDoingstartDeviceScan == false )  stopP2PScanTimer();
 	 }

    /**
     * Clears the running flag, so the pending 15 s runnable no longer acts. It also re-enables the
     * buttons and hides the spinner outside tag mode.
     */
    public void stopP2PScanTimer()
	 {
   	     Log.w("LG_TAG_Test", "stopP2PScanTimer - flagP2pAutoSelect:" + mWifiP2pDeviceSearch.getflagP2pAutoSelect());
   		_btnTopRightImage.setEnabled(true);
   	     if(nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED )
   	     {
		        _loadProgressImg.setAnimation(null);
		        _loadProgressImg.setVisibility(View.GONE);
   	     }

 		 _flagDoingstartP2PScanTimer = false;
 		 mWifiP2pDeviceSearch.setflagDeviceScan(false);
 		 
 		 _btn_Search_p2p.setEnabled(true);
	 }

	 /**
	  * Runs once until stopped or expired. It resets the peer-selection state and schedules a
	  * 15000 ms timeout for the newest generation only.
	  */
	 public void startP2PScanTimer()
	 {
 		if( _flagDoingstartP2PScanTimer == false )
 		{
 			_flagDoingstartP2PScanTimer = true;
 			Log.d("LG_TAG_Test", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
			_btn_Search_p2p.setEnabled(false);
 			_btnTopRightImage.setEnabled(false);
				
 			 _loadProgressImg.setVisibility(View.VISIBLE);
 			 _loadProgressImg.startAnimation(UiUtil.getRotateAnimation(1));

 			  if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED)
 			  {
 		    	_textViewFrameLayout.setVisibility(View.INVISIBLE);
 		        _relativeLoading.setVisibility(View.VISIBLE);
 	            _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading1);
 	            _textConnecting.setText(R.string.scan_p2p_searching);
 	            _textConnecting.setVisibility(View.VISIBLE);
 				_textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading2);
 				_textConnecting.setVisibility(View.GONE);	
 			  }
			 _flagP2PConnected = false;
			 _selectedP2PMacAdress = null;
			 _flagSearchFailed = false;
			 _scanStartID++;
			 int kDuration = 15000;
			 
			 _loadProgressImg.postDelayed(new Runnable() {
			     public void run() {
					 _scanEndID++;
			    	 // On expiry it stops discovery and counts a failure. Tag mode without a peer
			    	 // auto-select shows a disconnect prompt (if connected) or the four-hint
			    	 // tag-reset prompt. Otherwise, if both lists are empty or null, it shows the
			    	 // not-found page and a rescan dialog.
			    	 if( _scanStartID == _scanEndID && _flagDoingstartP2PScanTimer == true  ) 
			    	 {
						 _btn_Search_p2p.setEnabled(true);
						 _btnTopRightImage.setEnabled(true);
						 _loadProgressImg.setAnimation(null);
						 _loadProgressImg.setVisibility(View.GONE);
						 
						_flagSearchFailed = true;
						      
			    	     if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED)
			    	     {
			    	        _relativeLoading.setVisibility(View.GONE);
	   		    	        _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading1);
	   		    	        _textConnecting.setVisibility(View.GONE);
			    	     }
									
			    		 mWifiP2pDeviceSearch.stopPeerDiscovery();
			    		 _countP2PFail++;
			    	        Log.w("LG_TAG_Test", "startP2PScanTimer - flagP2pAutoSelect:" + mWifiP2pDeviceSearch.getflagP2pAutoSelect());
			    	     if( nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED && mWifiP2pDeviceSearch.getflagP2pAutoSelect() == false )
			    	     {
			    	    	 _textViewFrameLayout.setVisibility(View.VISIBLE);
							 if( mWifiP2pDeviceSearch.getflagConnected() == true ) disconnectPopUp("", getString(R.string.scan_not_find_saved_tv), getString(R.string.btn_disconnect));
						     else tagDataInitPopUp(getString(R.string.scan_not_find), "1) " + getString(R.string.scan_not_find1) + "\n" + "2) " + getString(R.string.scan_not_find2) + "\n" + getString(R.string.scan_not_find2_1) + "\n" + "3) " + getString(R.string.scan_not_find3) + "\n" + "4) " + getString(R.string.scan_not_find4), getString(R.string.btn_tag_initialization));
							 
			    		 }
			    		 else
			    		 if((BasePie.discoveredP2pDeviceLst == null || BasePie.discoveredP2pDeviceLst.size()==0) && (BasePie.discoveredDeviceUnitLst == null || BasePie.discoveredDeviceUnitLst.size()==0))
			    		 {
								_textNotFind.setText(getString(R.string.scan_not_find_nearby) + "\n\n\n\n" + getString(R.string.scan_not_find_nearby2));
								_deviceScanPage.setDisplayedChild(_IDX_NOT_FOUND_VIEW);
							 makeRescanDialog(getString(R.string.scan_not_find_tv), getString(R.string.scan_turn_on_p2p_same_wifi), onRescanClickListener);  
			    		 }
			    			
			    		 _flagDoingstartP2PScanTimer = false;
			    		 mWifiP2pDeviceSearch.setflagDeviceScan(false);
			    	 }
			     }
			 }, kDuration);
 		}
	 }
	 
	 /**
	  * Later button: close the prompt and leave the screen.
	  */
	 View.OnClickListener onLaterClickListener = new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
				PopupUtil.closeTagOnDialog();
		    	finish();
		    }
		};


	 /**
	  * Opens the store details page for the remote app through an ACTION_VIEW intent, then
	  * finishes.
	  */
	 View.OnClickListener onInstallClickListener = new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	PopupUtil.closeTagOnDialog(); 
				String appName="com.lge.tv.remoteapps";
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName));
	    		startActivity(intent);
	    		finish();
		    }
		};
	 
		/**
		 * Cancelling the install or update prompt also leaves the screen, so the scan never starts
		 * without the needed apps.
		 */
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() 
		{
		    public void onCancel(DialogInterface dialog) 
		    {
		    	PopupUtil.closeTagOnDialog();    			    	
		        finish();

		    }
		};
			     
		  /**
		   * setSelectedDeviceUnit decides from the position whether a device unit or a peer is
		   * selected; the code then checks which of the two BasePie selections is non-null.
		   */
		  private AdapterView.OnItemClickListener deviceSelectListener = new AdapterView.OnItemClickListener()
		  {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long rid)
		      {
		    	 
		    	 int	kRetCode = BasePie.setSelectedDeviceUnit(position);
	 	 		  if( kRetCode == BaseNumber.CRITICAL_TASK ) /* critical task */
	 	 		  {
	 	 			  makeTVBlockDialog("", getString(R.string.scan_critical_task));
	 	 			  return;
	 	 		  }
	 	 		  else if( kRetCode == BaseNumber.WIFI_DIRECT_LISTEN_OFF ) /* internet service */
	 	 		  {
	 	 			  makeTVBlockDialog("", getString(R.string.scan_internet_service));
	 	 			  return;
	 	 		  }
	 	 		  else if( kRetCode == BaseNumber.MIRACAST_OFF ) /* miracast health check */
	 	 		  {
	 	 			   if( _flagTVBlockDialog == false )
	 	 			   {
		 	 			  makeTVBlockDialog("Miracast", getString(R.string.scan_miracast_off2));
		 	 			  _flagTVBlockDialog = true;
	 	 			   }
	 	 			  return;
	 	 		  }
		    	 if( BasePie.selectedDeviceUnit != null )
		    	 {
		    	    // A manual pick after a failed tag match offers to reset the tag instead of
		    	    // pairing with a different TV.
		    	    if( BasePie.flagAutoSelectFail )
		    	    {
	        			tagDataInitPopUp(null, getString(R.string.scan_tag_has_another_tv), getString(R.string.btn_tag_initialization));
		    	    }
		    		else
		    	    {
			    		 onSelectDevice();
			    		 if(_flagDoingstartP2PScanTimer)	stopP2PScanTimer();
				     }
		    	 }
		    	 else if( BasePie.selectedP2pDevice != null )
		    	 {  		
				    	 /* P2P devices are listed after the discovered device units */
				    	 position -= BasePie.discoveredDeviceUnitLst.size() ;

		    		     if( mWifiP2pDeviceSearch != null )
		    		     {
		    		    	 mWifiP2pDeviceSearch.setSel_Position(position);
		    		         mWifiP2pDeviceSearch.connect(BasePie.selectedP2pDevice);
		    		         stopDeviceScan();
		    		         
					        // Kept so the rescan after connecting can match this peer by MAC.
					        _selectedP2PMacAdress = BasePie.selectedP2pDevice.deviceAddress;

		    		     }
		    	 }
		    }
		  };
		
		/**
		 * Returns false so the touch still reaches the flipper's children after the keyboard is
		 * hidden.
		 */
		public View.OnTouchListener _PageClickListener = new View.OnTouchListener()
			{
			    public boolean onTouch(View v, MotionEvent event)
			    {
			    	Log.w("lgTESTER", "_PageClickListener ");
			    	/* hide the soft keyboard when the page is touched */
			    	if( imm != null && kSupportModelTextView != null )
			    	{
			    		imm.hideSoftInputFromWindow(kSupportModelTextView.getWindowToken(), 0);
			    	}
			    	return false;
			    }
			};
		
		/**
		 * Drops any existing P2P connection before a fresh peer search.
		 */
		public View.OnClickListener _SearchP2pDeviceListener = new View.OnClickListener()
			{
			    public void onClick(View v)
			    {
			        if(mWifiP2pDeviceSearch.getflagConnected() == true )
			        {
			        	mWifiP2pDeviceSearch.disconnect();
			        }
			        searchP2pDevice();
			    }
			};
		  
		/**
		 * After more than two failures the count restarts; example: 3 becomes 0. Then the peer
		 * search repeats.
		 */
		View.OnClickListener onP2pRescanClickListener = new View.OnClickListener()
			{
			    public void onClick(View v)
			    {
			    	PopupUtil.closeTagOnDialog();
			    	if( _countP2PFail > 2 )
			    	{
			    		_countP2PFail = 0;
			    	}
			        searchP2pDevice();
			    }
			};
			
			
		/**
		 * Drops any P2P connection, resets the failure count the same way, and reruns the network
		 * scan rather than the peer search.
		 */
		View.OnClickListener onRescanClickListener = new View.OnClickListener()
			{
			    public void onClick(View v)
			    {
			    	PopupUtil.closeTagOnDialog();
			        if(mWifiP2pDeviceSearch.getflagConnected() == true )
			        {
			        	mWifiP2pDeviceSearch.disconnect();
			        }
			        
			        if( _countP2PFail > 2 )
			    	{
			    		_countP2PFail = 0;
			    	}
			        
			    	startDeviceScan();
			    }
			};
			
		View.OnClickListener onCloseClickListener = new View.OnClickListener()
			{
			    public void onClick(View v)
			    {
			    	PopupUtil.closeTagOnDialog();
			    }
			};
			
		/**
		 * Disconnects the peer and rescans the network.
		 */
		View.OnClickListener onDisconnectClickListener = new View.OnClickListener()
			{
			    public void onClick(View v)
			    {
			    	PopupUtil.closeTagOnDialog();
			    	mWifiP2pDeviceSearch.disconnect();
			    	startDeviceScan();
			    }
			};

	/**
	 * The rescan button runs the given listener and the close button only dismisses; there is no
	 * cancel listener.
	 */
	public void makeRescanDialog(String title, String msg, View.OnClickListener listener)
	{
      		PopupUtil.showTagOnDialogWithCancelListener( this,
                this,
                title,
                msg,
                listener,
                getString(R.string.btn_rescan),
                onCloseClickListener,
                getString(R.string.btn_close),
                null
            );
	}

	/**
	 * A null msg shows the default disconnect text and label and ignores right_button.
	 */
	public void disconnectPopUp(String title, String msg, String right_button)
	{
		if (msg == null)
		{
			PopupUtil.showTagOnDialogWithCancelListener( this,
	                this,
	                title,
	                getString(R.string.scan_disconnect),
	                onCloseClickListener,
	                getString(R.string.btn_close),
	                onDisconnectClickListener,
	                getString(R.string.btn_disconnect),
	                null
	            );
		}
		else
		{
			PopupUtil.showTagOnDialogWithCancelListener( this,
	                this,
	                title,
	                msg,
	                onCloseClickListener,
	                getString(R.string.btn_close),
	                onDisconnectClickListener,
	                right_button,
	                null
	            );			
		}
	}

	public	void  setflagP2PSearch(boolean  flagP2PScan)
	{		
		_flagP2PSearch = flagP2PScan;
	}
	
	/**
	 * Acts only while the connect timer runs. Clearing the flag disarms its 40 s runnable. With
	 * flagFail true it also stops discovery, counts a failure, and offers a P2P rescan.
	 */
	public void stopP2PConnectTimer(boolean flagFail)
	{
		Log.w("LG_TAG_Test", "stopP2PConnectTimer - "+flagFail);
		if(_flagDoingP2PConnectTimer)
		{
			if( _selectWifiP2pDeviceDialog != null ) _selectWifiP2pDeviceDialog.dismiss();
			_flagDoingP2PConnectTimer = false;
	   		mWifiP2pDeviceSearch.setflagDoingConnectFailThread(false);
	   		if(flagFail)
	   		{	
		    	mWifiP2pDeviceSearch.stopPeerDiscovery();
          		if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED)
          		{
          			_textViewFrameLayout.setVisibility(View.VISIBLE);
          		    _relativeLoading.setVisibility(View.GONE);
          		    _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading2);
          		    _textConnecting.setVisibility(View.GONE);
          		}
          		_countP2PFail++;
          		PopupUtil.closeProgressDialog(); 		
          		makeRescanDialog(getString(R.string.scan_p2p_failed), getString(R.string.scan_check_p2p_tv), onP2pRescanClickListener);          	
	   		}
	   		
		}
	}
	
	/**
	 * Shows connect progress (a dialog outside tag mode, overlay text in tag mode) and a 40000 ms
	 * timeout. Outside tag mode it relies on _mInflater and _adb from onCreate and returns early
	 * if either is missing.
	 */
	public void startP2PConnectTimer()
	{
		if(_flagDoingP2PConnectTimer == false)
		{
			_flagDoingP2PConnectTimer = true;
		    Log.d("LG_TAG_Test", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());

			if(nfcDeviceInfo.isTagged() != NfcDeviceInfo.TAGGED)
		    {
				 LinearLayout body = (LinearLayout)_mInflater.inflate(R.layout.dialog_p2p_connecting, null);
				 if(body==null)
				 {
					Log.w("LG_TAG_Test", "body is null!");
					 return;
				 }
				 
				 if(_adb==null)
				 {
						Log.w("LG_TAG_Test", "_adb is null!");
					 return;
				 }

	 			_adb.setView(body, 0, 0, 0, 0);
		 		if(_adb != null)
		 		     _selectWifiP2pDeviceDialog = _adb.show();

		 		TextView _textNotPopup = (TextView)body.findViewById(R.id.text_dialog_p2p);
		 		_textNotPopup.setOnClickListener(_onP2PNotPopup);
		 		_textNotPopup.setPaintFlags(_textNotPopup.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		 		// Dismissing the dialog any way, including the not-shown link, clears the running
		 		// flag, so the timeout no longer acts.
		 		_selectWifiP2pDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		 		{
		 			public void  onDismiss(DialogInterface dialog)
		 			{
		 				if( _flagDoingP2PConnectTimer == true )
		 				{
			 				_flagDoingP2PConnectTimer = false;
			 		   		mWifiP2pDeviceSearch.setflagDoingConnectFailThread(false);
		 				}
		 			}
		 		});
		    }
			else
			{
			  _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading1);
			  _textConnecting.setText(R.string.scan_p2p_connecting2);
			  _textConnecting.setVisibility(View.VISIBLE);

			  _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading2);
			  _textConnecting.setText(R.string.scan_p2p_connecting3);
			  _textConnecting.setVisibility(View.VISIBLE);
			}
			
			_connectStartID++;
			int kDuration = 40000;
			 _loadProgressImg.postDelayed(new Runnable() {
			     public void run() {
					 _connectEndID++;
			    	 // On expiry it stops discovery, counts a failure, marks the time-over,
			    	 // restores the overlay in tag mode, and offers a P2P rescan.
			    	 if( _connectStartID == _connectEndID && _flagDoingP2PConnectTimer == true  ) 
			    	 {
				    	 mWifiP2pDeviceSearch.stopPeerDiscovery();
				    	 _countP2PFail++;
	        		     Log.w("LG_TAG_Test", "startP2PConnectTimer - Time Over!");
	        		     if( _selectWifiP2pDeviceDialog != null ) _selectWifiP2pDeviceDialog.dismiss();
	        		     _flagDoingP2PConnectTimer = false;
	        		     _flagTimeOver = true;
	        		     mWifiP2pDeviceSearch.setflagDoingConnectFailThread(false);
	        		     if(nfcDeviceInfo.isTagged() == NfcDeviceInfo.TAGGED )
	        		     {
	        		    	_textViewFrameLayout.setVisibility(View.VISIBLE);
	        		        _relativeLoading.setVisibility(View.GONE);
	        		        _textConnecting = (TextView)findViewById(R.id.text_act_devicescan_loading2);
							_textConnecting.setVisibility(View.GONE);
	        		     }
	        		     
	               	     makeRescanDialog(getString(R.string.scan_p2p_time_over), getString(R.string.scan_check_p2p_tv), onP2pRescanClickListener);
			    	 }
			     }
			 }, kDuration);
		}
	}
	
	/**
	 * Tells the user to pick another TV and closes the connect dialog, which through its dismiss
	 * listener also disarms the connect timeout.
	 */
	public View.OnClickListener _onP2PNotPopup = new View.OnClickListener() {
		
		public void onClick(View arg0) {
			msgToast( getString(R.string.pairing_select_another) + "\n" + getString( R.string.scan_check_p2p_tv_invisble));
			if( _selectWifiP2pDeviceDialog != null ) _selectWifiP2pDeviceDialog.dismiss();
		}
		
	};

	public void  msgToast(String msg)
	{
  		PopupUtil.showToast( this,
   		                     msg,
   		                     true
  		                     );
	}
	 
	/**
	 * The first press shows the toast and arms exit for 2000 ms. A second press inside that window
	 * clears all scan state and exits. Setting isAutoConnected and nulling the shared list keep
	 * auto-select and peer search from starting during shutdown.
	 */
	@Override
	public void onBackPressed() 
	{	
		Log.d("LG_TAG", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		if( _flagEnableCloseApp == false )
		{
			_toast_closeApp.show();
			_flagEnableCloseApp = true;
			
            Runnable r = new Runnable() {
        		
        		public void run() {
        			if( _flagEnableCloseApp == true )
        			{
		        	    _toast_closeApp.cancel();
		        	    _flagEnableCloseApp = false;
        			}
        		}
        	};
        	
        	Handler hHandler = new Handler();
        	int  kDuration = 2000;
        	hHandler.postDelayed(r, kDuration);
			
		}
		else
		{
			_toast_closeApp.cancel();

			BasePie.isAutoConnected = true;

            BasePie.discoveredDeviceUnitLst = null;
            
       		_flagDoingstartP2PScanTimer = false;
       		_flagDoingP2PConnectTimer = false;
       		_flagDoingstartDeviceScan = false;
       		
       		if( mWifiP2pDeviceSearch != null ) 
       		{	
       			mWifiP2pDeviceSearch.setflagDeviceScan(false); 
       			mWifiP2pDeviceSearch.setflagDoingConnectFailThread(false);
       		}
       		killDeviceScanner();
       		doExit();
		}
	}

	/**
	 * title must be non-null, as every call here passes a literal. The special title gets a titled
	 * dialog with retry and close; any other title gets a single OK button that retries the scan.
	 */
	public  void  makeTVBlockDialog(String title, String msg)
	{
		 if( title.equalsIgnoreCase("Miracast") )
		 {
			 PopupUtil.showTagOnDialogWithCancelListener( this,
					 this,
					 getString(R.string.scan_miracast_off1),
					 msg,
					 onTVBlockRetryClickListener,
					 getString(R.string.btn_try_again),
					 onTVBlockCloseClickListener,
					 getString(R.string.btn_close),
					 onTVBlockCancelClickListener
		    );
		 }
		 else
		 {
		 		PopupUtil.showTagOnDialogWithCancelListener(  this,
		 			this,
		 			null,
		 			msg,
		 			onTVBlockRetryClickListener,
		 			getString(R.string.btn_ok),
		 			null,
		 			null,
		 			onTVBlockCancelClickListener
		 		);		 
		 }

	}
	
	/**
	 * Retrying restarts the scan, which also clears _flagTVBlockDialog.
	 */
	View.OnClickListener onTVBlockRetryClickListener = new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
	    	PopupUtil.closeTagOnDialog();
	    	startDeviceScan();
	    }
	};
	
	/**
	 * Clearing the flag lets a later block dialog appear within the same scan.
	 */
	View.OnClickListener onTVBlockCloseClickListener = new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
	    	PopupUtil.closeTagOnDialog();    			    	
	       	_flagTVBlockDialog = false;
	    }
	};
	
	DialogInterface.OnCancelListener onTVBlockCancelClickListener = new DialogInterface.OnCancelListener() 
	{
	    public void onCancel(DialogInterface dialog) 
	    {
	    	PopupUtil.closeTagOnDialog();    			    	
	       	_flagTVBlockDialog = false;
	    }
	};
	
	/**
	 * Left button rescans the network; right button opens the tag-writing screen through
	 * onTagInitClickListener.
	 */
	public  void  tagDataInitPopUp(String title, String body, String right_button)
	{
		PopupUtil.showTagOnDialogWithCancelListener(  this,
		 			this,
		 			title,
		 			body,
		 			onRescanClickListener,
		 			getString(R.string.btn_rescan),
		 			onTagInitClickListener,
                    right_button,
		 			null
		 		);		 
		
	}
	
	/**
	 * Leaves this screen after opening the tag-writing screen, so a rewritten tag starts a new
	 * flow.
	 */
	View.OnClickListener onTagInitClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
	    	PopupUtil.closeTagOnDialog();
	    	showTagWriteActivity();
	    	
	    	finish();
	    	
		}
	};
	
    /**
     * Points the peer search at the Wi-Fi address currently in the tag data.
     */
    public void setTartgetDevice()
    {
   	  mWifiP2pDeviceSearch.setTartgetDevice(nfcDeviceInfo.getWifiAddress());
    }

    /**
     * Returns to the list page and hides the scan-start text; startDeviceScan calls it first.
     */
    public void cleanNotFindMsg()
    {
   	_deviceScanPage.setDisplayedChild(_IDX_LISTVIEW);
   	_textScanStartPrepare.setVisibility(View.INVISIBLE);
    }

	/**
	 * _textViewFrameLayout is assigned only in tag mode, so this relies on the tag state being
	 * TAGGED.
	 */
	public void p2pOnCancel()
	{
		Log.d("LG_TAG", this.getClass().getName() + "  " + new Throwable().getStackTrace()[0].getMethodName());
		
		_relativeLoading.setVisibility(View.GONE);
		_textViewFrameLayout.setVisibility(View.VISIBLE);
	}
}
