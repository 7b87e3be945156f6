/*
 * Runs the shared logic of device-scan screens: it starts a DeviceScanner, takes its state
 * callbacks and finds devices by position in the shared BasePie lists. startDeviceScan empties
 * BasePie's discovered lists and creates a fresh scanner. Each reply the scanner accepts calls
 * on_DeviceScanner_State_Changed, which asks the subclass to redraw its list. Subclasses supply
 * onNotFindDevice and updateDeviceListView. The scanner is stopped in onStop, on back press and
 * when the scan progress dialog closes. The address lookups also record the matched device's ids
 * in the NfcDeviceInfo singleton.
 */
package com.lge.tv.nfcapps.DeviceScans;

import Util.PopupUtil;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.p2p.WifiP2pDeviceSearch;

public abstract class DeviceScanBaseActivity extends TopActivity
{
    /**
     * Holds the running scanner, or null: killDeviceScanner clears it and startDeviceScanner
     * replaces it.
     */
    protected DeviceScanner _scanner;
    protected boolean isNowScanning = false;

    protected NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();

    @Override
    protected void onResume()
    {
        Log.i("lg", "onResume : " + DeviceScanBaseActivity.this.getClass().getName());
        allowAutoRePairing = false;
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops discovery while the screen is hidden; killDeviceScanner accepts a null scanner, so
        // a second stop does nothing.
        killDeviceScanner();
    }

    protected abstract void onNotFindDevice();

