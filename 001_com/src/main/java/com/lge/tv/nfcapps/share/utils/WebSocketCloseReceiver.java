/*
 * Handles two broadcasts. A web-socket close action exits at once. A received web-socket message
 * is parsed as a SimpleMessage and exits only for a "control" packet whose command is "exit".
 * Exiting broadcasts a finish-all action and shows a short disconnected toast.
 */
package com.lge.tv.nfcapps.share.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.SimpleMessage;

public class WebSocketCloseReceiver extends BroadcastReceiver {
	private static final String TAG = WebSocketCloseReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive() / action : " + action);
		
		if (Constant.ACTION_CLOSE_WEB_SOCKET.equals(action)) {
			exit(context);
		} else if (Constant.ACTION_RECEIVCE_WEB_SOCKET_MESSAGE.equals(action)) {
		    Bundle bundle = intent.getExtras();
		    if (bundle != null) {
	            String message = bundle.getString(Constant.EXTRA_RECEIVE_WEB_SOCKET_MESSAGE); 
	            Log.d(TAG, "onReceive() / message : " + message);
                // Null or empty message text is ignored without logging an error.
                if (!TextUtils.isEmpty(message)) {
                    // Malformed messages are logged and ignored.
                    SimpleMessage simpleMessage = SimpleMessageProcesser.changeStringToSimpleMessage(message);
                    if (simpleMessage == null) {
                        Log.e(TAG, "onReceive() / simpleMessage is invalid.");
                        return;
                    }
    
                    String packet = simpleMessage.getPacketName();
                    if (packet == null) {
                        Log.e(TAG, "onReceive() / packetName is invalid.");
                        return;
                    }
    
                    // Packets other than "control", and control commands other than "exit", fall
                    // through with no action.
                    if ("control".equals(packet)) {
                        String command = simpleMessage.getCommand();
                        if (command == null) {
                            Log.e(TAG, "onReceive() / command is invalid.");
                            return;
                        }
                        
                        if ("exit".equals(command)) {
                            exit(context);
                        }
                    }
                }
		    } else {
		        Log.d(TAG, "onReceive() / extra is null.");
		    }
            
		}
	}
	
	/**
	 * The finish-all broadcast is sent before the toast, and both go through the context handed to
	 * onReceive.
	 */
	private void exit(Context context) {
	    Intent intent = new Intent();
        intent.setAction("com.lge.tv.nfcapps.FINISH_ALL");
        context.sendBroadcast(intent);
        Log.d(TAG, "exit() / sendBroadcast finish all.");
        Toast.makeText(context, context.getString(R.string.tv_disconnected), Toast.LENGTH_SHORT).show();
	}

}
