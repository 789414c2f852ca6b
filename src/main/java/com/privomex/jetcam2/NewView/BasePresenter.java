package com.privomex.jetcam2.NewView;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.privomex.jetcam2.AppInfo.AppInfo;
import com.privomex.jetcam2.AppInfo.AppSharedPreferences;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;

import java.util.List;

/**
 * Base of the presenters: holds the activity they work for and ties it to the app-wide state in
 * GlobalInfo and AppInfo.
 */
public class BasePresenter {
    private Activity activity;

    public BasePresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads the saved settings into AppInfo, so they are in place before the view is filled.
     */
    public void initCfg() {
        String sizeLimit = AppSharedPreferences.readDataByName(activity, "autoDownloadSizeLimit");
        if (sizeLimit != null) {
            AppInfo.autoDownloadSizeLimit = Float.parseFloat(sizeLimit);
        }
    }

    /**
     * Makes this presenter's activity the one app-wide dialogs are built on.
     */
    public void submitAppInfo() {
        GlobalInfo.getInstance().setCurrentApp(activity);
    }

    /**
     * True when none of the app's activities is in the foreground any more.
     */
    public boolean isAppBackground() {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(activity.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * Undoes submitAppInfo, unless another activity has been submitted since.
     */
    public void removeActivity() {
        if (GlobalInfo.getInstance().getCurrentApp() == activity) {
            GlobalInfo.getInstance().setCurrentApp(null);
        }
    }

    public void finishActivity() {
        activity.finish();
    }

    public void redirectToAnotherActivity(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity));
    }
}
