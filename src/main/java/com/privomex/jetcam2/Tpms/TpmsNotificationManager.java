/*
 * Turns per-tire sensor checks from the TPMS service into Android notifications, spoken warnings
 * and foreground-service state. The service registers each expected tire with
 * updateVehicleAllTireStatusMap, then passes every checked reading to handleCheckCompleteData,
 * which records the tire's health and whether it has reported. From there the code either
 * announces an all-normal transition or refreshes the static pause flags, builds the warning text
 * and event list, and posts a warning unless every failing category for that position is paused.
 * Rapid pressure loss and missing sensor data have their own entry points. The event list and the
 * pending intent are shared fields, so each warning path rebuilds the event list before
 * sendNotification reads it.
 */
package com.privomex.jetcam2.Tpms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privomex.jetcam2.NewView.TPMSActivity;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.tts.TTSManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance is created per TpmsManagerService and keeps per-tire state between calls. Other
 * state is shared through static pause flags and through TpmsManagerService.sInstance.
 */
public class TpmsNotificationManager {

    public final static String TAG = TpmsNotificationManager.class.getSimpleName();

    /**
     * Android notification id shared by the all-normal and TPMS-ready notifications, so either one
     * replaces the other. It lives in a different space from the event codes below, even though
     * the RL battery code is also 10.
     */
    public static final int NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL = 10;
    /**
     * Event codes go in the click intent's extras and follow position * 4 + kind, where the kind
     * is 0 pressure, 1 temperature, 2 battery and 3 rapid pressure. For example, rear-left
     * temperature is 2 * 4 + 1 = 9.
     */
    public static final int TPMS_NOTIFICATION_ID_FL_PRESSURE = 0;
    public static final int TPMS_NOTIFICATION_ID_FL_TEMPERATURE = 1;
    public static final int TPMS_NOTIFICATION_ID_FL_BATTERY = 2;
    public static final int TPMS_NOTIFICATION_ID_FL_RAPID_PRESSURE = 3;
    public static final int TPMS_NOTIFICATION_ID_FR_PRESSURE = 4;
    public static final int TPMS_NOTIFICATION_ID_FR_TEMPERATURE = 5;
    public static final int TPMS_NOTIFICATION_ID_FR_BATTERY = 6;
    public static final int TPMS_NOTIFICATION_ID_FR_RAPID_PRESSURE = 7;
    public static final int TPMS_NOTIFICATION_ID_RL_PRESSURE = 8;
    public static final int TPMS_NOTIFICATION_ID_RL_TEMPERATURE = 9;
    public static final int TPMS_NOTIFICATION_ID_RL_BATTERY = 10;
    public static final int TPMS_NOTIFICATION_ID_RL_RAPID_PRESSURE = 11;
    public static final int TPMS_NOTIFICATION_ID_RR_PRESSURE = 12;
    public static final int TPMS_NOTIFICATION_ID_RR_TEMPERATURE = 13;
    public static final int TPMS_NOTIFICATION_ID_RR_BATTERY = 14;
    public static final int TPMS_NOTIFICATION_ID_RR_RAPID_PRESSURE = 15;
    public static final int TPMS_NOTIFICATION_OPEN = 1;
    public static final String CHANNEL_ID_TPMS_WARNING = "volvo_app_tpms_warning";

    public static final String NOTIFICATION_OPEN = "tpms_notification_open";
    public static final String NOTIFICATION_ID_CLICK = "tpms_notification_id_click";
    private Context mContext;
    private Intent mNotificationIntent;
    private TpmsManagerService mService;
    private PendingIntent mPendingIntent;
    private NotificationManager mNotificationManager;
    public static final String NOTIFICATION_BUNDLE_KEY = "tpms_event_list";
    /**
     * Android notification id for tire warnings from sendNotification, so each new warning
     * replaces the previous one.
     */
    public static final int NOTIFICATION_TIRE_WARNING = 1;
    /**
     * Android notification id used only by sendNotificationSensorNotWork, so that notification
     * sits beside the warning instead of replacing it.
     */
    public static final int NOTIFICATION_TIRE_NOT_WORKING = 2;
    /**
     * Event codes for the most recent warning. They are attached to the click intent by
     * getPendingIntent, so they must be rebuilt before every sendNotification call.
     */
    private ArrayList<Integer> mNotificationEvents;
    /**
     * Latched result of the last checkAllTire pass, used so the all-normal notification and voice
     * play only on a transition from abnormal to normal.
     */
    private boolean mAllTireNormal = false;
    /**
     * Key is getNotificationId(vehicle, position) and the value is whether that tire's last
     * checked reading was fully healthy. A registered tire that has not reported counts as
     * unhealthy.
     */
    private HashMap<Integer, Boolean> mTireStatusMap;
    /**
     * Same keys as mTireStatusMap, and the value is whether the tire has reported since it was
     * registered.
     */
    private HashMap<Integer, Boolean> mTireWorkedMap;
    private boolean mAllTireWorking = false;
    /**
     * Chooses between the broadcast intent and the activity intent in getPendingIntent. It is set
     * by updatePendingIntent.
     */
    private boolean mIsMainResume;

