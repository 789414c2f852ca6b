package com.privomex.jetcam2.NewView;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.VideoTool.VideoProcessor;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle, MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    private MultiPbPresenter mMultiPbPresenter;

    private VideoPlayingView mVideoPlayingView;
    private ImageView mShutter;

    public static String ACTION_TRIM_MODE_STOP_DOWNLOAD = "com.privomex.jetcam2.trim.stopdownload";

    public static int CURRENT_PAGE_POSITION;

    //trim
    private RelativeLayout mTrimModeLayout;
    private VideoPlayingView2 mTrimVideoPlayer;
    private RelativeLayout mTrimVideoLoadingView;
    private TextView mTextTrimProgressType;
    private TextView mTextTrimVideoLength;
    private DoubleHeadedSeekBar mDhSeekBar;
    private ProgressBar mTrimProgressBar;
    private Handler mEnableShutterHandler = new Handler();
    private Runnable mEnableShutterRunnable = new Runnable() {
        @Override
        public void run() {
            mShutter.setEnabled(true);
            mShutter.setImageResource(R.drawable.ic_icon_shutter_disable);
        }
    };
    private RelativeLayout mProcessLayout;
    private ImageView mImageProcessing;
    private SeekBar mTrimCompleteSeekbar;
    private RelativeLayout mTrimCompletedMode;
    private RelativeLayout mTrimVideoLayout;
    private TextView mTxtTrimTitle;
    private TextView mTextCuttingName;

    /**
     * Only these three values are ever set; setupTrimView treats any other value as trim mode.
     */
    private int mTrimViewType = 0; // 101: trim mode, 102:process, 103:complete
    public boolean isTrimVideo = false;
    private String mTrimVideoUrl;
    private long mTrimVideoLength;
    private boolean isProcessFinish = false;
    /**
     * This is the prefix of every cut file name. A cut is named prefix, an optional counter, "_",
     * then the source name.
     */
    public static String mTrimFileTitle = "cutter";
    private String mTrimCacheVideoPath;

    private boolean mIsContainsAudio = true;
    private MultiPbDVRFileInfo mTrimDVRFileInfo;

    private boolean isShareDownload = false;

    private int mMinValue = 0;
    public int mMaxValue = 100;

    private ShowLoadingViewHandler mShowLoadingViewHandler;
    private String mCutterVideoName;

    private Timer trimVideoTimer;

    public void setVideoVisibility(boolean isVisibility) {
        if (isVisibility) {
            mVideoPlayingView.setVisibility(View.VISIBLE);
        } else {
            mVideoPlayingView.setVisibility(View.GONE);
        }
    }

    public void wifiDisconnect() {
        // The DVR fragment is entered only when the first page is showing.
        if (CURRENT_PAGE_POSITION == 0) {
            enterDVRFragment();
        }
    }

    private void disableShutter(int timeout) {
        mShutter.setEnabled(false);
        mShutter.setImageResource(R.drawable.ic_icon_shutter);
        // Removing the pending runnable first means repeated calls restart the wait instead of
        // stacking, so only the last call's timeout re-enables the shutter.
        mEnableShutterHandler.removeCallbacks(mEnableShutterRunnable);
        mEnableShutterHandler.postDelayed(mEnableShutterRunnable, timeout);
    }

    /**
     * set new trim view
     */
    public void openTrimView(boolean open) {
        Log.d("PlayBackFragment", "openTrimView, open = " + open);
        isTrimVideo = open;
        if (open) {
            MainActivity.setBackArrowVisible(true);
            mVideoPlayingView.setVisibility(View.GONE);
            mTrimVideoLayout.setVisibility(View.VISIBLE);

            mTrimModeLayout.setVisibility(View.VISIBLE);
            mTrimVideoPlayer.setVisibility(View.VISIBLE);
            mTrimCompletedMode.setVisibility(View.GONE);
            mProcessLayout.setVisibility(View.GONE);
            //set correct trim view type
            mTrimViewType = 101;
            // play trim mode, so should set DHSeekBar callback
            mDhSeekBar.registerCallback(mDhSeekCallback);
            mDhSeekBar.setWillNotDraw(false);

            // The range is reset to the full clip before setupTrimView reads it.
            mMinValue = 0;
            mMaxValue = 100;
            setupTrimView();
        } else {
            MainActivity.setBackArrowVisible(true);
            mVideoPlayingView.setVisibility(View.VISIBLE);
            mTrimVideoLayout.setVisibility(View.GONE);
            mTrimVideoPlayer.stopPlaying();
            mTrimVideoPlayer.setVisibility(View.GONE);

            //set DHSeekBar to default state
            mDhSeekBar.unregisterCallback();
            mDhSeekBar.recoveryAll();
            mDhSeekBar.setToastClose();
            mDhSeekBar.setWillNotDraw(true);

            //also sure all task was happen to default state
            if (mTrimViewType == 103){
                cancelCompleteVideoSeekBar();
                mTrimCompleteSeekbar.setVisibility(View.GONE);
            }

            // The normal player goes back to the start of the same source video.
            updateSeekBar((int) 0);
            mVideoPlayingView.setPlaying(mTrimVideoUrl);
        }
    }

    /**
     * setup trim view by mTrimViewType: process view, completed view,
     * otherwise trim mode view
     */
    private void setupTrimView() {
        Log.d("PlayBackFragment", "setupTrimView, mTrimViewType = " + mTrimViewType);
        // Polling left over from the previous view type is stopped here; only the trim mode case
        // starts it again.
        cancelTrimTimer();
        switch (mTrimViewType) {
            // This case handles 101 and any other value, including the initial 0.
            default: // mode
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                MainActivity.setBackArrowVisible(true);
                mTrimVideoPlayer.stopPlaying();
                mTxtTrimTitle.setText(getContext().getResources().getString(R.string.trim_video_title));
                mTrimVideoPlayer.setPlaying(mTrimVideoUrl);
                updateDHSeekBarPosition();
                mTextCuttingName.setText(mTrimDVRFileInfo.fileName);
                mTrimModeLayout.setVisibility(View.VISIBLE);
                mProcessLayout.setVisibility(View.GONE);
                mTrimCompleteSeekbar.setVisibility(View.GONE);
                mTrimCompletedMode.setVisibility(View.GONE);
                mTextCuttingName.setVisibility(View.VISIBLE);
                // show loading view
                mShowLoadingViewHandler.sendEmptyMessage(0);
                mDhSeekBar.setToastViewShow(true);
                enableTableLayout(true);
                break;
            case 102: // process
                // Processing locks the screen to portrait; only the completed view lets the sensor
                // rotate it.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                MainActivity.setBackArrowVisible(false);
                mTxtTrimTitle.setText(getContext().getResources().getString(R.string.trim_video_export));
                mTrimProgressBar.setProgress(0);
                mImageProcessing.setImageResource(R.drawable.ic_icon_trim_download_active);
                mTextTrimProgressType.setText(getContext().getResources().getString(R.string.trim_video_processing));
                mProcessLayout.setVisibility(View.VISIBLE);
                mDhSeekBar.setToastViewShow(false);
                isProcessFinish = false;
                enableTableLayout(false);
                break;
            case 103: // complete
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                MainActivity.setBackArrowVisible(true);
                mTxtTrimTitle.setText(getContext().getResources().getString(R.string.trim_video_export_completed));
                mTrimVideoPlayer.stopPlaying();
                mTrimModeLayout.setVisibility(View.GONE);
                mProcessLayout.setVisibility(View.GONE);
                mTrimCompletedMode.setVisibility(View.VISIBLE);
                mTextCuttingName.setVisibility(View.GONE);

                // This plays the cut result from the same cache filter (5) that executeCutVideo
                // writes to.
                mTrimVideoPlayer.startPlayingCache(mCutterVideoName, 5);
                updateCompleteVideoSeekBar(0);

                mDhSeekBar.setToastViewShow(false);
                enableTableLayout(true);
                break;
        }
    }

    public boolean isTrimView() {
        return isTrimVideo;
    }

    private void downloadSingle2Local(MultiPbDVRFileInfo multiPbDVRFileInfo) {
        Log.d("PlayBackFragment", "downloadSingle2Local, file = " + multiPbDVRFileInfo.fileName);
        mMultiPbPresenter.downloadTrimVideo(multiPbDVRFileInfo, downloadForShareCallback, false);
        MyProgressDialog.showProgressDialog(getContext(), R.string.trim_downloading);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void downloadShareFile2Cache(MultiPbDVRFileInfo multiPbDVRFileInfo) {
        Log.d("PlayBackFragment", "downloadShareFile2Cache, file = " + multiPbDVRFileInfo.fileName);
        // This marks the download as a share; this path is the only one that sets it.
        isShareDownload = true;
        mMultiPbPresenter.downloadTrimVideo(multiPbDVRFileInfo, downloadForShareCallback, true);
        MyProgressDialog.showProgressDialog(getContext(), R.string.trim_downloading);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void downloadTempVideo() {
        // The view switches to processing before the download, even when mTrimDVRFileInfo is null
        // and no download starts.
        mTrimViewType = 102;
        setupTrimView();
        if (mTrimDVRFileInfo != null) {
            mMultiPbPresenter.downloadTrimVideo(mTrimDVRFileInfo, downloadForTrimCallback, true);
        }
    }

    /**
     * Returns null when the file is not in the cache yet.
     */
    private Uri getTempVideoUri(String videoDir, String videoName) {
        Uri uri = null;
        File videoFile = new File(videoDir, videoName);
        if (videoFile.exists()) {
            uri = Uri.fromFile(videoFile);
        }
        return uri;
    }

    private void executeCutVideo(int startMs, int endMs) {
        Log.d("PlayBackFragment", "executeCutVideo, startMs = " + startMs);
        Log.d("PlayBackFragment", "executeCutVideo, endMs = " + endMs);

        Uri mTrimVideoUri = getTempVideoUri(StorageUtil.getCachePathByFilter(getContext(), 5), mTrimDVRFileInfo.fileName);
        File targetVideo = new File(StorageUtil.getCachePathByFilter(getContext(), 5), mTrimDVRFileInfo.fileName);
        File savePath = new File(StorageUtil.getCachePathByFilter(getContext(), 5));
        File outputFile = new File(savePath, mTrimFileTitle + "_" + mTrimDVRFileInfo.fileName);
        mCutterVideoName = mTrimFileTitle + "_" + mTrimDVRFileInfo.fileName;
        int index = 0;
        // An earlier cut is never overwritten: if cutter_a.mp4 exists the next name is
        // cutter1_a.mp4, then cutter2_a.mp4. mCutterVideoName must stay in step with outputFile,
        // because the completed view plays the cut back by that name.
        while (outputFile.exists()) {
            outputFile = new File(savePath, mTrimFileTitle + ++index + "_" + mTrimDVRFileInfo.fileName);
            mCutterVideoName = mTrimFileTitle + index + "_" + mTrimDVRFileInfo.fileName;
        }
        mTrimCacheVideoPath = outputFile.getAbsolutePath();
        Log.d("PlayBackFragment", "executeCutVideo, targetVideo = " + targetVideo.getAbsolutePath());
        Log.d("PlayBackFragment", "executeCutVideo, targetVideoUri = " + mTrimVideoUri);
        Log.d("PlayBackFragment", "executeCutVideo, mTrimCacheVideoPath = " + mTrimCacheVideoPath);

        // The cut runs off the UI thread. On success mTrimHandler gets message 111; on failure
        // postError hands over to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                try {
                    if (mIsContainsAudio) {
                        VideoProcessor.cutVideoFFmpeg(getContext(), targetVideo, mTrimCacheVideoPath, startMs, endMs);
                    } else {
                        VideoProcessor.cutVideoFFmpegNoAudio(getContext(), targetVideo, mTrimCacheVideoPath, startMs, endMs);
                    }

                } catch (Exception e) {
                    Log.d("PlayBackFragment", "executeCutVideo, not success");
                    e.printStackTrace();
                    postError();
                    result = false;
                }
                if (result) {
                    // isProcessFinish turns true only after a cut finishes without an exception;
                    // setupTrimView with 102 resets it to false.
                    isProcessFinish = result;
                    mTrimHandler.sendEmptyMessage(111);
                    Log.d("PlayBackFragment", "executeCutVideo, success mTrimCacheVideoPath = " + mTrimCacheVideoPath);
                }
            }
        }).start();
    }

    private void postError() {
        // openTrimView touches views, so the error path must run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.show(getContext(), "process error!");
                openTrimView(false);
            }
        });
    }

    private void shareCutterVideo() {
        Log.d("PlayBackFragment", "shareCutterVideo, mTrimCacheVideoPath = " + mTrimCacheVideoPath);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/mp4");
        Context contextProvider = MyApplication.getContext();
        // This authority must match a declared FileProvider, or getUriForFile throws
        // IllegalArgumentException.
        String fileProvider = MyApplication.getContext().getPackageName()+".provider";
        Uri mediaURI = FileProvider.getUriForFile(contextProvider, fileProvider, new File(mTrimCacheVideoPath));

        Log.d("PlayBackFragment", "shareCutterVideo, uri = " + mediaURI);
        sendIntent.putExtra(Intent.EXTRA_STREAM, mediaURI);
        startActivity(Intent.createChooser(sendIntent, "share to"));
    }

    private void shareMedia(String path, boolean isVideo) {
        Log.d("PlayBackFragment", "shareMedia, path = " + path);

        // For the RY24 model the DVR fragment is left before the share chooser opens.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            leaveDVRFragmentByShare();
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (isVideo) {
            sendIntent.setType("video/mp4");
        } else {
            sendIntent.setType("image/*");
        }

        Context contextProvider = MyApplication.getContext();
        String fileProvider = MyApplication.getContext().getPackageName()+".provider";
        Uri mediaURI = FileProvider.getUriForFile(contextProvider, fileProvider, new File(path));

        Log.d("PlayBackFragment", "shareMedia, uri = " + mediaURI);
        sendIntent.putExtra(Intent.EXTRA_STREAM, mediaURI);
        startActivity(Intent.createChooser(sendIntent, "share to"));
    }

    public int getTrimViewType() {
        return mTrimViewType;
    }

    public void stopDownload() {
        Log.d("PlayBackFragment", "stopDownload");
        ReceiverBroadcastController.sendBroadcast(MyApplication.getContext(), ACTION_TRIM_MODE_STOP_DOWNLOAD);
    }

    //update seek bar position
    private void updateDHSeekBarPosition() {
        if (trimVideoTimer == null) {
            Log.d("PlayBackFragment", "updateDHSeekBarPosition, new Timer");
            trimVideoTimer = new Timer();
        }
        try {
            // The task runs at once and then every 500 ms on the Timer's own thread, so the length
            // text is set through runOnUiThread.
            trimVideoTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // A length of -1 means the player has no length yet, so the previous length is
                    // kept until one is known.
                    if (mTrimVideoPlayer.getMediaLength() != -1) {
                        mTrimVideoLength = mTrimVideoPlayer.getMediaLength();
                        mDhSeekBar.setVideoVideoLength(mTrimVideoLength);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This shows the length of the selected range. With min 20, max 70 and
                            // a 60000 ms video it is 30000 ms, shown as "00:30".
                            mTextTrimVideoLength.setText(millisec2time(length2ms(mMaxValue - mMinValue, 100)));
                        }
                    });
                    if ((mTrimVideoLoadingView.getVisibility() == View.VISIBLE)
                            && (mTrimVideoPlayer.getCurrentPosition() > mMinValue)) {
                        //if loading view is visible, dismiss it when seek to position larger than min value
                        mShowLoadingViewHandler.sendEmptyMessage(1);
                    }
                    Log.d("PlayBackFragment", "updateDHSeekBarPosition, mTrimVideoPlayer.getCurrentPosition " + mTrimVideoPlayer.getCurrentPosition());
                    // The marker only moves forward here, which is why playTrimVideo sets it to
                    // mMinValue before starting the timer.
                    if (mTrimVideoPlayer.getCurrentPosition() > mDhSeekBar.getPosition()) {
                        Log.d("PlayBackFragment", "updateDHSeekBarPosition, setProgress " + mTrimVideoPlayer.getCurrentPosition());
                        // A player position before the range start is shown as the range start.
                        if (mTrimVideoPlayer.getCurrentPosition() >= mMinValue) {
                            mDhSeekBar.setPosition(mTrimVideoPlayer.getCurrentPosition());
                            mDhSeekBar.setToastText(millisec2time(position2ms(mTrimVideoPlayer.getCurrentPosition(), mMaxValue - mMinValue)));
                        } else {
                            //set to min position
                            mDhSeekBar.setPosition(mMinValue);
                            mDhSeekBar.setToastText(millisec2time(position2ms(mMinValue, mMaxValue - mMinValue)));
                        }
                    }
                    //stop trim video and go back to min position when play to the end
                    if (mTrimVideoPlayer.getCurrentPosition() >= mMaxValue || mTrimVideoPlayer.isVideoEnd()) {
                        mTrimVideoPlayer.stopPlaying();
                        mDhSeekBar.recoveryPosition(mMinValue);
                        mDhSeekBar.setToastText(millisec2time(position2ms(mMinValue, mMaxValue - mMinValue)));
                        cancelTrimTimer();
                    }
                }
            }, 0, 500);
        } catch (Exception e) {
            Log.d("PlayBackFragment", "updateDHSeekBarPosition, maybe dvr disconnect");
            e.printStackTrace();
            cancelTrimTimer();
        }
    }

    private void cancelTrimTimer() {
        if (trimVideoTimer != null) {
            trimVideoTimer.purge();
            trimVideoTimer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and
            // updateDHSeekBarPosition builds a new one next time.
            trimVideoTimer = null;
        }
    }

    private void playTrimVideo() {
        // Nothing happens while the video is already playing, so repeated taps do not restart it.
        if (mTrimVideoPlayer.isPlaying() == false) {
            Log.d("PlayBackFragment", "playTrimVideo, mTrimVideoPlayer.isVideoEnd() = " + mTrimVideoPlayer.isVideoEnd());
            Log.d("PlayBackFragment", "playTrimVideo, mTrimVideoPlayer.getCurrentPosition() = " + mTrimVideoPlayer.getCurrentPosition());
            Log.d("PlayBackFragment", "playTrimVideo, mDhSeekBar.getPosition() = " + mDhSeekBar.getPosition());
            Log.d("PlayBackFragment", "playTrimVideo, mMinValue = " + mMinValue);
            //set loading view visibility to VISIBLE
            mShowLoadingViewHandler.sendEmptyMessage(0);
            // When the range starts at 0, playback resumes from wherever it is; otherwise it jumps
            // to mMinValue.
            if (mMinValue == 0) {
                //start from the current position
                mTrimVideoPlayer.startPlaying();
            } else {
                //start from the mMinValue's position
                mTrimVideoPlayer.startPlaying(mMinValue);
            }
            mDhSeekBar.setPosition(mMinValue);
            updateDHSeekBarPosition();
        }
    }

    /* 將距離依照百分比轉換為時間 */
    public long length2ms(int length, int max){
        //將長度依照比例轉換長時間
        Log.d("PlayBackFragment", "length2ms, mTrimVideoLength = " + mTrimVideoLength);
        // Multiplying before dividing keeps the precision, and because mTrimVideoLength is a long
        // the product stays a long. For example, length 40 of max 100 on a 90000 ms video gives
        // 36000 ms. A max of 0 throws ArithmeticException.
        long ms = mTrimVideoLength*length/max;
        Log.d("PlayBackFragment", "length2ms, ms = " + ms);
        return ms;
    }

    /* 將 seekbar 的位置換算成影片時間 */
    public long position2ms(int position, int max){
        //將位置依照比例轉換為時間
        Log.d("PlayBackFragment", "position2ms, mTrimVideoLength = " + mTrimVideoLength);
        // The position is read as a percent of the video length and is always divided by 100. For
        // example, position 25 of a 120000 ms video gives 30000 ms.
        long ms = mTrimVideoLength*position/100;
        Log.d("PlayBackFragment", "position2ms, ms = " + ms);
        return ms;
    }

    /*將毫秒轉換為 mm:ss 的時間格式*/
    public String millisec2time(long millisec){
        // Integer division drops the leftover milliseconds, and minutes are not wrapped into
        // hours. For example, 3725000 ms gives "62:05" and 5000 ms gives "00:05".
        long sec = millisec/1000;
        long minute;
        long second;
        String time;
        minute = sec/60;
        second = sec%60;
        Log.d("PlayBackFragment", "millisec2time, minute = " + minute);
        Log.d("PlayBackFragment", "millisec2time, sec = " + second);
        if (minute > 0){
            time = String.format("%02d:%02d",minute,second);
        } else {
            time = String.format("00:%02d",second);
        }
        Log.d("PlayBackFragment", "millisec2time, time = " + time);
        return time;
    }

}
