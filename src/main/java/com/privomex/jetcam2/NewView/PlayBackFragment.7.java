package com.privomex.jetcam2.NewView;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpResponsePlayback;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle, MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {
    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    public static int CURRENT_PAGE_POSITION = 0;
    private boolean mLaunchLocalPlayback = false;
    private VideoPlayingView mVideoPlayingView;
    private ListView mFileListView;
    private TextView mTxtPbTitle;
    private TextView mTextCuttingName;
    private TextView mTxtTrimTitle;

    private RelativeLayout mVideoViewLayout;
    private ConstraintLayout mFitVideoViewLayout;
    private RelativeLayout mTrimVideoPlayerLayout;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mTrimVideoLoadingView;
    private ImageView mShowPhoto;
    private VideoPlayingView2 mTrimVideoPlayer;
    private ImageView mShutter;
    private SeekBar mSeekBar;
    private SeekBar mLandScapeSeekBar;
    private Timer timer;
    private Timer timerCompleteVideo;

    private int mMode;

    private MultiPbPresenter mMultiPbPresenter;
    private ArrayList<Integer> mPlayingVideoGSensorData;
    private ImageView mGsensorMeterPoint;
    private RelativeLayout mGsensorMeterBg;
    private boolean mOnConfigurationChanged = false;
    private String mLastUrlBeforeOnConfigurationChanged;
    private int mLastPosBeforeOnConfigurationChanged = 0;
    private boolean mLastPosBeforeOnConfigurationChangedRecorded = false;
    private String mTrimViewLastUrlBeforeOnConfigurationChanged;
    private int mTrimViewLastPosBeforeOnConfigurationChanged = 0;
    private boolean mTrimViewLastPosBeforeOnConfigurationChangedRecorded = false;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;
    private DVRDatabaseManager mDVRDatabaseManager;
    private int mPlayerHeight;
    private int mTrimPlayerHeight;
    private RelativeLayout mTrimCompletedMode;
    private SeekBar mTrimCompleteSeekbar;
    private RelativeLayout mTrimModeLayout;

    private ShowLoadingViewHandler mShowLoadingViewHandler;

    private int mLastPosition;
    private int mTrimViewType;

    /**
     * Starts the 500 ms position poll for the main player. Seek bars are not moved until playback
     * reaches finalResumePosForRotate, so after a rotation the bar does not jump back to the start
     * while the player reopens the stream.
     */
    private void updateSeekBar(final int finalResumePosForRotate) {
        Log.d("PlayBackFragment", "updateSeekBar, getActivity().getResources().getConfiguration().orientation = " + getActivity().getResources().getConfiguration().orientation);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandScapeSeekBar.setVisibility(View.VISIBLE);
            mShowLoadingViewHandler.sendEmptyMessageDelayed(3, 3000);
        }
        // Any earlier timer is cancelled first, so only one poll ever writes to the seek bars.
        cancelSeekBar();
        if (mCurrentPlayingFileInfo == null) {
            Log.e("PlayBackFragment", "mCurrentPlayingFileInfo = null");
            return;
        } else if (mLastPosition == 1 || mLaunchLocalPlayback) {
            String queryFileUdata = mDVRDatabaseManager.getGSensorDataOfHttpResponse(mCurrentPlayingFileInfo.fileName);
            HttpResponsePlayback queryFileUdataPlayback = new HttpResponsePlayback(queryFileUdata, mCurrentPlayingFileInfo.fileName, true);
            mPlayingVideoGSensorData = queryFileUdataPlayback.getQueryFileUdataInformation();
            if (mPlayingVideoGSensorData != null && mPlayingVideoGSensorData.size() > 0) {
                mGsensorMeterBg.setVisibility(View.VISIBLE);
                mGsensorMeterPoint.setVisibility(View.VISIBLE);
            } else {
                mGsensorMeterBg.setVisibility(View.INVISIBLE);
                mGsensorMeterPoint.setVisibility(View.INVISIBLE);
            }
        }

        // Poll the playback position every 500 ms to update the seek bars and the G-sensor meter
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not the UI thread. The shutter and G-sensor
                // updates are posted to the main thread for that reason.
                if (mLoadingLayout.getVisibility() == View.VISIBLE && mVideoPlayingView.getCurrentPosition() > 0) {
                    mShowLoadingViewHandler.sendEmptyMessage(1);
                }
                if (mVideoPlayingView.getCurrentPosition() > 0) {
                    Log.d("PlayBackFragment", "updateSeekBar, position is running, can rotate");
                    // Rotation is unlocked only once the player reports a positive position. This
                    // is repeated on every tick while playing.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                // Progress only moves forward. A reading of 0 is let through so a restarted video
                // can reset the bar.
                if (mVideoPlayingView.getCurrentPosition() > mSeekBar.getProgress() || mVideoPlayingView.getCurrentPosition() == 0) {
                    Log.d("PlayBackFragment", "updateSeekBar, isPlaying " + mVideoPlayingView.isPlaying());
                    Log.d("PlayBackFragment", "updateSeekBar, setProgress " + mVideoPlayingView.getCurrentPosition());
                    // Example: with a resume position of 45000, early ticks reporting 2000 are
                    // ignored, and the bar stays where it was until playback passes 45000.
                    if (mVideoPlayingView.getCurrentPosition() >= finalResumePosForRotate) {
                        mSeekBar.setProgress(mVideoPlayingView.getCurrentPosition());
                        mLandScapeSeekBar.setProgress(mVideoPlayingView.getCurrentPosition());
                    }
                }

                Runnable updateUI = new Runnable() {
                    public void run() {
                        clearAnimator();
                        // The meter is shown for one or more samples, but the point is animated
                        // only with at least two.
                        if (mPlayingVideoGSensorData != null && mPlayingVideoGSensorData.size() > 1) {
                            playGsensorMeterPoint(mVideoPlayingView.getTime());
                        } else {
                            Log.e("PlayBackFragment", "updateUI, mPlayingVideoGSensorData is invalid, do not call playGsensorMeterPoint.");
                        }
                    }
                };
                getActivity().runOnUiThread(updateUI);
                if (mVideoPlayingView.getVisibility() == View.GONE) {
                    Log.d("PlayBackFragment", "mVideoPlayingView.getVisibility() = " + mVideoPlayingView.getVisibility());
                }
                if (mVideoPlayingView.getCurrentPosition() == 100 || mVideoPlayingView.isVideoEnd()) {
                    mVideoPlayingView.stopPlaying();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mShutter.setVisibility(View.GONE);
                        }
                    });
                    // Cancelling from inside the task makes this run the last one. The field is
                    // cleared, so the next updateSeekBar builds a new Timer.
                    cancelSeekBar();
                }
            }
        }, 0, 500);
    }

    private void cancelSeekBar() {
        Log.d("PlayBackFragment", "cancelSeekBar");
        if (timer != null) {
            timer.purge();
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the reference is dropped rather than
            // reused.
            timer = null;
        }
    }

    /**
     * The trim-player version of updateSeekBar. It has no G-sensor meter and no orientation
     * unlock.
     */
    private void updateCompleteVideoSeekBar(final int finalResumePosForRotate) {
        mTrimCompleteSeekbar.setVisibility(View.VISIBLE);
        cancelCompleteVideoSeekBar();

        timerCompleteVideo = new Timer();
        timerCompleteVideo.schedule(new TimerTask() {
            @Override
            public void run() {
                // Unlike the main poll, message 1 is sent on every tick with a positive position,
                // whatever the loading view shows.
                if (mTrimVideoPlayer.getCurrentPosition() > 0) {
                    mShowLoadingViewHandler.sendEmptyMessage(1);
                }
                if (mTrimVideoPlayer.getCurrentPosition() > mTrimCompleteSeekbar.getProgress() || mTrimVideoPlayer.getCurrentPosition() == 0) {
                    Log.d("PlayBackFragment", "updateCompleteVideoSeekBar, isPlaying " + mTrimVideoPlayer.isPlaying());
                    Log.d("PlayBackFragment", "updateCompleteVideoSeekBar, setProgress " + mTrimVideoPlayer.getCurrentPosition());
                    if (mTrimVideoPlayer.getCurrentPosition() >= finalResumePosForRotate) {
                        mTrimCompleteSeekbar.setProgress(mTrimVideoPlayer.getCurrentPosition());
                    }
                }
                if (mTrimVideoPlayer.getVisibility() == View.GONE) {
                    Log.d("PlayBackFragment", "mTrimVideoPlayer.getVisibility() = " + mTrimVideoPlayer.getVisibility());
                }
                if (mTrimVideoPlayer.getCurrentPosition() == 100 || mTrimVideoPlayer.isVideoEnd()) {
                    Log.d("PlayBackFragment", "updateCompleteVideoSeekBar stopPlaying");
                    mTrimVideoPlayer.stopPlaying();
                    // At the end the bar is set to exactly 100 before the poll stops.
                    mTrimCompleteSeekbar.setProgress(100);
                    cancelCompleteVideoSeekBar();
                }
            }
        }, 0, 500);
    }

    private void cancelCompleteVideoSeekBar() {
        Log.d("PlayBackFragment", "cancelCompleteVideoSeekBar");
        if (timerCompleteVideo != null) {
            timerCompleteVideo.purge();
            timerCompleteVideo.cancel();
            timerCompleteVideo = null;
        }
    }

    /**
     * Switches between a full-parent player for landscape and a player below the title for
     * portrait. Landscape also hides the title and file list.
     */
    private void setParamsByOnConfigurationChanged(int orientation) {
        Log.d("PlayBackFragment", "setParamsByOnConfigurationChanged");
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("PlayBackFragment", "setParamsByOnConfigurationChanged, ORIENTATION_LANDSCAPE");
            mTxtPbTitle.setVisibility(View.GONE);
            mFileListView.setVisibility(View.GONE);

            // The photo view's height is read before the layouts are switched to MATCH_PARENT.
            mPlayerHeight = mShowPhoto.getLayoutParams().height;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mVideoViewLayout.setLayoutParams(layoutParams);
            mFitVideoViewLayout.setLayoutParams(layoutParams);
            mSeekBar.setVisibility(View.GONE);
            if (mLaunchLocalPlayback || mLastPosition == 1) {
                if (mShowPhoto.getVisibility() == View.GONE) {
                    mLandScapeSeekBar.setVisibility(View.VISIBLE);
                }
                mShowLoadingViewHandler.sendEmptyMessageDelayed(3, 3000);
            }
        } else {
            Log.d("PlayBackFragment", "setParamsByOnConfigurationChanged, ORIENTATION_Vertical");
            mTxtPbTitle.setVisibility(View.VISIBLE);

            // The file list is shown again only when mMode is not 0.
            if (mMode != 0) {
                mFileListView.setVisibility(View.VISIBLE);
            }

            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.txt_pb_title);
                RelativeLayout.LayoutParams fitVideoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mVideoViewLayout.setLayoutParams(layoutParams);
                mFitVideoViewLayout.setLayoutParams(fitVideoParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.txt_pb_title);
                RelativeLayout.LayoutParams fitVideoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPlayerHeight);
                // The height passed to the constructor is replaced by 226 dp in pixels. At density
                // 3.0 that is 678 px.
                fitVideoParams.height = (int) (226 * getResources().getDisplayMetrics().density);
                mVideoViewLayout.setLayoutParams(layoutParams);
                mFitVideoViewLayout.setLayoutParams(fitVideoParams);
            }

            mLandScapeSeekBar.setVisibility(View.GONE);
            // The portrait seek bar appears only when no photo is shown, and only on page 1 or
            // during local playback.
            if (mShowPhoto.getVisibility() == View.GONE && (MainActivity.getViewPageCurrentPosition() == 1 || mLaunchLocalPlayback)) {
                mSeekBar.setVisibility(View.VISIBLE);
            }
            MainActivity.setBackArrowVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        Log.d("PlayBackFragment", "onConfigurationChanged, mOrientation = " + mOrientation);
        // When this holds and the page-1 branch below also applies,
        // setParamsByOnConfigurationChanged runs twice for one rotation.
        if (mLaunchLocalPlayback || mLastPosition == 1) {
            Log.d("PlayBackFragment", "onConfigurationChanged, mLaunchLocalPlayback");
            if (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3 || mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 5) {
                setParamsByOnConfigurationChanged(newConfig.orientation);
            } else {
                Log.d("PlayBackFragment", "onConfigurationChanged, mLaunchLocalPlayback Video");
                setParamsByOnConfigurationChanged(newConfig.orientation);
            }
        }
        if (MainActivity.getViewPageCurrentPosition() == 1) {
            // The current position is recorded and playback stopped only when the static
            // CURRENT_PAGE_POSITION is 0.
            if (CURRENT_PAGE_POSITION == 0) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3 || mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3) {
                    setParamsByOnConfigurationChanged(newConfig.orientation);
                } else if (!MyProgressDialog.isShowing()) {
                    // The position is captured before stopPlaying below, and only while it is
                    // positive. It is taken once, so later rotations keep the first saved
                    // position.
                    if (!mLastPosBeforeOnConfigurationChangedRecorded && mVideoPlayingView.getCurrentPosition() > 0) {
                        mLastPosBeforeOnConfigurationChangedRecorded = true;
                        mLastPosBeforeOnConfigurationChanged = mVideoPlayingView.getCurrentPosition();
                        Log.d("PlayBackFragment", "onConfigurationChanged, set mLastPosBeforeOnConfigurationChanged:" + mLastPosBeforeOnConfigurationChanged);
                    }
                    Log.d("PlayBackFragment", "onConfigurationChanged, mVideoPlayingView.getCurrentPosition() = " + mVideoPlayingView.getCurrentPosition());
                    mVideoPlayingView.stopPlaying();
                    setParamsByOnConfigurationChanged(newConfig.orientation);
                    mOnConfigurationChanged = true;
                    // For trim type 103 the trim player is paused, not stopped, after its own
                    // position is saved the same way.
                    if (isTrimView() && mTrimViewType == 103) {
                        if (!mTrimViewLastPosBeforeOnConfigurationChangedRecorded && mTrimVideoPlayer.getCurrentPosition() > 0) {
                            mTrimViewLastPosBeforeOnConfigurationChangedRecorded = true;
                            mTrimViewLastPosBeforeOnConfigurationChanged = mTrimVideoPlayer.getCurrentPosition();
                            Log.d("PlayBackFragment", "onConfigurationChanged, set mLastPosBeforeOnConfigurationChanged:" + mTrimViewLastPosBeforeOnConfigurationChanged);
                        }
                        mTrimVideoPlayer.pausePlaying();
                        // Layout is left untouched while the trim loading view is visible.
                        if (mTrimVideoLoadingView.getVisibility() != View.VISIBLE) {
                            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Log.d("PlayBackFragment", "onConfigurationChanged, isTrimView, ORIENTATION_LANDSCAPE");
                                mTxtTrimTitle.setVisibility(View.GONE);
                                mTextCuttingName.setVisibility(View.GONE);
                                mTrimCompletedMode.setVisibility(View.GONE);

                                mTrimPlayerHeight = mTrimVideoPlayer.getLayoutParams().height;

                                // This params object belongs to mVideoViewLayout, so setting its
                                // height to MATCH_PARENT changes that layout as well as the trim
                                // player layout.
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoViewLayout.getLayoutParams();
                                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                mTrimVideoPlayerLayout.setLayoutParams(layoutParams);
                                RelativeLayout.LayoutParams trimLoadingViewLayoutParams = (RelativeLayout.LayoutParams) mTrimVideoLoadingView.getLayoutParams();
                                trimLoadingViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                mTrimVideoLoadingView.setLayoutParams(trimLoadingViewLayoutParams);

                                mTxtPbTitle.setVisibility(View.GONE);
                                mFileListView.setVisibility(View.GONE);
                            } else {
                                Log.d("PlayBackFragment", "onConfigurationChanged, isTrimView, ORIENTATION_Vertical");
                                mTxtTrimTitle.setVisibility(View.VISIBLE);
                                mTextCuttingName.setVisibility(View.VISIBLE);
                                mTrimModeLayout.setVisibility(View.GONE);
                                mTrimCompletedMode.setVisibility(View.VISIBLE);

                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTrimPlayerHeight);
                                // The height passed to the constructor is replaced by 206 dp in
                                // pixels. At density 2.0 that is 412 px.
                                layoutParams.height = (int) (206 * getResources().getDisplayMetrics().density);
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.txt_trim_title);
                                mTrimVideoPlayerLayout.setLayoutParams(layoutParams);
                                mTrimVideoLoadingView.getLayoutParams().height = layoutParams.height;
                                // The loading view gets the same params instance as the trim
                                // player layout, so it sits below the trim title at the same
                                // height.
                                mTrimVideoLoadingView.setLayoutParams(layoutParams);

                                mTxtPbTitle.setVisibility(View.VISIBLE);
                                MainActivity.setBackArrowVisible(true);
                            }
                        }
                        mOnConfigurationChanged = true;
                    }
                }
            } else {
                if (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3 || mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 5) {
                    setParamsByOnConfigurationChanged(newConfig.orientation);
                } else {
                    setParamsByOnConfigurationChanged(newConfig.orientation);
                }
            }
        }
        // The RY24 aspect fit runs after every other layout change here, so its sizing is the one
        // that stays.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            fitRy24ViewAspectRatio(newConfig.orientation);
        }
    }

    /**
     * Message 2 is removed before being posted again, so only one 2-second message is ever
     * pending. Message 0 is sent at once.
     */
    private void resumePlayAfterRotate() {
        Log.d("PlayBackFragment", "resumePlayAfterRotate, pos:" + mLastPosBeforeOnConfigurationChanged);
        mShowLoadingViewHandler.removeMessages(2);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);
        Log.d("PlayBackFragment", "play video again, url:" + mLastUrlBeforeOnConfigurationChanged);
        Log.d("PlayBackFragment", "play video again, pos:" + mLastPosBeforeOnConfigurationChanged);
        mShowLoadingViewHandler.sendEmptyMessage(0);
        // A saved position of 0 starts from the beginning. Otherwise playback restarts at the
        // saved offset.
        if (mLastPosBeforeOnConfigurationChanged == 0) {
            mVideoPlayingView.startPlaying(mLastUrlBeforeOnConfigurationChanged);
        } else {
            mVideoPlayingView.startPlaying(mLastUrlBeforeOnConfigurationChanged, mLastPosBeforeOnConfigurationChanged);
        }
        // The same position is passed on so the seek bar waits for playback to get there.
        updateSeekBar(mLastPosBeforeOnConfigurationChanged);
    }

    /**
     * Restarts the trim player only when the DVR mode string matches the model: "01" for RY24,
     * "03" for the rest. In any other mode a toast is shown and nothing plays.
     */
    private void resumePlayTrimVideoAfterRotate() {
        Log.d("PlayBackFragment", "resumePlayTrimVideoAfterRotate, pos:" + mTrimViewLastPosBeforeOnConfigurationChanged);
        mShowLoadingViewHandler.removeMessages(2);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);
        Log.d("PlayBackFragment", "play video again, url:" + mTrimViewLastUrlBeforeOnConfigurationChanged);
        Log.d("PlayBackFragment", "play video again, pos:" + mTrimViewLastPosBeforeOnConfigurationChanged);
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            if (DVRService.CURRENT_DVR_MODE.equals("01")) {
                mTrimVideoPlayer.startPlaying();
                // The saved trim position only gates the seek bar. startPlaying is called here
                // without it.
                updateCompleteVideoSeekBar(mTrimViewLastPosBeforeOnConfigurationChanged);
            } else {
                MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
            }
        } else {
            if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                mTrimVideoPlayer.startPlaying();
                updateCompleteVideoSeekBar(mTrimViewLastPosBeforeOnConfigurationChanged);
            } else {
                MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
            }
        }
    }

    /**
     * GONE rather than INVISIBLE. The seek-bar checks in the rotation code test for GONE.
     */
    public void setPhotoVisibility(boolean showPhoto) {
        if (showPhoto) {
            mShowPhoto.setVisibility(View.VISIBLE);
        } else {
            mShowPhoto.setVisibility(View.GONE);
        }
    }

}
