package com.privomex.jetcam2.AppDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privomex.jetcam2.R;

public class AppDialog {

    /**
     * A message the user can only confirm. OK closes every activity of the app, which ends the
     * DVR service through MyApplication once the last one is destroyed.
     */
    public static void showDialogQuit(final Context context, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (context instanceof Activity) {
                    ((Activity) context).finishAffinity();
                }
            }
        });
        builder.create().show();
    }

    /**
     * A warning closed with OK; nothing else happens.
     */
    public static void showDialogWarn(Context context, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
