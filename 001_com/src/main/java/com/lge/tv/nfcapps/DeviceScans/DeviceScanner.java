/*
 * Finds devices on the local network by broadcasting UDP query packets and collecting the replies
 * into BasePie's discovered list. start() creates the Handler on the calling thread. setUp records
 * the Wi-Fi band and MAC address in BasePie, works out the Wi-Fi and P2P broadcast addresses and,
 * if either exists, starts InnerRunnable on a worker thread. That thread sends the first query,
 * starts a second thread that repeats it every 500 ms, then reads replies on the same socket until
 * 3 s pass with none. InnerHandler filters each reply, hands it to BasePie and fires
 * STATE_DISCOVERED, while stop() only sets a flag the threads read.
 */
package com.lge.tv.nfcapps.DeviceScans;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import bases.MTObject;

import com.lge.tv.nfcapps.Base.BaseNumber;
import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Utils.LogSavedOnFile;
import com.lge.tv.nfcapps.networks.UDAP20QueryParam;
import com.lge.tv.nfcapps.networks.UDAP20ResponseParam;
import com.lge.tv.nfcapps.networks.UDPHelper;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;

public class DeviceScanner extends MTObject
{
    /**
     * One socket is shared by the sending threads and the receive loop and is created on the first
     * send. Replies come back to its port, so receivePacket must read from this same socket.
     */
    private DatagramSocket _socket;
    private InnerHandler _handler;

    private String _broadcastAddr = null;
    private String _broadcastP2pAddr = null;
    /**
     * This limited-broadcast address is written into the query packet itself; the packet's
     * destination comes from getBroadcastIp instead.
     */
    private String _b_searchAddr = "255.255.255.255";

    private int M_SEARCH = 0;
    private int B_SEARCH = 1;

    /**
     * Volatile because stop() writes it on one thread while the resend thread and the receive loop
     * read it on others.
     */
    private volatile boolean _stopReceiveFlag;

    private NfcDeviceInfo nfcDeviceInfo = NfcDeviceInfo.getInstance();

    public void start()
    {
        // The no-argument Handler binds to the calling thread's Looper, so start() must run on a
        // thread that has one. All replies are then handled there, not on the socket threads.
        _handler = new InnerHandler();
        setUp();
    }