    /**
     * Static so that other classes can read them. Each one is recomputed from the service's stored
     * pause times by checkPauseStatus, so each holds the state as of the last warning check rather
     * than a live value.
     */
    public static boolean isPauseFLPressureNotification = false;
    public static boolean isPauseFRPressureNotification = false;
    public static boolean isPauseRLPressureNotification = false;
    public static boolean isPauseRRPressureNotification = false;
    public static boolean isPauseFLTemperatureNotification = false;
    public static boolean isPauseFRTemperatureNotification = false;
    public static boolean isPauseRLTemperatureNotification = false;
    public static boolean isPauseRRTemperatureNotification = false;
    public static boolean isPauseFLBatteryNotification = false;
    public static boolean isPauseFRBatteryNotification = false;
    public static boolean isPauseRLBatteryNotification = false;
    public static boolean isPauseRRBatteryNotification = false;
    public static boolean isPauseFLRapidPressureNotification = false;
    public static boolean isPauseFRRapidPressureNotification = false;
    public static boolean isPauseRLRapidPressureNotification = false;
    public static boolean isPauseRRRapidPressureNotification = false;
    // How long a paused warning stays silent: 12 hours
    public static long NotificationPauseTime = 12 * 60 * 60 * 1000;

    /**
     * The pending intent built here opens TPMSActivity with the launcher action. getPendingIntent
     * replaces it before any warning is posted.
     */
    public TpmsNotificationManager(TpmsManagerService service) {
        mService = service;
        mContext = mService.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationIntent = new Intent(mContext, TPMSActivity.class);
        mNotificationIntent.setAction(Intent.ACTION_MAIN);
        mNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 12, a PendingIntent must declare mutability. Older releases use
        // FLAG_UPDATE_CURRENT instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(mContext, 0, mNotificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(mContext, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Every builder in this class uses CHANNEL_ID_TPMS_WARNING, so from Android 8 the channel
        // must exist first. Creating it again with the same id on a later construction leaves the
        // existing channel in place.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            Log.d(TAG,"sendNotification, api level >= 26");
            CharSequence name = mContext.getResources().getString(R.string.channel_tpms);
            int importance= NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mchannel=new NotificationChannel(CHANNEL_ID_TPMS_WARNING,name,importance);
            mchannel.setDescription(mContext.getResources().getString(R.string.channel_tpms_description));
            mNotificationManager.createNotificationChannel(mchannel);
        }

