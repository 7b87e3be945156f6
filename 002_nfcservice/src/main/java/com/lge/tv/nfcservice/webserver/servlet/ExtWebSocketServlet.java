/*
 * Runs a Jetty WebSocket endpoint that carries text between connected clients and the rest of the
 * device through Android broadcasts. Each upgrade request gets its own WebSocketImpl, which joins
 * the shared member set on open and leaves it on close, so the servlet-wide sendMessage reaches
 * every open socket. Incoming text is echoed, ignored or rebroadcast as an intent depending on its
 * content. A per-connection thread closes sockets that stay silent too long. Plain GET requests
 * are handed to the container's default servlet.
 */
package com.lge.tv.nfcservice.webserver.servlet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lge.tv.nfcservice.utils.Logger;
import com.lge.tv.nfcservice.webserver.WebServerService;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

public class ExtWebSocketServlet extends WebSocketServlet {
	
	/****************************************************************************
	 *  Attributes
	 ****************************************************************************/
	private static final long serialVersionUID = 1L;
	private static final String TAG = ExtWebSocketServlet.class.getSimpleName();
	/**
	 * Set in init, so getInstance returns null until the container has initialised this servlet,
	 * and a later init replaces it.
	 */
	private static ExtWebSocketServlet sInstance;
	
	/**
	 * Holds every open socket; copy-on-write lets sendMessage iterate while onOpen and onClose add
	 * or remove members on other threads.
	 */
	private final Set<WebSocketImpl> _members = new CopyOnWriteArraySet<WebSocketImpl>();
	
	
	private static final String ACTION_OPEN_WEB_SOCKET = "com.lge.intent.action.OPEN_WEB_SOCKET";
	private static final String ACTION_CLOSE_WEB_SOCKET = "com.lge.intent.action.CLOSE_WEB_SOCKET";
	private static final String ACTION_RECEIVCE_WEB_SOCKET_MESSAGE = "com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE";
	private static final String EXTRA_RECEIVE_WEB_SOCKET_MESSAGE = "com.lge.intent.extra.RECEIVE_WEB_SOCKET_MESSAGE";
	// the TV's messages reach only apps that hold this signature permission
	private static final String PERMISSION_WEB_SOCKET_MESSAGE = "com.lge.tv.nfcservice.permission.WEB_SOCKET_MESSAGE";
	/**
	 * Ticks of silence tolerated before probing: the checker ticks once per second and probes once
	 * the counter passes 12, about 13 seconds after the last frame.
	 */
	private static final int HEARTBEAT_CHECK_MAX_COUNT = 12;
	private static final String KEEP_ALIVE_MESSAGE_STRING = "heartbeat";
	
	// constants for check alive feature
	private static final String CHECK_ALIVE_MESSAGE_STRING = "check_alive";
	/**
	 * Probes sent before giving up. Trace with no incoming frames: probes go out at counter 13 and
	 * 14, then at the next tick the probe count is 2, the loop breaks and the socket is closed
	 * after about 15 seconds.
	 */
	private static final int CHECK_ALIVE_CHECK_MAX_COUNT = 2;
	
	
	
	
	/****************************************************************************
	 *  public
	 ****************************************************************************/
	
    @Override
    protected void doGet(HttpServletRequest request,
    	HttpServletResponse response)
    	throws ServletException, IOException {
        Logger.d(TAG, "doGet()");
        ServletContext context = getServletContext();
        
        if (context != null) {
        	// Non-upgrade GETs are served by the container's servlet named default; if the context
        	// or that dispatcher is missing, the response is left untouched.
        	RequestDispatcher dispathcer = context.getNamedDispatcher("default");
        	if (dispathcer != null) {
        		dispathcer.forward(request, response);
        	}
        }
        
    }
    
