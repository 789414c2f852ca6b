package com.privomex.jetcam2.AppInfo;

/**
 * App-wide settings shown and changed by the setting list. They live for the process only, apart
 * from autoDownloadSizeLimit, which BasePresenter.initCfg reads back from AppSharedPreferences.
 */
public class AppInfo {
    public static boolean autoDownloadAllow = false;
    /**
     * In GB.
     */
    public static float autoDownloadSizeLimit = 1.0f;
    public static boolean disableAudio = false;
    public static boolean youtubeLive = false;
}
