package com.privomex.jetcam2.NewView;

import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpResponsePlayback;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.LruCacheTool;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;
import java.util.ArrayList;
import java.util.Timer;

public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle,
        MultiPbDVRFragmentPresenter.Callback,
        MultiPbLocalFragmentPresenter.Callback,
        MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    private static final String TAG = "PlayBackFragment";

    /**
     * Static, so it is shared by every instance. leaveDVRFragment clears it.
     */
    public static boolean IS_ENTER_PLAYBACK = false;

    public boolean mNeedRefreshDVRFileList = false;
    public boolean mLoadingList = false;
    private MoreDialog mMoreDialog;
    private CustomViewPager mViewPager;
    private TabLayout mTabLayoutStorageDevice;
    private CallbackNotifiyMainActivty mCallback;
    private MultiPbPresenter mMultiPbPresenter;

    private ImageButton mSelectBtn;
    private TextView mSelectedNumTxv;
    private LinearLayout mMultiPbEditLayout;
    private ImageButton mUserSaveBtn;
    private ImageButton mDownloadBtn;
    private VideoPlayingView mVideoPlayingView;
    private ImageView mShowPhoto;
    private SeekBar mSeekBar;
    private LinearLayout mVideoControlBar;
    private RelativeLayout mGsensorMeterBg;
    private ImageView mGsensorMeterPoint;
    private Timer timer ;
    private Timer trimVideoTimer;

    private Timer timerCompleteVideo;
    private boolean mLaunchLocalPlayback = false;
    private ShowLoadingViewHandler mShowLoadingViewHandler;

    public boolean isTrimVideo = false;

    @Override
    public int getMultiPbLocalFragmentViewMode() {
        return mMultiPbPresenter.mMultiPbLocalFragmentViewMode;
    }

    @Override
    public int getMultiPbLocalFragmentViewFilter() {
        return mMultiPbPresenter.mMultiPbLocalFragmentViewFilter;
    }

    @Override
    public int getMultiPbDVRFragmentViewMode() {
        return mMultiPbPresenter.mMultiPbDVRFragmentViewMode;
    }

    @Override
    public int getMultiPbDVRFragmentViewFilter() {
        return mMultiPbPresenter.mMultiPbDVRFragmentViewFilter;
    }

    public interface CallbackNotifiyMainActivty {
        void enableTableLayout(boolean enable);
    }

    public void leaveDVRFragmentByShare(){
        if(mHttpRequestManager != null){
            Log.d(TAG, "leaveDVRFragmentByShare, "
                    + "CURRENT_DVR_HAS_SD_CARD_ISSUE = " + DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE);

            // request id -1: leaving playback, the response is not handled
            if(DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE){
                mHttpRequestManager.request(-1, HttpRequestSetting.getDeviceOperationModeUrl("01"));
            }
            else{
                mHttpRequestManager.request(-1, HttpRequestSetting.getDeviceOperationModeUrl("11"));
            }
        }
    }

    public void leaveDVRFragment(){
        // Cleanup runs in this order: the flag is cleared, the download stopped, the dialog
        // closed, the trim view closed, the timers cancelled, the video stopped, the loading view
        // handler sent message 1, and the fragment cleared.
        IS_ENTER_PLAYBACK = false;
        stopDownload();
        MyProgressDialog.closeProgressDialog();
        if(isTrimVideo){
            openTrimView(false);
        }
        if(trimVideoTimer != null) trimVideoTimer.cancel();
        if (timerCompleteVideo != null)timerCompleteVideo.cancel();
        if(timer != null) timer.cancel();

        if(mVideoPlayingView != null){
            mVideoPlayingView.stopPlaying();
            cancelSeekBar();
        }
        if(mShowLoadingViewHandler != null){
            mShowLoadingViewHandler.sendEmptyMessage(1);
        }

        clearDVRFragment();
    }

    public void quitEditMode(){
        mMultiPbPresenter.quitEditMode();
        enableBtnMore(true);
    }

    @Override
    public void refreshDVRFragmentComplete(boolean isSyncSuccess){
        Log.d(TAG, "refreshDVRFragmentComplete, enableBtnMore and enableTableLayout");
        mLoadingList = false;
        enableTableLayout(true);
        // On a failed sync the tabs are unlocked but the More button stays disabled.
        if(isSyncSuccess == false){
            Log.e(TAG, "refreshDVRFragmentComplete, sync fail, do not enableBtnMore");
            return;
        }
        enableBtnMore(true);
        if(mMoreDialog != null && mMoreDialog.isShowing()){
            RelativeLayout editLayout = mMoreDialog.findViewById(R.id.edit_btn);
            ImageView editImage = mMoreDialog.findViewById(R.id.edit_btn_image);

            RelativeLayout viewModeLayout = mMoreDialog.findViewById(R.id.view_mode_btn);
            ImageView viewModeImage = mMoreDialog.findViewById(R.id.view_mode_btn_image);
            // With an empty DVR list only the edit entry is disabled. The view-mode entry keeps
            // its current state.
            if (mMultiPbPresenter.getDVRFileList().size() == 0) {
                editLayout.setClickable(false);
                editImage.setBackgroundResource(R.drawable.ic_icon_edit_disable);
                return;
            }

            editLayout.setClickable(true);
            editImage.setBackgroundResource(R.drawable.ic_icon_edit);

            viewModeLayout.setClickable(true);
            // View mode 0 shows the grid icon and any other mode shows the list icon.
            if(mMultiPbPresenter.mMultiPbDVRFragmentViewMode == 0) {
                viewModeImage.setBackgroundResource(R.drawable.ic_icon_grid_view);
            } else {
                viewModeImage.setBackgroundResource(R.drawable.ic_icon_list_view);
            }
        }
    }

    private HttpRequestManager mHttpRequestManager;

    /**
     * These are request ids passed to HttpRequestManager and handed back in requestFinish and
     * requestFail.
     */
    private static final int ACTION_QUERY_G_SENSOR_DATA = 0;
    private static final int ACTION_DO_PLAYBACK_SNAPSHOT = 1;

    @Override
    public void refreshLocalFragmentComplete(){
        Log.d(TAG, "refreshLocalFragmentComplete, enableBtnMore and enableTableLayout");
        mLoadingList = false;
        enableBtnMore(true);
        enableTableLayout(true);
        if(mMoreDialog != null && mMoreDialog.isShowing()){
            RelativeLayout editLayout = mMoreDialog.findViewById(R.id.edit_btn);
            ImageView editImage = mMoreDialog.findViewById(R.id.edit_btn_image);

            RelativeLayout viewModeLayout = mMoreDialog.findViewById(R.id.view_mode_btn);
            ImageView viewModeImage = mMoreDialog.findViewById(R.id.view_mode_btn_image);
            // With an empty local list both the edit and view-mode entries are disabled, using the
            // disabled icon for the current mode.
            if (mMultiPbPresenter.getLocalFileList().size() == 0) {
                editLayout.setClickable(false);
                editImage.setBackgroundResource(R.drawable.ic_icon_edit_disable);

                viewModeLayout.setClickable(false);
                if(mMultiPbPresenter.mMultiPbLocalFragmentViewMode == 0){
                    viewModeImage.setBackgroundResource(R.drawable.ic_icon_grid_view_disable);
                } else {
                    viewModeImage.setBackgroundResource(R.drawable.ic_icon_list_view_disable);
                }
                return;
            }

            editLayout.setClickable(true);
            editImage.setBackgroundResource(R.drawable.ic_icon_edit);

            viewModeLayout.setClickable(true);
            if(mMultiPbPresenter.mMultiPbLocalFragmentViewMode == 0){
                viewModeImage.setBackgroundResource(R.drawable.ic_icon_grid_view);
            } else { viewModeImage.setBackgroundResource(R.drawable.ic_icon_list_view); }
        }
    }

    @Override
    public void requestFinish(int iRequestAction, String response) {
        switch (iRequestAction){
            case ACTION_DO_PLAYBACK_SNAPSHOT:{
                int errorCode = 0;
                Log.d(TAG, "response = "+response);
                HttpResponsePlayback playback = new HttpResponsePlayback(response);
                int requestValidForRefresh = playback.getRequestValidOfPlaybackSnapShot();
                // Any non-zero value marks the DVR list for a refresh. This is set before the busy
                // check, so it also applies to a busy reply.
                if(requestValidForRefresh != 0){
                    mNeedRefreshDVRFileList = true;
                }
                // result "02": the device is busy taking a snapshot
                if(playback.getPlayBackSnapShotResult().equals("02")){
                    MyToast.show(getActivity(), R.string.snapshot_busy);
                    disableShutter(2000);
                    return;
                }
                String snapshotError = playback.getPlayBackSnapShotError();
                // Maps the device's snapshot error string to a local code. Codes 0, 4 and 5 share
                // the generic message. An unknown string becomes -1 and shows no toast.
                switch (snapshotError){
                    case "01":
                        errorCode = 1;
                        break;
                    case "02":
                        errorCode = 0;
                        break;
                    case "03":
                        errorCode = 2;
                        break;
                    case "04":
                        errorCode = 3;
                        break;
                    case "05":
                        errorCode = 4;
                        break;
                    case "06":
                        errorCode = 5;
                        break;
                    default:
                        errorCode = -1;
                        break;
                }
                switch (errorCode){
                    case 0:
                    case 4:
                    case 5:
                        MyToast.show(getActivity(), R.string.snapshot_error);
                        break;
                    case 1:
                        MyToast.show(getActivity(), R.string.sd_is_not_ready);
                        break;
                    case 2:
                        MyToast.show(getActivity(), R.string.dialog_sd_card_is_full);
                        break;
                    case 3:
                        MyToast.show(getActivity(), R.string.sd_error_files_too_many);
                        break;
                    default:{
                        break;
                    }
                }
            }
            break;
            case ACTION_QUERY_G_SENSOR_DATA:{
                HttpResponsePlayback playback = new HttpResponsePlayback(response);
                // The data is stored even when it is null.
                mPlayingVideoGSensorData = playback.getQueryFileUdataInformation();
                if (mPlayingVideoGSensorData != null){
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, mPlayingVideoGSensorData size:"
                            +mPlayingVideoGSensorData.size());
                }else{
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, mPlayingVideoGSensorData is null");
                }

                // The meter is shown only while a DVR video is on screen. Local playback never
                // shows it.
                if(mVideoPlayingView.getVisibility() == View.VISIBLE && !mLaunchLocalPlayback){
                    mGsensorMeterBg.setVisibility(View.VISIBLE);
                    mGsensorMeterPoint.setVisibility(View.VISIBLE);
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void requestFail(int iRequestAction, String response) {
        switch (iRequestAction){
            case ACTION_QUERY_G_SENSOR_DATA:{
                Log.e(TAG, "requestFail, ACTION_QUERY_G_SENSOR_DATA");
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        beGridMode();
        mMultiPbPresenter.submitAppInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The needle animation is ended before the presenter drops its cache and releases.
        clearAnimator();
        mMultiPbPresenter.isAppBackground();
        mMultiPbPresenter.clearCache();
        mMultiPbPresenter.release(false);
        mMultiPbPresenter.removeActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared LRU cache, not only this fragment's entries.
        if (LruCacheTool.getInstance() != null) {
            LruCacheTool.getInstance().clearCache();
        }
        mMultiPbPresenter.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void setViewPageAdapter(final FragmentPagerAdapter adapter) {
        // Posted to the UI thread because the presenter may call this from another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPager.setAdapter(adapter);
            }
        });
    }

    public void enableTableLayout(boolean enable){
        // The activity is notified before the tabs are locked or unlocked here.
        if(mCallback != null) mCallback.enableTableLayout(enable);

        if(enable){
            Log.w(TAG, "enableTableLayout, free page switching");
            // Child 0 of the TabLayout is the strip that holds one view per tab.
            LinearLayout tabStrip = (LinearLayout) mTabLayoutStorageDevice.getChildAt(0);
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(null);
            }
        } else{
            Log.w(TAG, "enableTableLayout, lock page switching");
            LinearLayout tabStrip = (LinearLayout) mTabLayoutStorageDevice.getChildAt(0);
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
                // A listener that returns true consumes every touch, so tabs cannot be tapped
                // while a list is loading. Setting it to null restores normal switching.
                tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void setViewPageCurrentItem(int index) {
        mViewPager.setCurrentItem(index);
    }

    @Override
    public void setSelectNumText(String text) {
        mSelectedNumTxv.setText(text);
    }

    @Override
    public void setSelectBtnVisibility(int visibility) {
        mSelectBtn.setVisibility(visibility);
    }

    @Override
    public void setSelectBtnIcon(int resId) {
        mSelectBtn.setImageResource(resId);
    }

    @Override
    public void setSelectNumTextVisibility(int visibility) {
        mSelectedNumTxv.setVisibility(visibility);
    }

    @Override
    public void setEditLayoutVisible(int visibility, int type) {
        mMultiPbEditLayout.setVisibility(visibility);

        // The buttons are changed only when the layout is shown. Hiding it leaves them as they
        // were.
        if(visibility == View.VISIBLE){
            // Local playback never offers download or user-save.
            if(mLaunchLocalPlayback){
                mDownloadBtn.setVisibility(View.GONE);
                mUserSaveBtn.setVisibility(View.GONE);
                return;
            }

            switch (type){
                case 0:{
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    // Filters 0, 1 and 4 allow user-save and filters 2 and 3 hide it. Any other
                    // filter leaves the button unchanged.
                    switch (getMultiPbDVRFragmentViewFilter()){
                        case 0:
                        case 1:
                            mUserSaveBtn.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                        case 3:
                            mUserSaveBtn.setVisibility(View.GONE);
                            break;
                        case 4:
                            mUserSaveBtn.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
                    break;
                case 1:{
                    mDownloadBtn.setVisibility(View.GONE);
                    mUserSaveBtn.setVisibility(View.GONE);
                }
                    break;
            }
        }
    }

    @Override
    public void quitEditModeCallback(){
        enableBtnMore(true);
    }

    public void loadMultiPbPresenter(){
        // The presenter is created once. Every call after that only reloads the pages.
        if (mMultiPbPresenter == null){
            Log.e(TAG ,"mMultiPbPresenter~~~~");
            mMultiPbPresenter = new MultiPbPresenter(getActivity(), this, this, this, mLaunchLocalPlayback);
            mMultiPbPresenter.setView(this);
        }

        mMultiPbPresenter.loadViewPage();
        // The storage tabs exist only for DVR playback. The custom views assume tab 0 is the DVR
        // and tab 1 is the phone.
        if(!mLaunchLocalPlayback){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabLayoutStorageDevice.setupWithViewPager(mViewPager);
                }
            });

            View deviceDvr = getLayoutInflater().inflate(R.layout.layout_pb_tab_dvr_and_phone, null);
            deviceDvr.findViewById(R.id.tab_icon).setBackgroundResource(R.drawable.ic_tab_dvr);
            mTabLayoutStorageDevice.getTabAt(0).setCustomView(deviceDvr);

            View devicePhone = getLayoutInflater().inflate(R.layout.layout_pb_tab_dvr_and_phone, null);
            devicePhone.findViewById(R.id.tab_icon).setBackgroundResource(R.drawable.ic_tab_phone);
            mTabLayoutStorageDevice.getTabAt(1).setCustomView(devicePhone);
        }
    }

    public void isDvrContentShow(int visibility){
        mViewPager.setVisibility(visibility);
    }

    @Override
    public void onPauseFragment() {
        Log.e(TAG ,"onPauseFragment");
    }

    public boolean isEditing(){
        // In local playback only the local list can be in edit mode. Otherwise either list counts.
        if(mLaunchLocalPlayback){
            return mMultiPbPresenter.getLocalFragmentOperationMode() == OperationMode.MODE_EDIT;
        }
        return mMultiPbPresenter.getDVRFragmentOperationMode() == OperationMode.MODE_EDIT
                || mMultiPbPresenter.getLocalFragmentOperationMode() == OperationMode.MODE_EDIT;
    }

    @Override
    public void onResumeFragment() {
        Log.e(TAG ,"onResumeFragment");
    }


    public void refreshFragment(){
         mMultiPbPresenter.refreshFragment();
    }

    public void refreshDVRFragment(){
         mMultiPbPresenter.refreshDVRFragment();
    }

    public void refreshLocalFragment(){
        // Cleared again by refreshLocalFragmentComplete.
        mLoadingList = true;
        mMultiPbPresenter.refreshLocalFragment();
    }

    private void showMoreDialog(){
        Log.d(TAG, "showMoreDialog");
        // A new dialog is built on every call. The refresh callbacks update whichever one is
        // stored here.
        mMoreDialog = new MoreDialog(getActivity());
        Window window = mMoreDialog.getWindow();
        // The dialog has no dimming. It is pinned to the top-right corner and offset down by a
        // dimension given in pixels.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP| Gravity.RIGHT;

        int valueInPixels = (int) getResources().getDimension(R.dimen.more_dialog_y);
        Log.d(TAG, "showMoreDialog, valueInPixels=" + valueInPixels);
        params.y = valueInPixels;
        window.setAttributes(params);
        mMoreDialog.show();
    }


    private void setPhotoVideoViewHide() {
        mVideoPlayingView.setVisibility(View.GONE);
        mShowPhoto.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
    }

    private void showPlayBackControlBar(boolean isShow){
        int visible = isShow == true ? View.VISIBLE : View.GONE;
        mVideoControlBar.setVisibility(visible);
    }



    private ArrayList<Integer> mPlayingVideoGSensorData;
    private ObjectAnimator mAnimator;
    private int mLastIndex;

    private void clearAnimator(){
        if (mAnimator != null){
            mAnimator.end();
            mAnimator = null;
        }
    }

    // Rotates the G-sensor needle from the last sampled value to the sample of the current second.
    private void playGsensorMeterPoint(long currentTime) {
        Log.d(TAG, "playGsensorMeterPoint, currentTime="+currentTime);
        // Zero or a negative time means playback restarted or stopped. The start point goes back
        // to sample 0 and any running sweep is ended.
        if (currentTime <= 0) {
            mLastIndex = 0;
            clearAnimator();
            return;
        }

        int valueIndex;
        float[] values;
        ArrayList<Float> valuesList = new ArrayList<>();
        if (currentTime <= 1000){
            // Each sample is multiplied by 45 to give the needle's rotation in degrees, so a
            // sample of 2 turns the needle to 90. This branch reads samples 0 and 1, so the list
            // must hold at least two entries.
            valuesList.add((float) (mPlayingVideoGSensorData.get(0) * 45));
            valuesList.add((float) (mPlayingVideoGSensorData.get(1) * 45));
            valueIndex = 1;
        } else{
            int startIndex;
            // Timestamps are in milliseconds and each G-sensor sample covers one second. An exact
            // second boundary belongs to the previous second: 3000 gives startIndex 2, while 2500
            // gives (2500 - 500) / 1000 = 2 as well. Both then animate towards sample 3.
            if (currentTime % 1000 == 0) {
                startIndex = (int) currentTime / 1000 - 1;
            } else {
                startIndex = (int)(currentTime - (currentTime % 1000))/ 1000;
            }
            int endIndex = startIndex + 1;

            Log.d(TAG, "playGsensorMeterPoint, startIndex="+startIndex+", endIndex="+endIndex);
            // No sample exists for this second. The start point is reset, nothing is animated, and
            // the previous animator is left as it is.
            if (startIndex >= mPlayingVideoGSensorData.size()) {
                Log.e(TAG, "playGsensorMeterPoint,  startIndex is invalid.");
                mLastIndex = 0;
                return;
            }
            boolean validEndIndex = true;
            if (endIndex >= mPlayingVideoGSensorData.size()) {
                Log.e(TAG, "playGsensorMeterPoint,  endIndex is invalid.");
                validEndIndex = false;
            }

            // The animation starts from the sample reached by the previous call, not from
            // startIndex. This keeps the needle moving on from where it stopped, even after a
            // seek.
            valuesList.add((float) (mPlayingVideoGSensorData.get(mLastIndex) * 45));
            // Past the last sample the needle is sent back to sample 0 instead of failing.
            valueIndex = validEndIndex ? endIndex : 0;
            valuesList.add((float) (mPlayingVideoGSensorData.get(valueIndex) * 45));
        }

        // The array always holds exactly two values: the rotation to start from and the rotation
        // to end at.
        values = new float[valuesList.size()];
        values[0] = valuesList.get(0);
        values[1] = valuesList.get(1);
        Log.v(TAG, "playGsensorMeterPoint, currentTime:" + currentTime + ", degree from "  + values[0] + " to " + values[1]);

        float centerOffset = getResources().getDimension(R.dimen.ic_gsensor_meter_pointer_rotate_center_offset);
        // The needle turns about a pivot set in from its right edge by the dimension offset. The
        // measured width is 0 until the view has been laid out.
        mGsensorMeterPoint.setPivotX(mGsensorMeterPoint.getMeasuredWidth() - centerOffset);
        mAnimator = ObjectAnimator.ofFloat(mGsensorMeterPoint, "rotation", values);
        // Saved so the next call starts from the sample this sweep ends on.
        mLastIndex = valueIndex;
        // The sweep lasts one second, matching the time each sample covers.
        mAnimator.setDuration(1000);
        mAnimator.start();
    }

}
