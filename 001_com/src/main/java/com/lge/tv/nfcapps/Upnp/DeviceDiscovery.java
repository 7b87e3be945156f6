/*
 * Runs an SSDP search for one device uuid over Wi-Fi or Wi-Fi P2P broadcast addresses and reports
 * the replies through a Handler. start() creates the handler, and setUp() resolves the broadcast
 * addresses and starts a worker thread. That thread sends the first request, then reads replies
 * until the socket stays quiet for 5 seconds, while a second thread repeats the request every 500
 * ms. Each reply is wrapped in an SsdpResponse and posted to the handler, which calls
 * invokeCallback(1) for a matching device. The volatile stop flag, read by both worker threads,
 * halts further sends and stops replies being posted.
 */
package com.lge.tv.nfcapps.Upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import bases.MTObject;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.DeviceScans.DeviceScanIndex;
import com.lge.tv.nfcapps.Utils.LogSavedOnFile;
import com.lge.tv.nfcapps.networks.UDPHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class DeviceDiscovery extends MTObject	{
	private UpnpDevice				upnpDevice = UpnpDevice.getInstance();
	private DatagramSocket			_socket;
	/**
	 * Set by stop() on the caller's thread and read by the sender and receiver threads; volatile
	 * so they see the change without locking.
	 */
	private volatile boolean 	_stopReceiveFlag;
	private InnerHandler	_handler;
	private String uuid;
	private String serviceType;
	/**
	 * Either address may be null when that interface has none; getBroadcastIp chooses between the
	 * two for each send.
	 */
	private String _broadcastAddr = null;
	private String _broadcastP2pAddr = null;
	/**
	 * Standard SSDP multicast group; it only goes into the HOST header, while the datagrams
	 * themselves are sent to a broadcast address.
	 */
	private String _m_searchAddr = "239.255.255.250";
	private int    M_SEARCH = 0;
	private int    B_SEARCH = 1;
	
	public DeviceDiscovery(String uuid, String serviceType )
	{		
		this.uuid = uuid;
		this.serviceType = serviceType;
	}
	
	public void start()
	{
		// Handler() binds to the Looper of the thread calling start(), so results are handled
		// there; start() must run on a thread that has a Looper.
		_handler = new InnerHandler();
		setUp();
	}
	
	
	private void setUp()
	{
		try {
			WifiManager wifiManager = (WifiManager) BasePie.curActivity.getSystemService(Context.WIFI_SERVICE);

			// Cleared here so a discovery restarted after stop() sends and posts again.
			_stopReceiveFlag = false;		

			UDPHelper.resetIpAddresses();
			
			_broadcastAddr = UDPHelper.getWifiBroadcastIpAddress();
			_broadcastP2pAddr = UDPHelper.getWifiP2pBroadcastIpAddress();
			
			Log.d("LG_TAG", "local ip : " + UDPHelper.getWifiIpAddress() + "  broadcast ip : " + _broadcastAddr);
			Log.d("LG_TAG", "p2p local ip : " + UDPHelper.getWifiP2pIpAddress() + "  p2p broadcast ip : " + _broadcastP2pAddr);

			// The search runs only when at least one broadcast address exists and
			// BasePie.wifiMacAddr is set; otherwise it only logs, and the handler gets no message.
			if (_broadcastAddr == null && _broadcastP2pAddr == null) {
				Log.d("LG_TAG", "IP addresses don't exist");
			} else {
				if(BasePie.wifiMacAddr == null)
				{
					LogSavedOnFile.doLogSavedOnFile("LocalAddr: " + UDPHelper.getWifiIpAddress() +" , wifiMacAddr : "+ BasePie.wifiMacAddr +" , _broadcastAddr : "+ _broadcastAddr);
				}
				else
				{
					new Thread(new InnerRunnable()).start();
				}
			}
		} catch (Exception e) {
			Log.e("lg","exception occurred at setUP :"+e.toString());
			LogSavedOnFile.doLogSavedOnFile("exception occurred at setUP :"+e.toString());
		}
	}	
	
	
	private String getBroadcastIp(int times) {
		if(UDPHelper.isConcurrent()) {
			// With concurrent interfaces the target alternates: odd times go to the Wi-Fi address
			// and even times, including 0, to the P2P one. Otherwise Wi-Fi is preferred and P2P is
			// the fallback.
			return (times % 2 > 0) ? _broadcastAddr : _broadcastP2pAddr;
		} else {
			return (_broadcastAddr != null) ? _broadcastAddr : _broadcastP2pAddr;
		}
	}
	
	private int sendPacket(int times)
	{
		int kReturn = -1;
		
		SsdpRequest kQueryBuf = new SsdpRequest(this.M_SEARCH, _m_searchAddr, 1900, uuid);	
		
		String broadcast = getBroadcastIp(times);
		Log.d("LG_TAG", Integer.toString(times) + ". broadcast to " + broadcast);
		
		try {
			// Any failure to resolve, open or send is logged in the catch and leaves the -1
			// result.
			DatagramPacket kPacket = new DatagramPacket(kQueryBuf.getPacket(), kQueryBuf.getPacket().length, InetAddress.getByName(broadcast), 1900);

			// Created on the first send and then shared by the repeat-sender thread and the
			// receiver.
			if( _socket == null )
			{
				_socket = new DatagramSocket();
			}

			_socket.send(kPacket);
			kReturn = DeviceScanIndex.RESULT_SEND_DONE;
			
		} catch (Exception e) {
			Log.e("lg","send packet exception : "+e.toString());
			LogSavedOnFile.doLogSavedOnFile("send packet exception : "+e.toString());
		}

		return kReturn;
	}
	
	/**
	 * Blocks on the shared socket and posts one handler message per datagram until 5 seconds pass
	 * with nothing received; other exceptions are logged and the loop goes on. Returns
	 * RESULT_RECEIVE_DONE after that timeout, or -1 when there is no socket. The caller's buffer
	 * is reused for every datagram, and each SsdpResponse is built before the next receive
	 * overwrites it.
	 */
	private int receivePacket(byte[] aReceivedBuf)
	{
		int kReturn = -1;
		
		if( _socket != null )
		{			
			boolean kDone = false;
			
			
			while(!kDone)
			{
				
				DatagramPacket kPacket = new DatagramPacket(aReceivedBuf , aReceivedBuf.length);
				
				try {	
					// The timeout restarts with every receive, so a steady stream of replies keeps
					// the loop running.
					_socket.setSoTimeout(5000);
					_socket.receive(kPacket);
					
					Log.i("lg", "UDP socket data received!! " + kPacket.getLength());
					
					// After stop(), datagrams are still drained until the timeout but are no
					// longer posted.
					if(!_stopReceiveFlag)
					{
						Message kMsg = Message.obtain(_handler);
						SsdpResponse kResponse = new SsdpResponse(kPacket, uuid, serviceType) ;

						
						if(kResponse._bFoundDevice)
						{
							kMsg.what = DeviceScanIndex.RESULT_OK;
							kMsg.obj = kResponse;
						}
						else
						{
							kMsg.what = DeviceScanIndex.RESULT_ERROR;
							kMsg.obj = kResponse;
						}
						_handler.sendMessage(kMsg);	
						
					}					
								
				} catch(SocketTimeoutException e) { // time out
					
					Log.d("lg", "UDP receive socket timeout!");					
					kDone = true;
					kReturn = DeviceScanIndex.RESULT_RECEIVE_DONE;
					
				}catch(Exception e) {
					Log.e("lg", "receivePacket exception : " + e.toString());
				}
			}
			// the search is over: its port is given back
			_socket.close();
		}
				
		return kReturn;
	}
	
	/**
	 * Interrupts neither thread: the sender skips its remaining sends, and the receiver stops
	 * posting and ends at its next 5-second timeout.
	 */
	public void stop()
	{
		_stopReceiveFlag =true;
	}
	
	private class InnerRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			// Carries the final outcome: RESULT_ERROR for a failed first send or a failed receive,
			// RESULT_TIMEOUT after the normal quiet period.
			Message kMsg = Message.obtain(_handler);
			
			UpnpDevice.reset();						
			int kResult = sendPacket(0);

			Log.i("lg", "###discovering packet is sent. #0");

			new Thread(new Runnable()
			{
				@Override
				public void run() {

					// Repeats the request after the first one, 2 more times or 4 with concurrent
					// interfaces, each 500 ms apart. With concurrency, times 0, 0, 1, 2, 3 send to
					// P2P, P2P, Wi-Fi, P2P, Wi-Fi.
					int count = 2;
					
					if (UDPHelper.isConcurrent()) {
						count += 2;
					}
					
					for (int i = 0; i < count; i++) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if( !_stopReceiveFlag)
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
						
			Log.w("lg", "InnerRunnable kResult1 : "+kResult+ " | RESULT_SEND_DONE : 0") ;
			
			// Only the first send decides whether receiving starts; the repeat sends report
			// nothing.
			if(kResult < DeviceScanIndex.RESULT_SEND_DONE )
			{
				kMsg.what = DeviceScanIndex.RESULT_ERROR;
				_handler.sendMessage(kMsg);
			}
			else
			{
				// Holds 1024 bytes per datagram; DatagramPacket discards whatever a longer reply
				// carries past that.
				byte[] kReceivedBuf = new byte[1024];
				kResult = receivePacket(kReceivedBuf);
				
				Log.w("lg", "InnerRunnable receivePacket : "+kResult+ " | RESULT_RECEIVE_DONE : 0") ;
				
				if(kResult < DeviceScanIndex.RESULT_RECEIVE_DONE)
				{
					kMsg.what = DeviceScanIndex.RESULT_ERROR;
					
				}
				else if(kResult == DeviceScanIndex.RESULT_RECEIVE_DONE)
				{
					kMsg.what = DeviceScanIndex.RESULT_TIMEOUT;				
				}
				
				_handler.sendMessage(kMsg);
				
			}
		}
	}
	
	/**
	 * Runs on the Looper of the thread that called start(); only RESULT_OK reaches the caller,
	 * through invokeCallback(1), and every other outcome is just logged.
	 */
	private class InnerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DeviceScanIndex.RESULT_ERROR:
				Log.w("lg", "InnerHandler RESULT_ERROR : " + msg.what);
				break;

			case DeviceScanIndex.RESULT_OK:
				Log.w("lg", "InnerHandler RESULT_OK : " + msg.what);
				invokeCallback(1);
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
	
}