        mTireStatusMap = new HashMap<>();
        mTireWorkedMap = new HashMap<>();
    }

    /**
     * Called with true when the main screen is resumed. A click then sends the custom broadcast
     * action, presumably for the visible screen to handle. Otherwise the click launches
     * TPMSActivity as a new task. This only swaps the base intent: the PendingIntent is rebuilt on
     * the next getPendingIntent call.
     */
    public void updatePendingIntent(boolean isResume) {
        mIsMainResume = isResume;
        if (isResume) {
            mNotificationIntent = new Intent("action_tpms_notification");
        } else {
            mNotificationIntent = new Intent(mContext, TPMSActivity.class);
            mNotificationIntent.setAction(Intent.ACTION_MAIN);
            mNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Requires mNotificationEvents to be non-null, because the log line reads its size.
     * addTireEvent or addTireRapidPressureEvent always sets it first on the warning paths.
     */
    private PendingIntent getPendingIntent() {
        Log.d(TAG, "getPendingIntent, mNotificationEvents.size = " + mNotificationEvents.size());
        // Every PendingIntent here uses request code 0, and extras play no part in matching. From
        // Android 12 the immutable flags give no update, so without cancelling the old one first,
        // the system could return it with the previous event list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            mPendingIntent.cancel();
        }
        // The receiver reads the event codes of this warning under NOTIFICATION_ID_CLICK. For
        // example, front-left pressure and battery give the list [0, 2].
        mNotificationIntent.putIntegerArrayListExtra(NOTIFICATION_ID_CLICK, mNotificationEvents);

        if (mIsMainResume) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mNotificationIntent, PendingIntent.FLAG_IMMUTABLE);
                return mPendingIntent;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mNotificationIntent, PendingIntent.FLAG_IMMUTABLE);
                return mPendingIntent;
            } else {
                mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                return mPendingIntent;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mPendingIntent = PendingIntent.getActivity(mContext, 0, mNotificationIntent, PendingIntent.FLAG_IMMUTABLE);
                return mPendingIntent;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPendingIntent = PendingIntent.getActivity(mContext, 0, mNotificationIntent, PendingIntent.FLAG_MUTABLE);
                return mPendingIntent;
            } else {
                mPendingIntent = PendingIntent.getActivity(mContext, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                return mPendingIntent;
            }
        }
    }

    /**
     * Registers a tire as expected but not yet seen. Marking both maps false keeps
     * checkAllTireWorked and checkAllTire from reporting success until this tire sends a checked
     * reading.
     */
    public void updateVehicleAllTireStatusMap(int vehicleId, int sensorPos) {
        int notificationId = getNotificationId(vehicleId, sensorPos);
        mTireStatusMap.put(notificationId, false);
        mTireWorkedMap.put(notificationId, false);
    }

    /**
     * Does not touch mAllTireNormal. Call resetAllTireNormal as well if the next all-normal state
     * should be announced again.
     */
    public void clearAllTireStatusMap() {
        mTireStatusMap.clear();
        mTireWorkedMap.clear();
        mAllTireWorking = false;
    }

    public void resetAllTireNormal() {
        mAllTireNormal = false;
    }

    /**
     * The four flags come from the caller's threshold checks, while the battery state is read from
     * dataFromBLE.lowBattery. The maps are updated before any aggregate check, so the current
     * tire's new state is included.
     */
    public void handleCheckCompleteData(SensorDataFromBLE dataFromBLE, boolean temperatureHigh, boolean temperatureLow, boolean pressureTooHigh, boolean pressureTooLow) {
        int notificationId = getNotificationId(dataFromBLE.vehicleId, dataFromBLE.sensorPos);
        boolean pressureOK = !pressureTooHigh && !pressureTooLow;
        boolean temperatureOK = !temperatureHigh && !temperatureLow;
        boolean batteryOK = !dataFromBLE.lowBattery;
        boolean currentStatus = temperatureOK && pressureOK && batteryOK;
        mTireStatusMap.put(notificationId, currentStatus);
        mTireWorkedMap.put(notificationId, true);

        Log.d(TAG, "handleCheckCompleteData, currentStatus = " + currentStatus);
        Log.d(TAG, "handleCheckCompleteData, mAllTireNormal = " + mAllTireNormal);
        checkAllTireWorked();
        Log.d(TAG, "handleCheckCompleteData, mAllTireWorking = " + mAllTireWorking);
        // Once every registered tire has reported, the service's missing-sensor countdown is
        // stopped and its flag is set so the no-data path does not fire.
        if (mAllTireWorking) {
            mService.stopCheckSensorCountDown();
            mService.mSensorNoDataCalled = true;
        }

        // A healthy reading rescans all tires only while not already latched as all-normal. This
        // avoids repeating the all-normal notification and voice on every good reading.
        if (currentStatus) {
            if (!mAllTireNormal) {
                checkAllTire();
            }
        } else {
            // Leaving the all-normal state removes that notification. An ongoing utterance is
            // stopped only when speech is enabled (getMuteType() returns 0), so the warning below
            // can be spoken.
            if (mAllTireNormal) {
                mNotificationManager.cancel(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL);
                if (mService.getMuteType() == 0) {
                    if (TTSManager.getInstance(mContext).isSpeaking()) {
                        TTSManager.getInstance(mContext).stopTts();
                    }
                }
            }

            // Must run before getErrorNotificationContentText and isNotificationPauseStatus,
            // because both read the static pause flags this refreshes.
            checkPauseStatus();

            mAllTireNormal = false;
            String title = dataFromBLE.vehicleName + " " + mContext.getString(R.string.tpms_notification_title_abnormal);
            String description = getErrorNotificationContentText(dataFromBLE, temperatureOK, pressureOK);
            // Rebuilds mNotificationEvents for this tire before sendNotification, through
            // getPendingIntent, attaches it to the click intent. This happens even when the
            // warning is then suppressed.
            addTireEvent(dataFromBLE.sensorPos, pressureOK, temperatureOK, batteryOK);
            if (!isNotificationPauseStatus(dataFromBLE.sensorPos, pressureOK, temperatureOK, batteryOK)) {
                if ((mService.getMuteType() == 0) && mService.checkNotificationPermission()) {
                    // The warning is spoken only if nothing is already being spoken, so an earlier
                    // utterance is not cut off. The notification is still posted.
                    if (!TTSManager.getInstance(mContext).isSpeaking()) {
                        TTSManager.getInstance(mContext).speak(description);
                    }
                }
                sendNotification(notificationId, title, description);
            }
        }
    }

    /**
     * A category counts as paused while less than NotificationPauseTime (43,200,000 ms, 12 hours)
     * has passed since the stored pause time. For example, a pause stored 5 hours ago gives
     * 18,000,000 < 43,200,000, so it is true; after 13 hours it is false again.
     */
    private void checkPauseStatus() {
        long currentTime = System.currentTimeMillis();
        Log.d(TAG, "checkPauseStatus, currentTime = " + currentTime);
        isPauseFLPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FL_PRESSURE)) < NotificationPauseTime) ? true : false;
        isPauseFLTemperatureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FL_TEMPERATURE)) < NotificationPauseTime) ? true : false;
        isPauseFLBatteryNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FL_BATTERY)) < NotificationPauseTime) ? true : false;
        isPauseFLRapidPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FL_RAPID_PRESSURE)) < NotificationPauseTime) ? true : false;

        isPauseFRPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FR_PRESSURE)) < NotificationPauseTime) ? true : false;
        isPauseFRTemperatureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FR_TEMPERATURE)) < NotificationPauseTime) ? true : false;
        isPauseFRBatteryNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FR_BATTERY)) < NotificationPauseTime) ? true : false;
        isPauseFRRapidPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_FR_RAPID_PRESSURE)) < NotificationPauseTime) ? true : false;

        isPauseRLPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RL_PRESSURE)) < NotificationPauseTime) ? true : false;
        isPauseRLTemperatureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RL_TEMPERATURE)) < NotificationPauseTime) ? true : false;
        isPauseRLBatteryNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RL_BATTERY)) < NotificationPauseTime) ? true : false;
        isPauseRLRapidPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RL_RAPID_PRESSURE)) < NotificationPauseTime) ? true : false;

        isPauseRRPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RR_PRESSURE)) < NotificationPauseTime) ? true : false;
        isPauseRRTemperatureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RR_TEMPERATURE)) < NotificationPauseTime) ? true : false;
        isPauseRRBatteryNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RR_BATTERY)) < NotificationPauseTime) ? true : false;
        isPauseRRRapidPressureNotification = ((currentTime - TpmsManagerService.sInstance.getNotificationEventPauseTime(TPMS_NOTIFICATION_ID_RR_RAPID_PRESSURE)) < NotificationPauseTime) ? true : false;
    }

    /**
     * Replaces the event list with one code for each failing category at this position, in the
     * order pressure, temperature, battery. Positions outside 0 to 3 leave it empty. For example,
     * position 3 with low pressure and low battery gives [12, 14].
     */
    private void addTireEvent(int position, boolean pressureOK, boolean temperatureOK, boolean batteryOK) {
        Log.d(TAG,"addTireEvent, position = " + position + ", pressureOK = " + pressureOK + ", temperatureOK = " + temperatureOK + ", batteryOK = " + batteryOK);
        mNotificationEvents = new ArrayList<>();
        if (position == 0) {
            if (!pressureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_FL_PRESSURE);
            }
            if (!temperatureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_FL_TEMPERATURE);
            }
            if (!batteryOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_FL_BATTERY);
            }
        }

        if (position == 1) {
            if (!pressureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_FR_PRESSURE);
            }
            if (!temperatureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_FR_TEMPERATURE);
            }
            if (!batteryOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_FR_BATTERY);
            }
        }

        if (position == 2) {
            if (!pressureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_RL_PRESSURE);
            }
            if (!temperatureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_RL_TEMPERATURE);
            }
            if (!batteryOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_RL_BATTERY);
            }
        }

        if (position == 3) {
            if (!pressureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_RR_PRESSURE);
            }
            if (!temperatureOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_RR_TEMPERATURE);
            }
            if (!batteryOK) {
                mNotificationEvents.add(TPMS_NOTIFICATION_ID_RR_BATTERY);
            }
        }
    }

    /**
     * Replaces the event list with the single rapid-pressure code for the position, such as 7 for
     * position 1. Any other position leaves the list empty.
     */
    private void addTireRapidPressureEvent(int position) {
        Log.d(TAG,"addTireRapidPressureEvent, position = " + position);
        mNotificationEvents = new ArrayList<>();
        if (position == 0) {
            mNotificationEvents.add(TPMS_NOTIFICATION_ID_FL_RAPID_PRESSURE);
        } else if (position == 1) {
            mNotificationEvents.add(TPMS_NOTIFICATION_ID_FR_RAPID_PRESSURE);
        } else if (position == 2) {
            mNotificationEvents.add(TPMS_NOTIFICATION_ID_RL_RAPID_PRESSURE);
        } else if (position == 3) {
            mNotificationEvents.add(TPMS_NOTIFICATION_ID_RR_RAPID_PRESSURE);
        }
    }

    /**
     * Returns true only when every failing category at the position is paused. Each failing,
     * unpaused category adds one to the counter. For example, FL with low pressure (paused) and
     * high temperature (not paused) gives a counter of 1, so the result is false and the warning
     * is sent. With nothing failing, the counter stays 0 and the result is true. Positions outside
     * 0 to 3 return false.
     */
    private boolean isNotificationPauseStatus(int position, boolean pressureOK, boolean temperatureOK, boolean batteryOK) {
        Log.d(TAG,"checkNotificationPauseStatus, pressureOK = " + pressureOK);
        Log.d(TAG,"checkNotificationPauseStatus, temperatureOK = " + temperatureOK);
        Log.d(TAG,"checkNotificationPauseStatus, batteryOK = " + batteryOK);
        if (position == 0) {
            int counter = 0;
            Log.d(TAG,"checkNotificationPauseStatus, isPauseFLPressureNotification = " + isPauseFLPressureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseFLTemperatureNotification = " + isPauseFLTemperatureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseFLBatteryNotification = " + isPauseFLBatteryNotification);
            if (!pressureOK && !isPauseFLPressureNotification) {
                counter++;
            }
            if (!temperatureOK && !isPauseFLTemperatureNotification) {
                counter++;
            }
            if (!batteryOK && !isPauseFLBatteryNotification) {
                counter++;
            }
            return counter <= 0;
        }

        if (position == 1) {
            int counter = 0;
            Log.d(TAG,"checkNotificationPauseStatus, isPauseFRPressureNotification = " + isPauseFRPressureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseFRTemperatureNotification = " + isPauseFRTemperatureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseFRBatteryNotification = " + isPauseFRBatteryNotification);
            if (!pressureOK && !isPauseFRPressureNotification) {
                counter++;
            }
            if (!temperatureOK && !isPauseFRTemperatureNotification) {
                counter++;
            }
            if (!batteryOK && !isPauseFRBatteryNotification) {
                counter++;
            }
            return counter <= 0;
        }

        if (position == 2) {
            int counter = 0;
            Log.d(TAG,"checkNotificationPauseStatus, isPauseRLPressureNotification = " + isPauseRLPressureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseRLTemperatureNotification = " + isPauseRLTemperatureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseRLBatteryNotification = " + isPauseRLBatteryNotification);
            if (!pressureOK && !isPauseRLPressureNotification) {
                counter++;
            }
            if (!temperatureOK && !isPauseRLTemperatureNotification) {
                counter++;
            }
            if (!batteryOK && !isPauseRLBatteryNotification) {
                counter++;
            }
            return counter <= 0;
        }

        if (position == 3) {
            int counter = 0;
            Log.d(TAG,"checkNotificationPauseStatus, isPauseRRPressureNotification = " + isPauseRRPressureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseRRTemperatureNotification = " + isPauseRRTemperatureNotification);
            Log.d(TAG,"checkNotificationPauseStatus, isPauseRRBatteryNotification = " + isPauseRRBatteryNotification);
            if (!pressureOK && !isPauseRRPressureNotification) {
                counter++;
            }
            if (!temperatureOK && !isPauseRRTemperatureNotification) {
                counter++;
            }
            if (!batteryOK && !isPauseRRBatteryNotification) {
                counter++;
            }
            return counter <= 0;
        }

        return false;
    }

    /**
     * Reads the static rapid-pressure flag for the position, which checkPauseStatus must have
     * refreshed first. Positions outside 0 to 3 are never paused.
     */
    private boolean isRapidPressureNotificationPause(int position) {
        Log.d(TAG,"isRapidPressureNotificationPause, position = " + position);
        if (position == 0) {
            if (isPauseFLRapidPressureNotification) {
                return true;
            }
        } else if (position == 1) {
            if (isPauseFRRapidPressureNotification) {
                return true;
            }
        } else if (position == 2) {
            if (isPauseRLRapidPressureNotification) {
                return true;
            }
        } else if (position == 3) {
            if (isPauseRRRapidPressureNotification) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any ongoing speech is stopped even when speech is muted. The sensor warning is spoken only
     * with notification permission and getMuteType() returning 0.
     */
    public void sensorNoDataNotification(SensorDataFromBLE dataFromBLE) {
        Log.d(TAG,"sensorNoDataNotification");
        String title = dataFromBLE.vehicleName + " " + mContext.getString(R.string.tpms_notification_title_abnormal);
        String description = mContext.getString(R.string.tpms_notification_sensor_waring);
        if (TTSManager.getInstance(mContext).isSpeaking()) {
            TTSManager.getInstance(mContext).stopTts();
        }
        if (mService.checkNotificationPermission() && TpmsManagerService.sInstance.getMuteType() == 0) {
            TTSManager.getInstance(mContext).speak(R.string.tpms_notification_sensor_waring);
        }

        // Tells the service the no-data warning has been raised, the same flag
        // handleCheckCompleteData sets once all tires have reported.
        mService.mSensorNoDataCalled = true;

        sendNotificationSensorNotWork(0, title, description);
    }

    /**
     * Posts under the fixed NOTIFICATION_TIRE_WARNING id, so only the latest warning is visible,
     * and makes the service foreground with it. getPendingIntent runs while the builder chain is
     * evaluated, so the event list must already be set.
     */
    private void sendNotification(int notificationId, String title, String description) {
        Log.d(TAG, "sendNotification, warningTitle = " + title);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID_TPMS_WARNING)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_icon_dvr)
                .setContentIntent(getPendingIntent())
                .build();
        mNotificationManager.notify(NOTIFICATION_TIRE_WARNING, notification);
        mService.startForeground(NOTIFICATION_TIRE_WARNING, notification);
    }

    /**
     * Has no content intent, so tapping it opens nothing. It uses its own id, so it does not
     * replace the tire warning.
     */
    private void sendNotificationSensorNotWork(int notificationId, String title, String description) {
        Log.d(TAG, "sendNotification, warningTitle = " + title);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID_TPMS_WARNING)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_icon_dvr)
                .build();
        mNotificationManager.notify(NOTIFICATION_TIRE_NOT_WORKING, notification);
        mService.startForeground(NOTIFICATION_TIRE_NOT_WORKING, notification);
    }

    /**
     * Rapid loss is checked only against that position's rapid-pressure pause flag, not the
     * pressure, temperature or battery flags. The text is the position name, the rapid-relief
     * phrase and the error word, joined by spaces. An unknown position leaves the name empty, so
     * the text starts with a space.
     */
    public void sendNotificationPressureRapidReliefError(SensorDataFromBLE dataFromBLE) {
        Log.d(TAG,"sendNotificationPressureRapidReliefError");
        checkPauseStatus();
        String title = dataFromBLE.vehicleName + " " + mContext.getString(R.string.tpms_notification_title_abnormal);
        StringBuilder strBuilder = new StringBuilder();
        switch (dataFromBLE.sensorPos) {
            case 0:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_front_left));
                break;
            case 1:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_front_right));
                break;
            case 2:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_rear_left));
                break;
            case 3:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_rear_right));
                break;
        }
        strBuilder.append(" ");
        strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_pressure_rapid_relief));
        strBuilder.append(" ");
        strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_error));
        addTireRapidPressureEvent(dataFromBLE.sensorPos);
        if (!isRapidPressureNotificationPause(dataFromBLE.sensorPos)) {
            // Unlike handleCheckCompleteData, this path interrupts any ongoing speech so the
            // rapid-loss alert is heard at once. It speaks only with notification permission.
            if (mService.getMuteType() == 0) {
                if (TTSManager.getInstance(mContext).isSpeaking()) {
                    TTSManager.getInstance(mContext).stopTts();
                }
                if (mService.checkNotificationPermission()) {
                    TTSManager.getInstance(mContext).speak(strBuilder.toString());
                }
            }
            sendNotification(0, title, strBuilder.toString());
        }
    }

    /**
     * Builds the position name, then the pressure, battery and temperature words, then the error
     * word. A category is left out when it is OK or when its pause flag for this position is set.
     * For example, FR with low pressure (not paused) and high temperature (paused) gives the FR
     * name, the pressure word and the error word.
     */
    private String getErrorNotificationContentText(SensorDataFromBLE dataFromBLE, boolean temperatureOK, boolean pressureOK) {
        StringBuilder strBuilder = new StringBuilder();
        switch (dataFromBLE.sensorPos) {
            case 0:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_front_left));
                break;
            case 1:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_front_right));
                break;
            case 2:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_rear_left));
                break;
            case 3:
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_tire_rear_right));
                break;
        }
        strBuilder.append(" ");
        if (!pressureOK) {
            if (!isPauseFLPressureNotification && dataFromBLE.sensorPos == 0) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_pressure));
                strBuilder.append(" ");
            }
            if (!isPauseFRPressureNotification && dataFromBLE.sensorPos == 1) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_pressure));
                strBuilder.append(" ");
            }
            if (!isPauseRLPressureNotification && dataFromBLE.sensorPos == 2) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_pressure));
                strBuilder.append(" ");
            }
            if (!isPauseRRPressureNotification && dataFromBLE.sensorPos == 3) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_pressure));
                strBuilder.append(" ");
            }
        }
        // Battery is read from the sensor data rather than a parameter, so it matches the
        // batteryOK value computed by the caller.
        if (dataFromBLE.lowBattery) {
            if (!isPauseFLBatteryNotification && dataFromBLE.sensorPos == 0) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_battery));
                strBuilder.append(" ");
            }
            if (!isPauseFRBatteryNotification && dataFromBLE.sensorPos == 1) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_battery));
                strBuilder.append(" ");
            }
            if (!isPauseRLBatteryNotification && dataFromBLE.sensorPos == 2) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_battery));
                strBuilder.append(" ");
            }
            if (!isPauseRRBatteryNotification && dataFromBLE.sensorPos == 3) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_battery));
                strBuilder.append(" ");
            }
        }
        if (!temperatureOK) {
            if (!isPauseFLTemperatureNotification && dataFromBLE.sensorPos == 0) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_temperature));
                strBuilder.append(" ");
            }
            if (!isPauseFRTemperatureNotification && dataFromBLE.sensorPos == 1) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_temperature));
                strBuilder.append(" ");
            }
            if (!isPauseRLTemperatureNotification && dataFromBLE.sensorPos == 2) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_temperature));
                strBuilder.append(" ");
            }
            if (!isPauseRRTemperatureNotification && dataFromBLE.sensorPos == 3) {
                strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_temperature));
                strBuilder.append(" ");
            }
        }
        strBuilder.append(mContext.getResources().getString(R.string.tpms_notification_error));
        return strBuilder.toString();
    }

    /**
     * Sets mAllTireWorking to true only when every registered tire has reported at least once, and
     * stops at the first one that has not. An empty map gives true.
     */
    private void checkAllTireWorked() {
        Log.d(TAG,"checkAllTireWorked");
        boolean allTireWorking = true;
        Iterator<Map.Entry<Integer, Boolean>> iterator = mTireWorkedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if (!entry.getValue()) {
                Log.d(TAG, "checkAllTireWorked, find tire not work: " + entry.getKey());
                allTireWorking = false;
                break;
            }
        }
        mAllTireWorking = allTireWorking;
    }

    /**
     * An empty map counts as all normal. Reached from handleCheckCompleteData, the map always
     * holds at least the reporting tire.
     */
    private void checkAllTire() {
        Log.d(TAG,"checkAllTire");
        boolean allTireNormal = true;
        Iterator<Map.Entry<Integer, Boolean>> iterator = mTireStatusMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if (!entry.getValue()) {
                Log.d(TAG, "checkAllTire, find abnormal tire: " + entry.getKey());
                allTireNormal = false;
                break;
            }
        }

        // The notification and voice appear only on the transition from abnormal to normal, and
        // only with notification permission and speech enabled. Otherwise the state still latches
        // below without any announcement.
        if (!mAllTireNormal && allTireNormal) {
            Log.d(TAG,"checkAllTire, all tire are normal, sendAllTireNormalNotification");
            if (mService.checkNotificationPermission() && (mService.getMuteType() == 0)) {
                sendAllTireNormalNotification();
                if (TTSManager.getInstance(mContext).isSpeaking()) {
                    TTSManager.getInstance(mContext).stopTts();
                }
                TTSManager.getInstance(mContext).speak(R.string.tpms_notification_tire_ok_voice);
            }
        }

        // Once every tire is normal, the service clears all stored pauses, so any later fault
        // warns again right away.
        if (allTireNormal) {
            TpmsManagerService.sInstance.cancelAllNotificationPause();
        }
        mAllTireNormal = allTireNormal;
    }

    /**
     * Removing all notifications first clears stale warnings. Posting under id 10 then keeps the
     * service in the foreground with the good-news notification.
     */
    private void sendAllTireNormalNotification() {
        Log.d(TAG, "sendAllTireNormalNotification");
        mNotificationManager.cancelAll();
        String title = mContext.getString(R.string.tpms_notification_title_normal);
        String description = mContext.getString(R.string.tpms_notification_tire_ok);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID_TPMS_WARNING)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_icon_dvr)
                .build();
        mNotificationManager.notify(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL, notification);
        // On Android 14 and later, an app that targets that level must give the foreground service
        // type when starting in the foreground. Older combinations use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && mContext.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            mService.startForeground(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            mService.startForeground(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL, notification);
        }
    }

    /**
     * Shares id 10 with the all-normal notification, so the two replace each other and keep the
     * service in the foreground the same way.
     */
    public void sendTPMSReadyNotification(){
        Log.d(TAG,"sendTPMSReadyNotification");
        mNotificationManager.cancelAll();
        String title = mContext.getString(R.string.tpms_ready_dialog_title);
        String description = mContext.getString(R.string.tpms_ready_dialog_msg);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID_TPMS_WARNING)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_icon_dvr)
                .build();
        mNotificationManager.notify(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && mContext.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            mService.startForeground(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else{
            mService.startForeground(NOTIFICATION_ID_TPMS_ALL_TIRE_NORMAL, notification);
        }
    }

    /**
     * Passing true to stopForeground also removes the foreground notification, together with all
     * others cancelled just before.
     */
    public void destroy() {
        Log.d(TAG,"destroy");
        mNotificationManager.cancelAll();
        mService.stopForeground(true);
    }

    // Unique key per vehicle and tire position
    private int getNotificationId(int vehicleId, int sensorPosition) {
        // Each vehicle gets a block of 100 keys. For example, vehicle 3 at position 2 gives 302,
        // and positions 0 to 3 never collide within one vehicle.
        return vehicleId * 100 + sensorPosition;
    }
}