	@Override
	public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
		Logger.d(TAG, "doWebSocketConnect()");
		// A new handler per connection, because each one owns its own connection, counters and
		// checker thread.
		return new WebSocketImpl();
	}
	
	@Override
	public void destroy() {
		Logger.d(TAG, "destroy()");
		super.destroy();
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		Logger.d(TAG, "init()");
		super.init(config);
		sInstance = this;
	}
	
	
	public static ExtWebSocketServlet getInstance() {
        return sInstance;
    }
	
	public boolean isConnection() {
		if (_members != null && _members.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void sendMessage(String message) {
		Logger.d(TAG, "sendMessage() / message : " + message);
		
		// Writes the same text to every registered socket; an IOException on one is caught inside
		// WebSocketImpl.sendMessage, so the loop still reaches the rest.
		if (_members != null && _members.size() > 0) {
            Iterator<WebSocketImpl> i = _members.iterator();
            while (i.hasNext()) {
            	WebSocketImpl s = i.next();
                s.sendMessage(message);
            	
            }
        }
	}
	
	
	
	/****************************************************************************
	 *  Inner Class
	 ****************************************************************************/
	class WebSocketImpl implements WebSocket.OnTextMessage {
		
		/****************************************************************************
		 *  Attributes
		 ****************************************************************************/
		private Connection _connection;
		
		// heart beat check variables
		private volatile boolean _check_heartbeat;
		/**
		 * These counters are written only by the checker thread, apart from the reset in onOpen
		 * before the thread starts; the volatile flag is how onMessage asks for a reset.
		 */
		private int _count_heartbeat_check;
		
		
		// check alive check variables for TV web socket
		private int _count_checkalive_check;
		
		/**
		 * Polls once per second: a pending activity flag resets both counters, a connection that
		 * is no longer open ends the loop, and long silence triggers probes and finally a close.
		 */
		Thread _check_connection = new Thread() {
			@Override
			public void run() {				
				while (true) {
					// Consuming the flag here rather than in onMessage keeps both counters
					// confined to this thread.
					if (_check_heartbeat) {
						_count_heartbeat_check = 0;
						_count_checkalive_check = 0;
						_check_heartbeat = false;
					}
					
					if (_connection.isOpen()) {
						if (_count_heartbeat_check > HEARTBEAT_CHECK_MAX_COUNT) {
							Logger.d(TAG, "_check_connection / time out.");
							
							// Tested before sending, so at most two probes are sent before the
							// loop gives up.
							if (_count_checkalive_check >= CHECK_ALIVE_CHECK_MAX_COUNT) {
								Logger.d(TAG, "_check_connection / time out / check alive time out.");
								break;
							}
							
							Logger.d(TAG, "_check_connection / time out / check alive");
							try {
								_connection.sendMessage(CHECK_ALIVE_MESSAGE_STRING);
							} catch (Exception e) {
								e.printStackTrace();
							}
							_count_checkalive_check++;
						}
						_count_heartbeat_check++;
						
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						
					} else {
						Logger.d(TAG, "_check_connection / connection not open.");
						break;
					}
				}
				
				Logger.d(TAG, "_check_connection / tv disconnected.");
				// Reached both on timeout and when the connection was already not open, so close
				// is called either way.
				_connection.close();
			}
		};
		
		
		/****************************************************************************
		 *  public
		 ****************************************************************************/
		@Override
		public void onOpen(Connection connection) {
			Logger.d(TAG, "onOpen()");
			// Must be assigned before the checker starts, since that thread dereferences
			// _connection at once; Thread.start also makes these writes visible to it.
			this._connection = connection;
			_members.add(ExtWebSocketServlet.WebSocketImpl.this);
        	Logger.d(TAG, "onOpen() / member count : " + _members.size());
        	
        	// check heart beat init and run
        	_count_heartbeat_check = 0;
        	_check_heartbeat = false;
        	// A Thread can be started only once; that holds because every connection gets a new
        	// WebSocketImpl.
        	_check_connection.start();
        	
        	Context mcontext = WebServerService.getContext();
        	if (mcontext == null) {
        		Logger.d(TAG, "onOpen() / mcontext is null");
        	} else {
        		// Open and close notices are broadcast without a permission, unlike message
        		// content.
        		Intent i = new Intent(ACTION_OPEN_WEB_SOCKET);
        		mcontext.sendBroadcast(i);
        		Logger.d(TAG, "onOpen() end");
        	}
		}

		@Override
        public synchronized void onMessage(String data) {
			Logger.d(TAG, "onMessage() / data : " + data);
			// Any frame, even an empty one, counts as activity, including replies to our own
			// check_alive probes.
			_check_heartbeat = true;
			if (!TextUtils.isEmpty(data)) {
				if (data.startsWith(KEEP_ALIVE_MESSAGE_STRING)) {
					// Any text starting with heartbeat is echoed; the unqualified call resolves to
					// this inner class's sendMessage, so the echo goes only to the sender, not to
					// every member.
					sendMessage(data);
				} else if (CHECK_ALIVE_MESSAGE_STRING.equals(data)) {
					// do nothing
				} else {
					Intent i = new Intent(ACTION_RECEIVCE_WEB_SOCKET_MESSAGE);
		        	
					Bundle bundle = new Bundle();
					bundle.putString(EXTRA_RECEIVE_WEB_SOCKET_MESSAGE, data);
					i.putExtras(bundle);
					
					Context mcontext = WebServerService.getContext();
		        	if (mcontext == null) {
		        		Logger.d(TAG, "onMessage() / mcontext is null");
		        	} else {
		        		// Other text reaches apps as a string extra; if the service context is not
		        		// available, the message is dropped after logging.
		        		mcontext.sendBroadcast(i, PERMISSION_WEB_SOCKET_MESSAGE);
		        		Logger.d(TAG, "onMessage() end");
		        	}
				}
			}
	    }
		
		
		public void sendMessage(String message) {
			try {
				Logger.d(TAG, "WebSocketImpl / sendMessage() / message : " + message);
				_connection.sendMessage(message);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Logger.d(TAG, "sendMessage() end");
		}

		@Override
		public void onClose(int closeCode, String message) {
			Logger.d(TAG, "onClose() / message : " + message);
        	// Removal stops the outer sendMessage from reaching this socket; the checker thread is
        	// not interrupted here and ends once it sees isOpen return false.
        	_members.remove(ExtWebSocketServlet.WebSocketImpl.this);
        	Logger.d(TAG, "onClose() / member count : " + _members.size());
        	Context mcontext = WebServerService.getContext();
        	if (mcontext == null) {
        		Logger.d(TAG, "onClose() / mcontext is null");
        	} else {
        		Intent i = new Intent(ACTION_CLOSE_WEB_SOCKET);
        		mcontext.sendBroadcast(i);
        		Logger.d(TAG, "onClose() end");
        	}
		}
	}
}