    private void setUp()
    {
        try
        {
            /**
             * Check local ip address and broadcast ip address
             */
            WifiManager kWifiMngr = (WifiManager) BasePie.curActivity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo kWifiInfo = kWifiMngr.getConnectionInfo();
            if (kWifiInfo != null)
            {
                if (kWifiInfo.getSSID() != null)
                {
                    List<ScanResult> scanresults = kWifiMngr.getScanResults();

                    if ((scanresults != null) && (scanresults.size() > 0))
                    {

                        for (int i = 0; i < scanresults.size(); i++)
                        {
                            ScanResult scanResult = scanresults.get(i);

                            if (kWifiInfo.getSSID().equals(scanResult.SSID))
                            {
                                // Frequencies are in MHz: 2437 gives true (2.4 GHz band) and 5180
                                // gives false. Each scan result with the same SSID overwrites the
                                // flag, so the last match decides; with no match the flag keeps
                                // its earlier value.
                                if (scanResult.frequency < 5000)
                                {
                                    BasePie.isApChannel24G = true;
                                }
                                else
                                {
                                    BasePie.isApChannel24G = false;
                                }

                                Log.d("LG_TAG", "SSID:" + scanResult.SSID + "/ Channel:" + scanResult.frequency + "("
                                        + BasePie.isApChannel24G + ")/ Level:" + scanResult.level + "/ Capa:"
                                        + scanResult.capabilities + "/ Speed:" + kWifiInfo.getLinkSpeed());
                            }
                        }
                    }
                }
                else
                {
                    Log.d("LG_TAG", "SSID:Null");
                    BasePie.isApChannel24G = false;
                }

                BasePie.wifiMacAddr = kWifiInfo.getMacAddress();
                Log.w("lg", "wifi mac addr : " + BasePie.wifiMacAddr + " / " + kWifiInfo.getIpAddress() + " / "
                        + kWifiInfo.getSSID() + " / " + kWifiInfo.getNetworkId());

                /** reset receive stop flag */
                _stopReceiveFlag = false;
                /** finds out ip addresses */
                UDPHelper.resetIpAddresses();
                _broadcastAddr = UDPHelper.getWifiBroadcastIpAddress();
                _broadcastP2pAddr = UDPHelper.getWifiP2pBroadcastIpAddress();

                Log
                        .d("LG_TAG", "local ip : " + UDPHelper.getWifiIpAddress() + "  broadcast ip : " + _broadcastAddr + "");
                Log.d("LG_TAG", "p2p local ip : " + UDPHelper.getWifiP2pIpAddress() + "  p2p broadcast ip : "
                        + _broadcastP2pAddr + "");

                // With neither address no thread starts and no message or callback is sent, so the
                // scan ends with empty lists.
                if (_broadcastAddr == null && _broadcastP2pAddr == null)
                {
                    Log.d("LG_TAG", "IP addresses don't exist");
                }
                else
                {
                    new Thread(new InnerRunnable()).start();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception here is written to the log and to file, and the worker thread is not
            // started.
            Log.e("lg", "exception occurred at setUP :" + e.toString());
            LogSavedOnFile.doLogSavedOnFile("exception occurred at setUP :" + e.toString());
        }
    }

    /**
     * Picks the broadcast address for the given send attempt. With concurrent
     * WIFI+P2P the first attempts go to the P2P network.
     * 
     * @param sendCount
     * @return
     */

    private String getBroadcastIp(final int sendCount)
    {
        String kBroadcastIp = null;

        if (UDPHelper.isConcurrent())
        {
            Log.d("LG_TAG", sendCount + ". Concurrent()==true");

            // Send indexes 0 to 2 go to the P2P broadcast address and later ones to Wi-Fi. The
            // first send uses index 0 and the four concurrent resends use 0, 1, 2 and 3, so four
            // go to P2P and one to Wi-Fi.
            if (sendCount < 3)
            {
                kBroadcastIp = _broadcastP2pAddr;
            }
            else
            {
                kBroadcastIp = _broadcastAddr;
            }
        }
        else
        {
            Log.d("LG_TAG", sendCount + ". Concurrent()!=true");

            // Without concurrency each send goes to the Wi-Fi broadcast address when known,
            // otherwise to the P2P one.
            kBroadcastIp = (_broadcastAddr != null ? _broadcastAddr : _broadcastP2pAddr);

        }


        return kBroadcastIp;
    }

    /** send the packet to UDP */
    private int sendPacket(final int sendCount)
    {
        int kReturn = 0;
        // A new query packet is built for each send, in B_SEARCH mode, carrying the
        // limited-broadcast address and B_SEARCH_PORT.
        byte[] kQueryBuf = new UDAP20QueryParam(B_SEARCH, _b_searchAddr, BaseNumber.B_SEARCH_PORT).getPacket();

        String broadcastIp = getBroadcastIp(sendCount);
        Log.d("LG_TAG", sendCount + ". broadcast to " + broadcastIp);
        try
        {
            DatagramPacket kPacket = new DatagramPacket(kQueryBuf, kQueryBuf.length, InetAddress
                    .getByName(broadcastIp), BaseNumber.B_SEARCH_PORT);
            if (_socket == null)
                _socket = new DatagramSocket();
            _socket.send(kPacket);
            kReturn = DeviceScanIndex.RESULT_SEND_DONE;
        }
        catch (Exception e)
        {
            Log.e("lg", "send packet exception : " + e.toString());
            LogSavedOnFile.doLogSavedOnFile("send packet exception : " + e.toString());
            // Any failure gives -1, which is below RESULT_SEND_DONE (0). InnerRunnable checks only
            // the result of the first send and ignores the resends'.
            kReturn = -1;
        }

        return kReturn;
    }

    /**
     * receive the packet from UDP & invoke callback
     */
    private int receivePacket(final byte[] receivedBuf)
    {
        int kReturn = -1;

        if (_socket == null)
        {
            // No socket has been created yet, so there is nothing to read and -1 is returned.
            return kReturn;

        }

        boolean kDone = false;
        while (!kDone)
        {
            DatagramPacket kPacket = new DatagramPacket(receivedBuf, receivedBuf.length);
            try
            {
                // The 3000 ms timeout is set on every pass, so each packet restarts the wait. The
                // loop ends only on a timeout, so a scan lasts until 3 s pass with no reply.
                _socket.setSoTimeout(3000);
                _socket.receive(kPacket);
                Log.i("lg", "UDP socket data received!! " + kPacket.getLength());
                // After stop(), replies are still read until the timeout but are dropped instead
                // of posted.
                if (!_stopReceiveFlag)
                {
                    Message kMsg = Message.obtain(_handler);
                    UDAP20ResponseParam kResponseParam = new UDAP20ResponseParam(kPacket);
                    kMsg.what = DeviceScanIndex.RESULT_OK;
                    kMsg.obj = kResponseParam;
                    _handler.sendMessage(kMsg);
                }
            }
            catch (SocketTimeoutException ste)
            {
                Log.d("lg", "UDP receive socket timeout!");
                kDone = true;
                kReturn = DeviceScanIndex.RESULT_RECEIVE_DONE;
            }
            catch (Exception e)
            {
                // Other exceptions are logged and the loop keeps reading.
                Log.e("lg", "receivePacket exception : " + e.toString());

            }
        }
        // the scan is over: its port is given back
        _socket.close();


        // The loop exits only through the timeout branch, so with a socket the result is always
        // RESULT_RECEIVE_DONE (0).
        return kReturn;
    }

    public void stop()
    {
        // Only sets the flag. The receive loop runs until its next 3 s timeout, then closes the
        // socket.
        _stopReceiveFlag = true;
    }

    private class InnerRunnable implements Runnable
    {
        public void run()
        {
            // One message is obtained up front and sent once at the end. It carries RESULT_ERROR
            // when the first send failed or no socket existed, otherwise RESULT_TIMEOUT after the
            // receive loop ends.
            Message kMsg = Message.obtain(_handler);

            int kResult = sendPacket(0);
            Log.i("lg", "###discovering packet is sent. #0");
            // The resend thread is started before the first send's result is checked.
            new Thread(
                    new Runnable()
                    {
                        public void run()
                        {

                            // There are two resends, or four in concurrent mode, 500 ms apart,
                            // running alongside the receive loop. Their indexes start at 0, and
                            // getBroadcastIp uses them to pick the network. An interrupted sleep
                            // is only logged, and the send still follows.
                            int count = 2;

                            if (UDPHelper.isConcurrent())
                            {
                                count += 2;
                            }

                            for (int i = 0; i < count; i++)
                            {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                                // Once stop() has set the flag, the remaining passes still sleep
                                // but skip the send.
                                if (_stopReceiveFlag == false)
                                {
                                    sendPacket(i);
                                    Log.i("lg", "###discovering packet is sent. #" + (i + 1));

                                }
                                else
                                {
                                    Log.w("lg", "scan thread is stopped. so do not send discovery packet!!");
                                }
                            }
                        }
                    }).start();


            Log.w("lg", "InnerRunnable kResult1 : " + kResult + " | RESULT_SEND_DONE : " + DeviceScanIndex.RESULT_SEND_DONE);
            if (kResult < DeviceScanIndex.RESULT_SEND_DONE)
            {
                kMsg.what = DeviceScanIndex.RESULT_ERROR;
                _handler.sendMessage(kMsg);
            }
            else
            {
                byte[] kReceivedBuf = new byte[1024];

                kResult = receivePacket(kReceivedBuf);
                Log.w("lg", "InnerRunnable receivePacket : " + kResult + " | RESULT_RECEIVE_DONE : "
                        + DeviceScanIndex.RESULT_RECEIVE_DONE);
                // A negative result here can only come from receivePacket finding no socket.
                if (kResult < DeviceScanIndex.RESULT_RECEIVE_DONE)
                {
                    kMsg.what = DeviceScanIndex.RESULT_ERROR;
                }
                else if (kResult == DeviceScanIndex.RESULT_RECEIVE_DONE)
                {
                    kMsg.what = DeviceScanIndex.RESULT_TIMEOUT;
                }
                _handler.sendMessage(kMsg);
            }
        }
    }

    private class InnerHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // RESULT_ERROR and RESULT_TIMEOUT are only logged, so the registered callback is told
            // neither of errors nor of the end of a scan.
            switch (msg.what)
            {
            case DeviceScanIndex.RESULT_ERROR:
                Log.w("lg", "InnerHandler RESULT_ERROR : " + msg.what);
                break;
            case DeviceScanIndex.RESULT_OK:
                Log.w("lg", "InnerHandler RESULT_OK : " + msg.what);
                // STATE_DISCOVERED fires only for replies that pass the filter in addDeviceToLst.
                if (addDeviceToLst((UDAP20ResponseParam) msg.obj))
                {
                    invokeCallback(DeviceScanIndex.STATE_DISCOVERED);
                }
                break;
            case DeviceScanIndex.RESULT_TIMEOUT:
                Log.w("lg", "InnerHandler RESULT_TIMEOUT : " + msg.what);
                break;
            default:
                Log.w("lg", "InnerHandler : default:");
                break;
            }
        }
    }

    private boolean addDeviceToLst(UDAP20ResponseParam _responseParam)
    {
        // With no Wi-Fi address in NfcDeviceInfo every reply is accepted. Otherwise only a reply
        // whose Wi-Fi address matches it, ignoring case, is accepted: a stored AA:BB:CC:00:11:22
        // accepts aa:bb:cc:00:11:22. True only means the reply was handed to
        // BasePie.addDeviceToLst.
        if (nfcDeviceInfo.getWifiAddress() == null)
        {
            BasePie.addDeviceToLst(_responseParam);

        }
        else if (nfcDeviceInfo.getWifiAddress().equalsIgnoreCase(_responseParam.getWifiAddress()))
        {
            BasePie.addDeviceToLst(_responseParam);
        }
        else
        {
            return false;
        }

        return true;
    }
}
