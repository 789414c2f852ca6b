package com.privomex.jetcam2.Listener;

/**
 * Told when a setting dialog has stored a new value, so the setting list can be refreshed.
 */
public interface OnSettingCompleteListener {
    void onOptionSettingComplete();

    void settingTimeLapseModeComplete(int curMode);

    void settingVideoSizeComplete();
}
