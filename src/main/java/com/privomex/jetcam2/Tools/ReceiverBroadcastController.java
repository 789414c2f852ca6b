/*
 * Static helpers for app-internal broadcasts. Each send method builds an Intent for the action and
 * limits it to package com.privomex.jetcam2. It can add an int extra or a data Uri.
 * registerReceiver picks the registration call by platform and target SDK. Each registration
 * should be undone with unregisterReceiver on the same context.
 */
package com.privomex.jetcam2.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

public class ReceiverBroadcastController {

    /**
     * 发送内部广播
     */
    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // Only receivers in this package get the broadcast.
        intent.setPackage("com.privomex.jetcam2");
        context.sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, String action, String action2) {
        // Two separate intents are sent, action first and then action2.
        sendBroadcast(context, action);
        sendBroadcast(context, action2);
    }

    public static void sendIntExtraBroadcast(Context context, String action, String key, int value) {
        Intent intent = new Intent(action);
        intent.setPackage("com.privomex.jetcam2");
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
    public static void sendDataBroadcast(Context context, String action, Uri uri) {
        Intent intent = new Intent(action);
        intent.setPackage("com.privomex.jetcam2");
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intent) {
        // Both the device and the app's targetSdkVersion must be API 34 or higher. Apps targeting
        // Android 14 must declare an export flag for receivers registered at runtime.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && context.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, intent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intent);
        }
    }
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException if the receiver is not registered.
        context.unregisterReceiver(receiver);
    }
}
