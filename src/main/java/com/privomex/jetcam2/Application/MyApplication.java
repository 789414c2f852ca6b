/*
 * Tracks every activity of the app through one lifecycle listener registered in onCreate, and
 * shares its state through static fields. The listener counts activities created minus destroyed,
 * and when that count falls to zero outside a configuration change it stops DVRService and has the
 * Wi‑Fi controller forget its network. It also keeps public static "resumed" flags for several
 * screens, setting them on resume and clearing most of them on pause. On every resume or pause it
 * reports a boolean to the single registered ActivityChangeCallback. On stop it finishes certain
 * screens depending on those flags.
 */
package com.privomex.jetcam2.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.TPMSActivity;
import com.privomex.jetcam2.Tools.WifiControllerV2;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.tencent.bugly.crashreport.CrashReport;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    /**
     * Assigned in onCreate, so getInstance returns null before the platform has created the
     * application.
     */
    private static MyApplication instance;
    private static Context context;
    private LifecycleCallbacks mLifecycleCallbacks;
    /**
     * Holds one listener only; each registerResumeCallback call replaces the previous one, and
     * null turns notifications off.
     */
    private ActivityChangeCallback mResumeCallback;
    private static final String TAG = MyApplication.class.getSimpleName();
    /**
     * Written by the lifecycle callbacks below and readable by any class; lifecycle callbacks run
     * on the main thread.
     */
    public static boolean mMainActivityResumed;
    public static boolean mTPMSActivityResumed;
    public static boolean mFirstUsedActivityResumed;
    /**
     * Read in onActivityStopped: while it is false, a stopped TPMSActivity is finished.
     */
    public static boolean mCaptureActivityResumed;
    public static boolean mDVRConnectionErrorActivityResume;
    public static boolean isVolvoDVR = true;


    public MyApplication() {

    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static fields are filled before the listener is registered, so they are set by the time
        // any activity callback runs.
        this.instance = this;
        context = getApplicationContext();
        FirebaseApp.initializeApp(this);

        mLifecycleCallbacks = new LifecycleCallbacks();
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);

    }

    private void initBuglyCrash() {
        Log.d(TAG, "initBuglyCrash");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

    }

    public static Context getContext() {
        return context;
    }

    /**
     * Runs when the counter goes from 0 to 1 and only logs.
     */
    public void onFirstActivityCreated() {
        Log.i(TAG, "onFirstActivityCreated");
    }

    /**
     * Runs when the counter drops to zero outside a configuration change. getInstance is called a
     * second time after the null check.
     */
    public void onLastActivityDestroyed() {
        Log.i(TAG, "onLastActivityDestroyed");
        stopService(new Intent(getApplicationContext(), DVRService.class));
        if (WifiControllerV2.getInstance(getApplicationContext()) != null)
            WifiControllerV2.getInstance(getApplicationContext()).forgetWifi(true);
    }

    /**
     * Receives true only right after MainActivity or TPMSActivity resumes; every pause and every
     * other resume reports false.
     */
    public interface ActivityChangeCallback {
        void MainResume(boolean mainResume);
    }

    public void registerResumeCallback(ActivityChangeCallback mResumeCallback) {
        this.mResumeCallback = mResumeCallback;
    }


    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Goes up in onActivityCreated and down in onActivityDestroyed, so it counts live activity
         * instances across the whole app.
         */
        private int mActivityCounter = 0;


        public boolean isAnyActivityExisted() {
            return mActivityCounter > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.v(TAG, "onActivityCreated, activity.getLocalClassName=" + activity.getLocalClassName());
            // Also fires again when the only activity is recreated after rotation, because its
            // destroy step first brought the counter to 0.
            if (mActivityCounter == 0)
                onFirstActivityCreated();
            mActivityCounter++;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.v(TAG, "onActivityDestroyed, activity.getLocalClassName=" + activity.getLocalClassName());
            mActivityCounter--;
            // Rotating a sole activity drops the count 1 to 0, but isChangingConfigurations is
            // true, so the service and Wi‑Fi are kept; the next create raises it to 1.
            if (mActivityCounter <= 0 && !activity.isChangingConfigurations()) {
                onLastActivityDestroyed();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.v(TAG, "onActivityPaused, activity=" + activity.getComponentName().getClassName());
            // Screens are matched by fully qualified class name against the component that was
            // paused.
            if (activity.getComponentName().getClassName().equals(MainActivity.class.getName()))
                mMainActivityResumed = false;
            if (activity.getComponentName().getClassName().equals(TPMSActivity.class.getName()))
                mTPMSActivityResumed = false;

            if (activity.getComponentName().getClassName().equals(DVRConnectionErrorActivity.class.getName()))
                mDVRConnectionErrorActivityResume = false;

            // The matching flag was just cleared, so every pause reports false; pausing
            // MainActivity gives mMainActivityResumed false, then MainResume(false).
            if (mResumeCallback != null) {
                if (activity.getComponentName().getClassName().equals(MainActivity.class.getName())) {
                    mResumeCallback.MainResume(mMainActivityResumed);
                } else if (activity.getComponentName().getClassName().equals(TPMSActivity.class.getName())) {
                    mResumeCallback.MainResume(mTPMSActivityResumed);
                } else mResumeCallback.MainResume(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.v(TAG, "onActivityResumed, activity=" + activity.getComponentName().getClassName());
            if (activity.getComponentName().getClassName().equals(MainActivity.class.getName()))
                mMainActivityResumed = true;
            if (activity.getComponentName().getClassName().equals(TPMSActivity.class.getName()))
                mTPMSActivityResumed = true;

            if (activity.getComponentName().getClassName().equals(FirstUsedSettingActivity.class.getName()))
                mFirstUsedActivityResumed = true;

            if (activity.getComponentName().getClassName().equals(DVRConnectionErrorActivity.class.getName()))
                mDVRConnectionErrorActivityResume = true;

            // Resuming MainActivity or TPMSActivity reports true; any other resumed screen reports
            // false.
            if (mResumeCallback != null) {
                if (activity.getComponentName().getClassName().equals(MainActivity.class.getName())) {
                    mResumeCallback.MainResume(mMainActivityResumed);
                } else if (activity.getComponentName().getClassName().equals(TPMSActivity.class.getName())) {
                    mResumeCallback.MainResume(mTPMSActivityResumed);
                } else {
                    mResumeCallback.MainResume(false);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.v(TAG, "onActivityStopped, activity=" + activity.getComponentName().getClassName());


            // A stopped TPMSActivity is finished unless mCaptureActivityResumed is true.
            if (activity.getComponentName().getClassName().equals(TPMSActivity.class.getName())) {
                if (!mCaptureActivityResumed) {
                    Log.d(TAG, "leave app, finish TPMSActivity");
                    activity.finish();
                }
            }

            // This class sets mFirstUsedActivityResumed true when that screen resumes and never
            // clears it.
            if (activity.getComponentName().getClassName().equals(FirstUsedSettingActivity.class.getName())) {
                if (!mFirstUsedActivityResumed) {
                    Log.d(TAG, "leave app, finish TPMSActivity");
                    activity.finish();
                }
            }

            if (activity.getComponentName().getClassName().equals(DVRConnectionErrorActivity.class.getName())) {
                // Requires DVRConnectionErrorActivity.sInstance to be set; the screen is finished
                // only when sync has not failed and its resume flag is still true.
                if (!DVRConnectionErrorActivity.sInstance.isSyncFail()) {
                    if (mDVRConnectionErrorActivityResume) {
                        Log.d(TAG, "leave app, finish DVRConnectionErrorActivity");
                        activity.finish();
                    }
                }
            }
        }
    }

}
