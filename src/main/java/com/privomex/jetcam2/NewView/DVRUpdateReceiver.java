/*
 * Responds to any broadcast it receives by posting a notification that a DVR update has finished.
 * onReceive passes the context to showUpdateCompleteNotification. On Android 8.0 and later, that
 * method first registers a high-importance channel and then posts the notification on it under a
 * fixed id.
 */
package com.privomex.jetcam2.NewView;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privomex.jetcam2.R;

public class DVRUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "DVRUpdateReceiver";
    public static final String CHANNEL_ID_DVR_UPDATE_COMPLETE = "update_complete";
    /**
     * The id is fixed, so each new completion notification replaces the one already shown instead
     * of stacking beside it.
     */
    public static final int NOTIFICATION_ID_DVR_UPDATE_COMPLETE = 5;
    private NotificationManager notiManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        showUpdateCompleteNotification(context);
    }

    private void showUpdateCompleteNotification(Context context) {
        Log.d(TAG, "showUpdateCompleteNotification");
        notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel with an id that already exists does
        // not add a duplicate, so this block can safely run on every receive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String strChannelName = context.getResources().getString(R.string.dvr_update_success_notification_description);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID_DVR_UPDATE_COMPLETE, strChannelName, importance);
            mChannel.setDescription(context.getResources().getString(R.string.dvr_update_success_notification_description));
            notiManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_DVR_UPDATE_COMPLETE);
        String strDescription = context.getResources().getString(R.string.dvr_update_success_final_dialog_msg);
        mBuilder.setContentTitle(context.getString(R.string.dvr_update_success_notification_description))
                .setContentText(strDescription).setSmallIcon(R.drawable.ic_icon_dvr);
        // Because the id is fixed, posting again while the earlier notification is still shown
        // updates it without sounding or vibrating a second time.
        mBuilder.setOnlyAlertOnce(true);
        notiManager.notify(NOTIFICATION_ID_DVR_UPDATE_COMPLETE, mBuilder.build());
    }
}
