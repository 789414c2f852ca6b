package com.privomex.jetcam2.ExtendComponent;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: a new one replaces the one still showing. Must be called on a thread with
 * a looper (MainLooperHandler.showToastOnUiThread posts for other threads).
 */
public class MyToast {
    private static Toast toast;

    public static void show(Context context, String message) {
        cancelAllToast();
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void show(Context context, int messageId) {
        show(context, context.getString(messageId));
    }

    public static void cancelAllToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
