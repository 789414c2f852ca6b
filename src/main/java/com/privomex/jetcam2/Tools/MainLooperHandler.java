/*
 * Handler bound to the main looper, so each Runnable sent through it, including toasts and closing
 * the progress dialog, runs on the UI thread whichever thread calls it.
 */
package com.privomex.jetcam2.Tools;

import android.os.Handler;
import android.os.Looper;

import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;

public class MainLooperHandler extends Handler {

    public MainLooperHandler() {
        super(Looper.getMainLooper());
    }

    public final void runOnUiThread(final Runnable runnable) {
        // Always queued, even when called on the UI thread, so it runs after the current message
        // finishes.
        post(runnable);
    }

    public final void postOnUiThread(final Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public final void showToastOnUiThread(final int resourceID) {
        post(new Runnable() {
            @Override
            public void run() {
                MyToast.show(MyApplication.getContext(), resourceID);
            }
        });
    }
    
    public final void closeProgressOnUiThread() {
        post(new Runnable() {
            @Override
            public void run() {
            	MyProgressDialog.closeProgressDialog();
            }
        });
    }
}
