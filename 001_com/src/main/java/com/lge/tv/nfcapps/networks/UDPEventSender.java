package com.lge.tv.nfcapps.networks;

import android.util.Log;

import bases.MTObject;

import com.lge.tv.nfcapps.Base.BasePie;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPEventSender extends MTObject {
	private final static int _TV_EVENT_PORT = 7070;
	
	private volatile boolean _canLoop;
	private Thread _thread;
	private volatile int _type = -1;
	private int _value0;
	private int _value1;
	
	/**
	 * The worker starts at once. If no device is connected at that moment it exits straight away
	 * and nothing is ever sent.
	 */
	public UDPEventSender() {
		_thread = new Thread(new InnerRunnable());
		startThread();
	}
	
	private void startThread() {
		Log.i("lg", "thread started==============");
		_canLoop = true;
		_thread.start();
	}

	/**
	 * Stores one pending event. A later call made before the worker takes it overwrites it, so
	 * only the latest is sent. The type is stored last: the worker reads the values only once it
	 * sees it.
	 */
	public synchronized void send(int type, int value) {
		_value0 = value;
		_type = type;
	}

	public synchronized void send(int type, int value0, int value1) {
		_value1 = value1;
		send(type, value0);
	}
	
	/**
	 * The instance cannot be restarted, and a second call throws NullPointerException because
	 * _thread is null.
	 */
	public void stop() {
		_canLoop = false;
		_thread.interrupt();
		_thread = null;
	}

	private class InnerRunnable implements Runnable {

		@Override
		public void run() {
			if(BasePie.connectedDeviceUnit != null) {
				DatagramSocket socket = null;
				try {
					byte[] query;
					TVEventQueryParam param = new TVEventQueryParam();
					DatagramPacket packet;
					// Resolved once, so later changes to hostAddr are not followed.
					InetAddress receiverAddress = InetAddress.getByName(BasePie.connectedDeviceUnit.hostAddr);
					
					while(_canLoop) {
						if(_type > -1) {
							int type, value0, value1;
							// taken and cleared at once, so an event sent meanwhile waits for the next turn
							synchronized (UDPEventSender.this) {
								type = _type;
								value0 = _value0;
								value1 = _value1;
								_type = -1;
							}
							try {
								switch(type) {
								// Only touch-move carries two values.
								case TVEventQueryParam.IDX_HANDLE_TOUCH_MOVE:
									query = param.getPacket(type, value0, value1);
									break;
								default:
									query = param.getPacket(type, value0);
									break;
								}
								
								packet = new DatagramPacket(query, query.length, receiverAddress, _TV_EVENT_PORT);
								
								if(socket == null) {
									socket = new DatagramSocket();
								}
								
								socket.send(packet);
							} catch(Exception e) {
								Log.i("lg", "send packet exception : " + e.toString());
							}
						}
					}
				} catch (Exception e) {
					_canLoop = false;
					Log.i("lg", "Exception at UDPSender run \t" + e.toString());
				} finally {
					if(socket != null) {
						try {
							socket.close();
						} catch(Exception e) {
							
						}
					}
					
				}

				Log.d("lg", "UDP Sender Thread is terminated!");
			}

		}

	}
}
