package com.privomex.jetcam2.NewView;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.FTPUtils.FTPManager;
import com.privomex.jetcam2.Tools.HttpDownloadManager;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;
import java.util.ArrayList;
import java.util.Timer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle, MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    /**
     * Lets the host activity turn its tab layout on or off, for example while a trim is running.
     */
    public interface CallbackNotifiyMainActivty {
        void enableTableLayout(boolean enable);
    }

    private static final String TAG = "PlayBackFragment";

    /**
     * These are the values taken by mTrimViewType, and they pick which trim page layout
     * setupTrimView shows.
     */
    public static final int TYPE_VIDEO_TRIM = 101;
    public static final int TYPE_VIDEO_PROCESSING = 102;
    public static final int TYPE_VIDEO_TRIM_COMPLETED = 103;

    /**
     * These are the message codes handled by mTrimHandler.
     */
    private static final int SET_PROCESS_VIDEO_PROGRESS = 111;
    private static final int PROCESS_VIDEO_FINISH = 112;


    public static final int GRID_MODE = 0;
    public static final int LIST_MODE = 1;

    /**
     * These sets decide which operations are offered: all of them, all except trim, or only share
     * and delete.
     */
    public static final int OPERATE_ALL = 1001;
    public static final int OPERATE_NO_TRIM = 1002;
    public static final int OPERATE_ONLY_SHARE_DELETE = 1003;

    /**
     * The page indexes of the view pager. PAGE_DVR and PAGE_PHONE carry the same values.
     */
    public static final int PAGE_DVR_POSITION = 0;
    public static final int PAGE_LOCAL_POSITION = 1;

    /**
     * These static fields are shared by every instance of this fragment and outlive any single
     * instance.
     */
    public static boolean IS_ENTER_PLAYBACK = false;

    public static int LAST_POSITION;

    private static final long CLICK_TIME_GAP = 1000;

    public static final int PAGE_DVR = 0;
    public static final int PAGE_PHONE = 1;
    public static int CURRENT_PAGE_POSITION;
    public static String ACTION_TRIM_MODE_STOP_DOWNLOAD = "com.privomex.jetcam2.trim.stopdownload";

    public static final int ACTION_QUERY_G_SENSOR_DATA = 0;
    public static final int ACTION_PLAYBACK_SNAPSHOT = 1;


    //Fragment页面
    private ConstraintLayout mFitVideoViewLayout;
    private LinearLayout mVideoOperateLayout;
    private LinearLayout mMultiPbEditLayout;
    private LinearLayout mPagerLayout;
    private CustomViewPager mViewPager;
    private LinearLayout mVideoControlBar;

    //VideoPlaying Page
    private RelativeLayout mVideoViewLayout;
    private RelativeLayout mGsensorMeterBg;
    private VideoPlayingView mVideoPlayingView;
    private ImageButton mBtnVideoDelete;
    private ImageButton mBtnVideoShare;
    private ImageButton mBtnVideoEdit;
    private ImageButton mBtnVideoDownload;
    private ImageView mGsensorMeterPoint;
    private ArrayList<Integer> mPlayingVideoGSensorData;
    private RelativeLayout mTrimVideoPlayerLayout;
    private ImageView mImageFullScreen;

    //VideoTrim Page
    private RelativeLayout mTrimVideoLayout;
    public boolean mNeedRefreshDVRFileList = false;
    public boolean mLoadingList = false;
    private boolean mLaunchLocalPlayback = false;
    public boolean isTrimVideo = false;

    private String mCutterVideoName;
    private TextView mTextCuttingName;
    private VideoPlayingView2 mTrimVideoPlayer;
    private TextView mTextTrimVideoLength;
    private DoubleHeadedSeekBar mDhSeekBar;
    private String mTrimCacheVideoPath;
    private ProgressBar mTrimProgressBar;
    private TextView mTextTrimProgress;
    private TextView mTextTrimProgressType;
    private ImageView mImageProcessing;
    private int mProgressValue = 0;
    private String mTrimVideoUrl;
    private boolean isProcessFinish = false;
    private Timer timer;
    private long mTrimVideoLength;
    private RelativeLayout mProcessLayout;
    private RelativeLayout mTrimCompletedMode;
    private RelativeLayout mTrimVideoLoadingView;
    private ImageView mBtnPlayTrimVideo;
    private String mLastUrlBeforeOnConfigurationChanged;
    private String mTrimViewLastUrlBeforeOnConfigurationChanged;
    private RelativeLayout mVlcLoadingLayout;
    private Timer timerCompleteVideo;
    private SeekBar mTrimCompleteSeekbar;
    private TextView mTextTrimPosition;
    private int mTrimViewType;
    private Timer trimVideoTimer;
    private MultiPbDVRFileInfo mTrimDVRFileInfo;

    /**
     * This static title is shared by all instances, so a change made by one is seen by the others.
     */
    public static String mTrimFileTitle = "cutter";
    private CheckBox mSwitchAudio;
    private boolean mIsContainsAudio = true;

    private String mTrimFileName;
    private boolean isShareDownload = false;

    private RelativeLayout mBtnMore;
    private RelativeLayout mTrimModeLayout;
    private TextView mTxtPbTitle;

    private TabLayout mTabLayoutStorageDevice;
    private boolean mRequestAllFilePermission = false;


    private ArrayList<String> mDVRFragmentOptionList;
    private ArrayList<Integer> mDVRFragmentOptionValue;
    private ArrayList<String> mLocalFragmentOptionList;
    private ArrayList<Integer> mLocalFragmentOptionValue;
    private ListView mFileListView;
    private TextView mSelectedNumTxv;


    private ImageButton mSelectBtn;
    private ImageButton mUserSaveBtn;
    private ImageButton mBtnSave;
    private ImageButton mDeleteBtn;
    private ImageButton mDownloadBtn;
    private ImageButton mBtnShare;
    private RelativeLayout mLoadingLayout;

    private MoreDialog mMoreDialog;
    private Dialog mAllFilePermissionDialog;

    private int mMinValue = 0;
    public int mMaxValue = 100;
    private ShowLoadingViewHandler mShowLoadingViewHandler;
    private ImageButton mBtnStartTrim;
    private ObjectAnimator mAnimator;

    private MultiPbPhotoWallListAdapterNew mListAdapter;
    private int mMode;
    private int mLastIndex;
    private int mLastPosition;


    private ImageView mShowPhoto;

    /**
     * A recorded flag sits beside each saved position, because a saved value of 0 cannot by itself
     * tell "recorded at 0" apart from "not recorded".
     */
    private boolean mOnConfigurationChanged = false;
    private int mLastPosBeforeOnConfigurationChanged = 0;
    private boolean mLastPosBeforeOnConfigurationChangedRecorded = false;

    private int mTrimViewLastPosBeforeOnConfigurationChanged = 0;
    private boolean mTrimViewLastPosBeforeOnConfigurationChangedRecorded = false;

    private CallbackNotifiyMainActivty mCallback;

    private Dialog mUserSaveDialog;
    private boolean mIsNoRemindDelete = true;
    private Dialog mDeleteWarningDialog;
    private Dialog mDeleteLocalTipsDialog;

    private MultiPbPresenter mMultiPbPresenter;
    private DVRDatabaseManager mDVRDatabaseManager;
    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;
    private int mFilePosition = 0;
    private int mLocalFilePosition = 0;

    private int mPlayerHeight;
    private int mTrimPlayerHeight;
    /**
     * Posted with a delay elsewhere, this runnable turns the shutter back on after a capture.
     */
    private Handler mEnableShutterHandler = new Handler();
    private Runnable mEnableShutterRunnable = new Runnable() {
        @Override
        public void run() {
            mShutter.setEnabled(true);
            mShutter.setImageResource(R.drawable.ic_icon_shutter_disable);
        }
    };
    private int mOrientation = 1;
    private HttpRequestManager mHttpRequestManager;
    private int mMultiPbDownloadSelectCount = 0;
    private MediaPlayer stillCaptureStartBeep;
    private ImageView mShutter;
    private ImageView mPause;
    private ImageView mForward;
    private ImageView mRewind;
    private ImageView mForward10s;
    private ImageView mRewind10s;
    private SeekBar mLandScapeSeekBar;
    private SeekBar mSeekBar;
    private TextView mTxtTrimTitle;
    private GifImageView mGifLoading;

    private GifDrawable mGifDrawable;

    private long mFileListLastClickTime = 0;

    // Progress of a single FTP download that is shared once finished
    private final FTPManager.CallbackToReportDLProgress downloadForShareCallback = new FTPManager.CallbackToReportDLProgress() {
        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "downloadForShareCallback, progress = " + progress);
            MyProgressDialog.updateProgress(progress);
            if (progress == 100) {
                // Rotation is handed back to the sensor once the single download completes.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                MyProgressDialog.closeProgressDialog();
                if (isShareDownload) {
                    String path = StorageUtil.getCachePathByFilter(getContext(), 5) + "/" + mCurrentPlayingFileInfo.fileName;
                    // View filter 3 shares with false as the second argument, and every other
                    // filter with true. The return keeps the file from being shared twice.
                    if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                        shareMedia(path, false);
                        return;
                    }
                    shareMedia(path, true);
                }
            }
        }
    };

    // Progress of an FTP download of several selected files
    private final FTPManager.CallbackToReportDLProgress downloadForMultiCallback = new FTPManager.CallbackToReportDLProgress() {
        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "downloadForMultiCallback, progress = " + progress);
            // Progress is split evenly across the selected files, so the dialog closes only once
            // the reported value reaches count * 100. For example, with 3 files 300 / 3 = 100
            // closes it, while 299 / 3 = 99 keeps it open.
            int curProgress = progress / mMultiPbDownloadSelectCount;
            Log.d(TAG, "downloadForMultiCallback, curProgress = " + curProgress);
            MyProgressDialog.updateProgress(curProgress);
            if (curProgress == 100) {
                // If the player is still visible when the download ends, rotation goes back to the
                // sensor. Otherwise the screen stays in portrait.
                if (mVideoPlayingView.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "download finish, is still player showing, set orientation sensor mode");
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                MyProgressDialog.closeProgressDialog();
            }
        }
    };

    // Progress of HTTP downloads: for trimming, for several files or for a single file
    private final HttpDownloadManager.HttpDownloadProgressCallback mHttpDWCallback = new HttpDownloadManager.HttpDownloadProgressCallback() {
        // This counter belongs to the callback instance and carries over between calls. It goes
        // back to zero only when a whole batch finishes.
        int fileCount = 0;

        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "HttpDownloadManager updateProgress, progress = " + progress);
            Log.d(TAG, "HttpDownloadManager updateProgress, mMultiPbDownloadSelectCount = " + mMultiPbDownloadSelectCount);
            // The trim flag is checked before the multi-file count, so a trim download never
            // advances the batch counters.
            if (isTrimVideo) {
                Log.d(TAG, "HttpDownloadManager, isTrimVideo");
                Log.d(TAG, "HttpDownloadManager, updateProgress, progress = " + progress);
                // Download progress is capped at 95 so the bar cannot read 100 while the cut is
                // still pending. The final 100 is shown only when isProcessFinish is set.
                if (progress <= 95) {
                    mProgressValue = progress;
                }
                mTrimHandler.sendEmptyMessage(SET_PROCESS_VIDEO_PROGRESS);
                if (progress == 100) {
                    // Seek bar positions use a scale of 100 and are turned into the cut range.
                    // With the defaults of 0 and 100, the whole clip is cut.
                    int startMs = (int) position2ms(mMinValue, 100);
                    executeCutVideo(startMs, (int) position2ms(mMaxValue, 100));
                    return;
                }
            } else if (mMultiPbDownloadSelectCount > 0) {
                Log.d(TAG, "HttpDownloadManager updateProgress, max = " + mMultiPbDownloadSelectCount * 100);
                Log.d(TAG, "HttpDownloadManager updateProgress, fileCount = " + fileCount);
                // Completed files count as 100 each, plus the current file's progress. For
                // example, with 3 files and the second at 50, (1 * 100 + 50) / 3 = 50 percent
                // overall.
                int totalProgress = fileCount * 100 + progress;
                Log.d(TAG, "HttpDownloadManager updateProgress, totalProgress = " + totalProgress);
                MyProgressDialog.updateProgress(totalProgress / mMultiPbDownloadSelectCount);
                // A file counts as finished only on an exact 100. The counter is raised before the
                // batch-complete check, so the last file's 100 ends the batch.
                if (progress == 100) {
                    fileCount++;
                }
                if (fileCount == mMultiPbDownloadSelectCount) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    MyProgressDialog.closeProgressDialog();
                    // Both counters go back to zero so the next batch starts fresh and the
                    // multi-file branch is skipped until a new count is set.
                    fileCount = 0;
                    mMultiPbDownloadSelectCount = 0;
                    return;
                }
            } else {
                MyProgressDialog.updateProgress(progress);
                if (progress == 100) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    MyProgressDialog.closeProgressDialog();
                    if (isShareDownload) {
                        String path = StorageUtil.getCachePathByFilter(getContext(), 5) + "/" + mCurrentPlayingFileInfo.fileName;
                        if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                            shareMedia(path, false);
                            return;
                        }
                        shareMedia(path, true);
                    }
                }
            }
        }
    };

    // Progress of an FTP download made for trimming
    private final FTPManager.CallbackToReportDLProgress downloadForTrimCallback = new FTPManager.CallbackToReportDLProgress() {
        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "updateProgress, progress = " + progress);
            if (progress <= 95) {
                mProgressValue = progress;
            }
            mTrimHandler.sendEmptyMessage(SET_PROCESS_VIDEO_PROGRESS);
            if (progress == 100) {
                int startMs = (int) position2ms(mMinValue, 100);
                executeCutVideo(startMs, (int) position2ms(mMaxValue, 100));
            }
        }
    };

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment.
     * Download callbacks send messages here instead of touching views themselves.
     */
    private Handler mTrimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SET_PROCESS_VIDEO_PROGRESS) {
                mTrimProgressBar.setProgress(mProgressValue);
                mTextTrimProgress.setText(mProgressValue + "%");
                // Once processing has finished, the shown value is forced to 100. The view switch
                // is then sent as a separate message, so it runs after this progress update.
                if (isProcessFinish) {
                    Log.d(TAG, "mTrimHandler, Process finish");
                    mTrimProgressBar.setProgress(100);
                    mTextTrimProgress.setText("100%");
                    mImageProcessing.setImageResource(R.drawable.ic_icon_trim_done_click);
                    mTextTrimProgressType.setText(getContext().getResources().getString(R.string.trim_video_completed));
                    mTrimHandler.sendEmptyMessage(PROCESS_VIDEO_FINISH);
                    return;
                }
            } else if (msg.what == PROCESS_VIDEO_FINISH) {
                // The completed type must be set before setupTrimView so the rebuilt view shows
                // the finished clip.
                mTrimViewType = TYPE_VIDEO_TRIM_COMPLETED;
                setupTrimView();
            }
        }
    };

    private DoubleHeadedSeekBar.DHSeekBarCallBack mDhSeekCallback = new DoubleHeadedSeekBar.DHSeekBarCallBack() {
        @Override
        public void onSeeking() {
            Log.d(TAG, "mDhSeekCallback, onSeeking");
            // Playback and the trim timer stop while a handle is dragged, so the playing position
            // cannot move the handles mid-drag.
            mTrimVideoPlayer.pausePlaying();
            cancelTrimTimer();
            mShowLoadingViewHandler.sendEmptyMessage(0);
        }

        @Override
        public void onMinSeekEnd(int minValue) {
            Log.d(TAG, "mDhSeekCallback, onMinSeekEnd, minValue = " + minValue);
            mMinValue = minValue;
            // The playhead snaps to the new start, and playback restarts from there.
            mDhSeekBar.setPosition(mMinValue);
            mTrimVideoPlayer.startPlaying(minValue);
            updateDHSeekBarPosition();
        }

        @Override
        public void onMaxSeekEnd(int maxValue) {
            Log.d(TAG, "mDhSeekCallback, onMaxSeekEnd, maxValue = " + maxValue);
            mMaxValue = maxValue;
            // Playback restarts from the start handle only when the player has moved and the start
            // is not zero. Otherwise it simply resumes.
            if (mTrimVideoPlayer.getCurrentPosition() != 0 && mMinValue != 0) {
                mTrimVideoPlayer.startPlaying(mMinValue);
                mDhSeekBar.setPosition(mMinValue);
            } else {
                mTrimVideoPlayer.startPlaying();
            }
            updateDHSeekBarPosition();
        }

        @Override
        public void onPositionSeekEnd(int position) {
            Log.d(TAG, "mDhSeekCallback, onPositionSeekEnd, position = " + position);
            mTrimVideoPlayer.startPlaying(position);
            updateDHSeekBarPosition();
        }
    };

    private VideoPlayingView.VideoPlayingCallback videoPlayingCallback = new VideoPlayingView.VideoPlayingCallback() {
        @Override
        public void onBuffering() {
            Log.d(TAG, "videoPlayingCallback, onBuffering");
            bufferingLoading(true);
        }

        @Override
        public void onBufferingOK() {
            Log.d(TAG, "videoPlayingCallback, onBufferingOK");
            bufferingLoading(false);
        }

        @Override
        public void onVideoEnd() {
            Log.d(TAG, "videoPlayingCallback, onVideoEnd");
            // The loading view is also cleared when the video ends, because buffering may not have
            // reported OK before the end.
            bufferingLoading(false);
        }
    };

    /**
     * Must be set before the fragment decides which page to open at launch.
     */
    public void setLaunchLocalPlayback(boolean launch)
    {
        mLaunchLocalPlayback = launch;
    }

    public void setCallback(CallbackNotifiyMainActivty callback)
    {
        mCallback = callback;
    }

}
