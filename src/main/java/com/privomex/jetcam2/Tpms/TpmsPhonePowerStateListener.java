/*
 * Receives battery-changed broadcasts and tells a CallBackPower whether the phone counts as
 * powered. It registers itself through ReceiverBroadcastController as soon as it is constructed.
 * destroy() unregisters it and drops the context and callback, so no callback fires after that.
 * mIsCharging holds the last state seen, for callers that poll it.
 */
package com.privomex.jetcam2.Tpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.privomex.jetcam2.Tools.ReceiverBroadcastController;

public class TpmsPhonePowerStateListener extends BroadcastReceiver {

    public static final String TAG = "TpmsPhonePowerStateListener";

    private Context mContext = null;
    private CallBackPower mCallback = null;
    public boolean mIsCharging = false;

    public TpmsPhonePowerStateListener(Context context, CallBackPower callback) {
        mContext = context;
        mCallback = callback;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ReceiverBroadcastController.registerReceiver(context, this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive, action=" + action);

        // 电池充电状态广播
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int status = intent.getIntExtra("status", -1);
            // A full battery still counts as powered; any other status counts as disconnected,
            // including a missing extra, which reads as -1.
            mIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            Log.d(TAG, "onReceive, mIsCharging=" + mIsCharging);
            // The callback fires on every battery-changed broadcast, not only when the state
            // changes, so listeners may receive the same state many times.
            if(mCallback != null) {
                if(mIsCharging) {
                    mCallback.onPowerConnected();
                } else {
                    mCallback.onPowerDisConnected();
                }
            }
        }
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        ReceiverBroadcastController.unregisterReceiver(mContext, this);
        mContext = null;
        mCallback = null;
    }

    interface CallBackPower {
        void onPowerConnected();
        void onPowerDisConnected();
    }
}
