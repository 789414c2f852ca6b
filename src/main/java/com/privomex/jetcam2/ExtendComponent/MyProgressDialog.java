/*
 * Keeps at most one progress dialog alive through static state, so code without a dialog reference
 * can show, update and close it. Each call that touches the dialog goes through runOnMainThread.
 * On the main thread it runs at once; from other threads it is posted to the main looper in call
 * order. updateProgress relies on the message stored by the last showProgressDialog.
 */
package com.privomex.jetcam2.ExtendComponent;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The one progress dialog of the app: showing a new one closes the previous one. Download threads
 * report progress and close it, so calls from other threads are posted to the main thread.
 */
public class MyProgressDialog {
    /**
     * Shared by every caller; null whenever no dialog is open.
     */
    private static ProgressDialog progressDialog;
    /**
     * Base text the percentage is appended to, e.g. "Downloading" plus 40 gives "Downloading 40%".
     */
    private static String message;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showProgressDialog(Context context, int messageId) {
        showProgressDialog(context, context.getString(messageId));
    }

    public static void showProgressDialog(final Context context, final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Closing the old dialog first keeps the single-dialog rule.
                dismiss();
                message = text;
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(text);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Shows the percentage after the message, e.g. "Downloading 40%".
     */
    public static void updateProgress(final int progress) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An update posted after the dialog was closed finds null here and does nothing.
                if (progressDialog != null) {
                    progressDialog.setMessage(message + " " + progress + "%");
                }
            }
        });
    }

    public static void closeProgressDialog() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    public static boolean isShowing() {
        // Read directly, not posted, so calls still waiting on the handler are not yet reflected.
        return progressDialog != null && progressDialog.isShowing();
    }

    private static void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // Comparing loopers tells whether the caller already runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