    protected View.OnClickListener refreshListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            startDeviceScan();
        }
    };

    protected void startDeviceScan()
    {
        Log.i("lg", "startDeviceScan : ");

        isNowScanning = true;
        // Both shared lists are emptied before the new scanner starts, so the list view and the
        // not-found check in on_progressDialog_for_scan_closed see only this scan's replies.
        BasePie.initialzeDiscoveredDeviceLst();
        BasePie.initialzeDiscoveredP2pDeviceLst();
        startDeviceScanner();
    }

    protected DialogInterface.OnClickListener onFinishListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            finish();
        }
    };

    protected void on_progressDialog_for_scan_closed()
    {
        // When the callback function is called, it stops the discovery
        killDeviceScanner();

        // if no device was found, let the subclass handle it
        if ((BasePie.discoveredDeviceUnitLst == null || BasePie.discoveredDeviceUnitLst.size() == 0)
                && (BasePie.discoveredP2pDeviceLst == null || BasePie.discoveredP2pDeviceLst.size() == 0))
        {
            // A null list counts as empty, so the subclass is told only when neither the UDP list
            // nor the P2P list has an entry.
            onNotFindDevice();
        }
    }

    protected abstract void updateDeviceListView(boolean isRefresh);

    /**
     * This method is registered by its name string in startDeviceScanner, so renaming it or
     * changing its public int signature breaks the link. The scanner sends STATE_DISCOVERED only
     * for replies that passed its filter; other states are only logged.
     */
    public void on_DeviceScanner_State_Changed(int state)
    {
        switch (state)
        {
        case DeviceScanIndex.STATE_DISCOVERED:
            Log.d("LG_TAG_Test", "on_DeviceScanner_State_Changed - updateDeviceListView");
            updateDeviceListView(false);
            break;
        default:
            Log.d("LG_TAG_Test", "on_DeviceScanner_State_Changed - default");
            break;
        }
    }

    /**
     * Clears only the connected and selected device; the discovered lists are kept until the next
     * startDeviceScan.
     */
    public static void initDeviceList()
    {
        BasePie.connectedDeviceUnit = null;
        BasePie.selectedDeviceUnit = null;
    }

    protected void killDeviceScanner()
    {
        if (_scanner != null)
        {
            // stop() only sets the scanner's flag, so its threads end by themselves after the next
            // 3 s receive timeout; dropping the reference here does not wait for them.
            _scanner.stop();
            _scanner = null;
        }
    }

    protected void startDeviceScanner()
    {
        _scanner = new DeviceScanner();
        _scanner.registerCallback(this, "on_DeviceScanner_State_Changed");
        // start() creates the scanner's Handler on the calling thread's Looper, so it is called
        // here on this activity's thread and the callbacks arrive on it too.
        _scanner.start();
    }

    public int findDefaultDeviceFromDiscoverdList(String uuid)
    {
        int result = -1;
        // i starts at -1 and is raised before each compare, so it holds the current position: a
        // match at the third element returns 2. The first equal uuid wins, and -1 means a null
        // list or no match.
        int i = -1;

        if (BasePie.discoveredDeviceUnitLst != null)
        {
            for (DiscoveredDeviceUnit discoverdDevice : BasePie.discoveredDeviceUnitLst)
            {
                i++;
                if (discoverdDevice.uuid.equals(uuid))
                {
                    result = i;
                    break;
                }
            }
        }

        Log.d("lg", "findDefaultDeviceFromDiscoverdList's result. index:  " + result);

        return result;
    }

    /**
     * find the index of the device matching the ethernet or wlan address in the
     * discoveredDeviceUnitLst
     * 
     * @param addressEth
     *            String
     * @param addressWlan
     *            String
     * @return int
     */
    public int findDefaultDeviceFromDiscoverdListByAddress(String addressEth, String addressWlan)
    {
        int result = -1;
        int i = -1;

        if (BasePie.discoveredDeviceUnitLst != null)
        {
            for (DiscoveredDeviceUnit discoverdDevice : BasePie.discoveredDeviceUnitLst)
            {
                i++;
                // For each element the Ethernet address is tried before the wlan one, both
                // ignoring case, and the first element matching either ends the loop. A null
                // argument turns off that kind of match, so two nulls always give -1.
                if (discoverdDevice.address_eth != null && addressEth != null
                        && discoverdDevice.address_eth.equalsIgnoreCase(addressEth))
                {
                    result = i;
                    // As a side effect of a match, NfcDeviceInfo gets the device's rodpid, plus
                    // its uuid and wfdid, each prefixed with uuid:.
                    nfcDeviceInfo.setUUID(discoverdDevice.rodpid, "uuid:" + discoverdDevice.uuid, "uuid:"
                            + discoverdDevice.wfdid);
                    break;
                }
                else if (discoverdDevice.address_wlan != null && addressWlan != null
                        && discoverdDevice.address_wlan.equalsIgnoreCase(addressWlan))
                {
                    result = i;
                    nfcDeviceInfo.setUUID(discoverdDevice.rodpid, "uuid:" + discoverdDevice.uuid, "uuid:"
                            + discoverdDevice.wfdid);
                    break;
                }
            }
        }

        Log.d("lg", "findDefaultDeviceFromDiscoverdList's result. index:  " + result);

        return result;
    }

    /*
     * This method finds the DiscoveredDevice having wifip2pAddress in Discovered Device
     * List
     */
    public int findP2PConnectedDeviceFromDiscoverdListByAddress(String addressWlan)
    {

        int result = -1;
        int i = -1;

        if (BasePie.discoveredDeviceUnitLst != null)
        {
            for (DiscoveredDeviceUnit discoverdDevice : BasePie.discoveredDeviceUnitLst)
            {
                i++;

                // The stored wlan address is compared with what
                // WifiP2pDeviceSearch.getTargetWifiP2pMacAddress returns for the argument, not
                // with the argument itself. Indexing and the NfcDeviceInfo update work as in the
                // lookup above.
                if (discoverdDevice.address_wlan != null && addressWlan != null
                        && discoverdDevice.address_wlan.equalsIgnoreCase(WifiP2pDeviceSearch
                                .getTargetWifiP2pMacAddress(addressWlan)))
                {
                    result = i;
                    nfcDeviceInfo.setUUID(discoverdDevice.rodpid, "uuid:" + discoverdDevice.uuid, "uuid:"
                            + discoverdDevice.wfdid);
                    break;
                }
            }
        }

        Log.d("lg", "findP2PConnectedDeviceFromDiscoverdList's result. index:  " + result);

        return result;
    }

    public void onSelectDevice()
    {
        Log.w("LG_TAG_Test", "onSelectDevice - showPairingAcitivy");

        if (BasePie._enableTestLog)
            Log.d("TagOn_Test", "Manual:Device Select - Start");

        showPairingAcitivy();
    }

    public boolean isSupportModel(String model)
    {
        // every model is treated as supported
        return true;
    }

    protected DialogInterface.OnClickListener onSupportedModelViewListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            _btnClose.setOnClickListener(onBtnCloseClickListener);

            showLGMagicList();
            showLGTVRemoteList();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("lg", "onActivityResult. resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // The branch depends on resultCode alone, whatever the request code. PAIRLING_SUCCESS (10)
        // closes the screen and PAIRLING_FAIL (11) rescans. Any other code, including
        // Activity.RESULT_OK (-1) and RESULT_CANCELED (0), changes nothing.
        switch (resultCode)
        {
        case DeviceScanIndex.PAIRLING_SUCCESS:
            finish();
            break;
        case DeviceScanIndex.PAIRLING_FAIL:
            startDeviceScan();
            break;

        default:
            break;
        }

    }

    @Override
    public void onBackPressed()
    {
        // The scanner is stopped before doExit. super.onBackPressed is not called, so doExit alone
        // closes the screen.
        killDeviceScanner();
        doExit();
    }

    private TextView _textMagic;
    private TextView _textRemote;
    private TextView _textMaket;
    private Button _btnClose;

    private View.OnClickListener onBtnCloseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            PopupUtil.closeDialog();
        }
    };

    protected DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // do nothing here
        }
    };

    private View.OnClickListener onGoToMarketClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            doGoToMarket();
        }
    };

    private void showLGTVRemoteList()
    {
        StringBuilder kModels = new StringBuilder();

        String supportedTVModels[] = getResources().getStringArray(R.array.support_lg_tv_remote);
        for (String tvModle : supportedTVModels)
        {
            kModels.append(tvModle).append("  ");
        }

        // Each model is followed by two spaces, and deleting the character at length-2 removes one
        // of the last pair. For models A and B the text is "A  B  " (6 chars); index 4 is removed,
        // leaving "A  B ".
        kModels.deleteCharAt(kModels.length() - 2);

        _textRemote.setText(kModels.toString());
    }

    private void showLGMagicList()
    {
        StringBuilder kModels = new StringBuilder();

        // The 3D smart TV entries come first, then the smart TV entries, all joined with the same
        // separator and trimmed as in showLGTVRemoteList.
        String supportedTVModels[] = getResources().getStringArray(R.array.support_3d_smart_tv);
        for (String tvModle : supportedTVModels)
        {
            kModels.append(tvModle).append("  ");
        }

        supportedTVModels = getResources().getStringArray(R.array.support_smart_tv);
        for (String tvModle : supportedTVModels)
        {
            kModels.append(tvModle).append("  ");
        }

        kModels.deleteCharAt(kModels.length() - 2);

        _textMagic.setText(kModels.toString());
    }

    private void doGoToMarket()
    {
        Intent kIntent = new Intent(Intent.ACTION_VIEW);
        Uri kUri = Uri.parse("market://details?id=com.clipcomm.WiFiRemocon");
        kIntent.setData(kUri);

        startActivity(kIntent);
    }
}
