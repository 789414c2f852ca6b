/*
 * Declares the calls a presenter makes to drive the live preview screen: showing, hiding and
 * re-iconing the status indicators, starting and stopping the stream, zoom, the setting menu, the
 * capture-mode popup and its radio buttons, recording and delayed-capture times, decode timing and
 * an auto-download thumbnail. Most members are one-way setters. A few getters (zoom progress,
 * maximum zoom rate, setup menu visibility) let the presenter read the screen's current state
 * before it picks its next setter call.
 */
package com.privomex.jetcam2.View.Interface;

import android.graphics.Bitmap;

import com.privomex.jetcam2.Adapter.SettingListAdapter;
import com.privomex.jetcam2.Listener.OnDecodeTimeListener;

/**
 * View contract of the live preview screen, driven by PreviewPresenter. Visibility arguments go
 * straight to View.setVisibility.
 */
public interface PreviewView {

    /**
     * Told when the preview mode changes.
     */
    interface PreviewState {
        /**
         * The int is passed through as is. This interface gives no meaning to its values.
         */
        void onPreviewModeChanged(int previewMode);
    }

    void setPreviewVisibility(int visibility);

    void setWbStatusVisibility(int visibility);

    void setBurstStatusVisibility(int visibility);

    void setWifiStatusVisibility(int visibility);

    void setWifiIcon(int resId);

    void setBatteryStatusVisibility(int visibility);

    void setBatteryIcon(int resId);

    void settimeLapseModeVisibility(int visibility);

    void settimeLapseModeIcon(int resId);

    void setSlowMotionVisibility(int visibility);

    void setCarModeVisibility(int visibility);

    void setRecordingTimeVisibility(int visibility);

    void setCaptureBtnBackgroundResource(int resId);

    void setRecordingTime(String recordingTime);

    void setBurstStatusIcon(int resId);

    void setWbStatusIcon(int resId);

    void setUpsideVisibility(int visibility);

    void startMPreview();

    void stopMPreview();

    void setCaptureBtnEnability(boolean enabled);

    void showZoomView();

    void setMaxZoomRate(int rate);

    /**
     * Read together with getZoomViewMaxZoomRate so the presenter can work out a new progress value
     * and send it back through updateZoomViewProgress.
     */
    int getZoomViewProgress();

    int getZoomViewMaxZoomRate();

    void updateZoomViewProgress(int progress);

    void setSettingMenuListAdapter(SettingListAdapter settingListAdapter);

    /**
     * Returns the same kind of visibility constant that setSetupMainMenuVisibility takes, so a
     * caller can read it and flip it.
     */
    int getSetupMainMenuVisibility();

    void setSetupMainMenuVisibility(int visibility);

    void setSupportPreviewTxvVisibility(int visibility);

    void setPvModeBtnBackgroundResource(int resId);

    /**
     * Opens the mode popup. The three radio-button setters below fill it, and dismissPopupWindow
     * closes it.
     */
    void showPopupWindow(int mode);

    void setTimepLapseRadioBtnVisibility(int visibility);

    void setCaptureRadioBtnVisibility(int visibility);

    void setVideoRadioBtnVisibility(int visibility);

    void setTimepLapseRadioChecked(boolean isChecked);

    void setCaptureRadioBtnChecked(boolean isChecked);

    void setVideoRadioBtnChecked(boolean isChecked);

    void dismissPopupWindow();

    void setCameraSwitchLayoutVisibility(int visibility);

    /**
     * The argument tells whether the device is recording now.
     */
    void changeRecordingStatus(boolean visibility);

    void setDelayCaptureTextTime(String time);

    void setDelayCaptureLayoutVisibility(int visibility);

    void setYouTubeLiveLayoutVisibility(int visible);

    void setYouTubeBtnTxv(int resId);

    /**
     * Unlike the int visibility setters, this one and setSettingBtnVisible take a boolean, not a
     * View visibility constant.
     */
    void setBackBtnVisibility(boolean visible);

    void setSettingBtnVisible(boolean visible);

    void setActionBarTitle(int titleRes);

    void setPreviewInfo(String info);

    void setDecodeTimeTxv(String decodeTime);

    void setDecodeInfo(String info);

    void setAutoDownloadBitmap(Bitmap bitmap);

    void setAutoDownloadVisibility(int visibility);

    /**
     * Lets the presenter hand the view a listener for decode-time events. The shown code does not
     * say who fires it.
     */
    void setOnDecodeTimeListener(OnDecodeTimeListener listener);

    void setDecodeTimeLayoutVisibility(int visibility);
}
