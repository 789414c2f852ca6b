/*
 * Firebase Cloud Messaging service that only logs: new registration tokens and incoming messages
 * with their data payload go to the log and are not stored or forwarded.
 */
package com.privomex.jetcam2.DVRServer;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {
    public final static String CHANNEL_ID = "volvo_dvr_ry24_server";
    public final String TAG = getClass().getSimpleName();
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken, token = " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);
        Log.d(TAG, "onMessageReceived, msg = " + msg);
        Log.d(TAG, "onMessageReceived, msg getData = " + msg.getData());
    }
}
