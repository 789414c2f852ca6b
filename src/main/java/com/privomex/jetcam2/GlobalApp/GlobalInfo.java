package com.privomex.jetcam2.GlobalApp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.privomex.jetcam2.DVRStatus.DVRService;

/**
 * App-wide state: the activity dialogs are built on and the two thumbnail caches, which
 * MultiPbPresenter and LruCacheTool create.
 */
public class GlobalInfo {
    private static GlobalInfo instance;
    public LruCache<String, Bitmap> mLruCache;
    public LruCache<String, Bitmap> mLruCacheForLocalFiles;
    private Activity currentApp;

    public static synchronized GlobalInfo getInstance() {
        if (instance == null) {
            instance = new GlobalInfo();
        }
        return instance;
    }

    /**
     * Null until an activity is set, and again after BasePresenter.removeActivity for that activity.
     */
    public Activity getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(Activity activity) {
        this.currentApp = activity;
    }

    /**
     * The SSID of the Wi-Fi the DVR was reached on, without the quotes Android adds. Null before
     * the first connection.
     */
    public String getSsid() {
        if (DVRService.WIFI_SSID == null) {
            return null;
        }
        return DVRService.WIFI_SSID.replaceAll("\"", "");
    }
}
