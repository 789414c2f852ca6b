/*
 * Drives a playback screen that switches between a paged grid of DVR or phone files and a list
 * beside an inline player that streams a DVR video, plays a local file or shows a photo.
 * MultiPbPresenter owns the file lists, adapters, view modes and view filters, and calls back into
 * this fragment through the MultiPbView and Callback interfaces; HTTP replies come back through
 * requestFinish, keyed by the request id passed to HttpRequestManager.request. Playback progress,
 * the G-sensor needle and the trim range are driven by java.util.Timer tasks that poll the players
 * every 500 ms, while ShowLoadingViewHandler and mTrimHandler carry loading, control-bar and
 * trim-progress changes to the thread that built the fragment. The trim workflow downloads the
 * source into a cache folder, cuts it on a worker thread, then plays, saves or shares the result.
 * Static fields such as CURRENT_PAGE_POSITION and LAST_POSITION hold the selected page and are
 * shared by every instance of the fragment.
 */
package com.privomex.jetcam2.NewView;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestPlayback;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpResponsePlayback;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.FTPUtils.FTPManager;
import com.privomex.jetcam2.Tools.HttpDownloadManager;
import com.privomex.jetcam2.Tools.LoadAndSetTaskManager;
import com.privomex.jetcam2.Tools.LruCacheTool;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.VideoTool.VideoProcessor;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the DVR and local storage pages, the inline video player, the snapshot shutter and the
 * video trim workflow.
 *
 * Playback screen that switches between the file grid or list and full video or photo viewing. It
 * also builds the option lists for the "more" menu on both the device tab and the local tab.
 *
 * Playback screen for DVR files: a file list beside a player that shows either a video stream or a
 * photo. It also serves as the callback target for the presenters, HTTP requests and database
 * updates.
 *
 * Playback screen for DVR and local files. It implements the presenter, HTTP request and DVR
 * database callbacks. mFilePosition indexes the DVR adapter and mLocalFilePosition the local
 * adapter.
 *
 * Hosts the DVR and local playback pages and relays presenter, HTTP and database callbacks to
 * them.
 */
public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle, MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    /**
     * Implemented by whatever object is passed to setCallback; enableTableLayout forwards each
     * lock or unlock request here before it changes the touch handling of the storage-device tabs,
     * so the host can mirror the same lock on its own tab layout.
     */
    public interface CallbackNotifiyMainActivty {
        void enableTableLayout(boolean enable);
    }

    private static final String TAG = "PlayBackFragment";

    /**
     * Values of mTrimViewType. setupTrimView switches on them to show the range editor with its
     * double-headed seek bar, the export progress panel, or the finished clip with save and share
     * buttons; any other value falls into the range editor branch.
     */
    public static final int TYPE_VIDEO_TRIM = 101;
    public static final int TYPE_VIDEO_PROCESSING = 102;
    public static final int TYPE_VIDEO_TRIM_COMPLETED = 103;

    /**
     * Message codes for mTrimHandler: the first redraws the export progress bar, the second
     * switches to the completed view once the cut has finished. executeCutVideo sends the literal
     * 111, which is the same value as SET_PROCESS_VIDEO_PROGRESS.
     */
    private static final int SET_PROCESS_VIDEO_PROGRESS = 111;
    private static final int PROCESS_VIDEO_FINISH = 112;


    /**
     * Values stored in mMode: beGridMode sets 0 and both list-and-player methods set 1.
     * setParamsByOnConfigurationChanged shows the file list again in portrait only when mMode is
     * not 0.
     */
    public static final int GRID_MODE = 0;
    public static final int LIST_MODE = 1;

    /**
     * Arguments to updateOperateLayout, choosing which of the edit, download, share and delete
     * buttons under the player are visible; the DVR page uses the first two depending on its
     * filter, the local page always uses the third.
     */
    public static final int OPERATE_ALL = 1001;
    public static final int OPERATE_NO_TRIM = 1002;
    public static final int OPERATE_ONLY_SHARE_DELETE = 1003;

    /**
     * ViewPager indexes of the two storage pages; the page listener and CURRENT_PAGE_POSITION
     * compare against the same numbers as literals 0 and 1.
     */
    public static final int PAGE_DVR_POSITION = 0;
    public static final int PAGE_LOCAL_POSITION = 1;

    /**
     * Set true by enterDVRFragment and false by leaveDVRFragment; being static, it reflects
     * whichever instance changed it last.
     */
    public static boolean IS_ENTER_PLAYBACK = false;

    /**
     * Page index seen by the previous onPageSelected call. A selection that differs from it locks
     * the tabs until the new list finishes loading, and the loading handler shows the shutter only
     * while it is 0. A local-only launch forces it to 1 in onCreateView.
     */
    public static int LAST_POSITION;

    /**
     * Minimum gap in milliseconds between accepted file-list clicks. With the last accepted click
     * at 10000 ms, a click at 10800 ms is only logged and one at 11001 ms is handled.
     */
    private static final long CLICK_TIME_GAP = 1000;

    public static final int PAGE_DVR = 0;
    public static final int PAGE_PHONE = 1;
    /**
     * These are static, so every instance shares them. In MoreDialog, page 0 selects the DVR
     * presenter state and any other page selects the local state.
     *
     * Static, so it is shared by every instance of this fragment; 0 selects the DVR page and any
     * other value the local page.
     */
    public static int CURRENT_PAGE_POSITION;
    /**
     * Action sent by stopDownload through ReceiverBroadcastController; leaveDVRFragment sends it
     * first when DVR playback is torn down.
     */
    public static String ACTION_TRIM_MODE_STOP_DOWNLOAD = "com.privomex.jetcam2.trim.stopdownload";

    /**
     * Request ids passed to HttpRequestManager.request and switched on in requestFinish and
     * requestFail: 0 for the G-sensor query, 1 for the playback snapshot. The private and public
     * snapshot ids share the value 1, so either name reaches the same case.
     */
    public static final int ACTION_QUERY_G_SENSOR_DATA = 0;
    private static final int ACTION_DO_PLAYBACK_SNAPSHOT = 1;
    public static final int ACTION_PLAYBACK_SNAPSHOT = 1;


    //Fragment页面
    /** Layout for adjusting video aspect ratio */
    private ConstraintLayout mFitVideoViewLayout;
    /** Layout for video operate */
    private LinearLayout mVideoOperateLayout;
    /** Layout for edit grid */
    private LinearLayout mMultiPbEditLayout;
    /** Layout for ViewPager */
    private LinearLayout mPagerLayout;
    /** ViewPager to swipe between DVR and local storage pages */
    private CustomViewPager mViewPager;
    /** Layout for seekBar */
    private LinearLayout mVideoControlBar;

    //VideoPlaying Page
    /** Layout for video view */
    private RelativeLayout mVideoViewLayout;
    /**
     * Background of the G-sensor meter; shown only when sensor samples for the playing file are
     * available, either from the HTTP reply or from the database.
     */
    private RelativeLayout mGsensorMeterBg;
    /** Playing view */
    private VideoPlayingView mVideoPlayingView;
    /** Delete button */
    private ImageButton mBtnVideoDelete;
    /** Share button */
    private ImageButton mBtnVideoShare;
    /** Edit button */
    private ImageButton mBtnVideoEdit;
    /** Download button */
    private ImageButton mBtnVideoDownload;
    /** point on g sensor meter */
    private ImageView mGsensorMeterPoint;
    /**
     * Per-second G-sensor samples of the playing file, filled from the HTTP reply for DVR files or
     * parsed from a stored reply in the DVR database for local files. playGsensorMeterPoint
     * multiplies each entry by 45 to get a needle angle in degrees.
     */
    private ArrayList<Integer> mPlayingVideoGSensorData;
    /** Layout for trim video playing */
    private RelativeLayout mTrimVideoPlayerLayout;
    /** Full screen button */
    private ImageView mImageFullScreen;

    //VideoTrim Page
    /** Layout for trim video */
    private RelativeLayout mTrimVideoLayout;
    /**
     * Set true in requestFinish when a snapshot reply carries a nonzero refresh value; nothing in
     * this class clears it again.
     */
    public boolean mNeedRefreshDVRFileList = false;
    /**
     * True while a list refresh is running: enterDVRFragment and refreshLocalFragment set it, and
     * refreshDVRFragmentComplete and refreshLocalFragmentComplete clear it.
     */
    public boolean mLoadingList = false;
    /**
     * When true, the fragment shows only local files: no HttpRequestManager is created, the
     * storage tab is hidden, the shutter gets no click handler and no page listener is added.
     *
     * When true, every filter, edit and view mode action targets the local fragment regardless of
     * CURRENT_PAGE_POSITION.
     */
    private boolean mLaunchLocalPlayback = false;
    /** The flag to trim video */
    public boolean isTrimVideo = false;

    /**
     * File name of the finished cut inside the cache folder, chosen by executeCutVideo. The save
     * button derives the thumbnail name from it by replacing its last four characters with ".JPG",
     * and the completed view plays it through startPlayingCache.
     */
    private String mCutterVideoName;
    /** TextView for complete trim video name */
    private TextView mTextCuttingName;
    /** Trim video playing view */
    private VideoPlayingView2 mTrimVideoPlayer;
    /** TextView for trim length */
    private TextView mTextTrimVideoLength;
    /** Double Headed SeekBar */
    private DoubleHeadedSeekBar mDhSeekBar;
    /**
     * Absolute path of the cut output. executeCutVideo sets it before the worker thread writes the
     * file, and the save and share buttons read it afterwards, so they rely on a cut having
     * completed.
     */
    private String mTrimCacheVideoPath;
    /** Progress bar for trim */
    private ProgressBar mTrimProgressBar;
    /** TextView for trim progress */
    private TextView mTextTrimProgress;
    /** TextView for trim progress type */
    private TextView mTextTrimProgressType;
    /** The image show processing */
    private ImageView mImageProcessing;
    /**
     * Download progress shown on the export bar. The download callbacks store at most 95, so the
     * bar only reaches 100 when isProcessFinish is set after the cut itself succeeds.
     */
    private int mProgressValue = 0;
    //the following information is for playing video among rewind, forward & trim clip
    private String mTrimVideoUrl;
    /**
     * Set by the cutting thread when the cut succeeds; the next SET_PROCESS_VIDEO_PROGRESS message
     * then forces the bar to 100 and moves to the completed view. setupTrimView clears it whenever
     * the processing view is entered, so a second export starts unfinished.
     */
    private boolean isProcessFinish = false;
    /**
     * Timer that polls the main player every 500 ms; updateSeekBar replaces it after cancelling
     * the old one, and cancelSeekBar stops it and sets the field to null.
     */
    private Timer timer;
    /**
     * Length of the trim source as reported by the trim player's getMediaLength. length2ms and
     * position2ms scale it by a position on the 0 to 100 range of the double-headed seek bar, so
     * it stays 0 until the first poll reads a real length.
     */
    private long mTrimVideoLength;
    /** Layout for process */
    private RelativeLayout mProcessLayout;
    /** Layout for completed trim video */
    private RelativeLayout mTrimCompletedMode;
    /** Layout for trim video loading */
    private RelativeLayout mTrimVideoLoadingView;
    /** Play trim video button */
    private ImageView mBtnPlayTrimVideo;
    /**
     * URL to restart on the main player after a rotation. Every new DVR file resets it together
     * with mLastPosBeforeOnConfigurationChanged, and resumePlayAfterRotate reads both.
     */
    private String mLastUrlBeforeOnConfigurationChanged;
    /**
     * URL stored for the trim player's rotation handling; set alongside
     * mLastUrlBeforeOnConfigurationChanged when a DVR file starts or the DVR rewind or forward
     * button switches files.
     */
    private String mTrimViewLastUrlBeforeOnConfigurationChanged;
    /**
     * Overlay shown while the main player reports buffering; videoPlayingCallback toggles it
     * through bufferingLoading.
     */
    private RelativeLayout mVlcLoadingLayout;
    /**
     * Timer polling the trim player while the finished clip plays; created by
     * updateCompleteVideoSeekBar and stopped by cancelCompleteVideoSeekBar.
     */
    private Timer timerCompleteVideo;
    /** SeekBar to show playing progress */
    private SeekBar mTrimCompleteSeekbar;
    /** TextView for trim position */
    private TextView mTextTrimPosition;
    /**
     * The type for current trim view
     *
     * Only these three values are ever set; setupTrimView treats any other value as trim mode.
     */
    private int mTrimViewType = 0; // 101: trim mode, 102:process, 103:complete
    /**
     * Timer that moves the double-headed seek bar thumb while the trim source plays.
     * updateDHSeekBarPosition creates it only when it is null, and cancelTrimTimer cancels it and
     * sets it back to null.
     */
    private Timer trimVideoTimer;
    /**
     * File being trimmed. The download for trimming, the output naming in executeCutVideo and the
     * title text in setupTrimView all read its fileName, so it must be set before the edit button
     * opens the trim view.
     */
    private MultiPbDVRFileInfo mTrimDVRFileInfo;

    /**
     * Prefix of the trim output name; executeCutVideo inserts a counter after it when the plain
     * name is already taken in the cache folder.
     */
    public static String mTrimFileTitle = "cutter";
    /** Selector for audio */
    private CheckBox mSwitchAudio;
    /** Whether the trimmed video keeps its audio */
    private boolean mIsContainsAudio = true;

    private String mTrimFileName;
    /**
     * Decides what a finished single-file download does: true shares the cached copy, false only
     * closes the progress dialog. downloadShareFile2Cache sets it and downloadSingle2Local clears
     * it before each download.
     */
    private boolean isShareDownload = false;

    /** More button */
    private RelativeLayout mBtnMore;
    /** Layout for trim mode */
    private RelativeLayout mTrimModeLayout;
    /** Playback title */
    private TextView mTxtPbTitle;

    /** Tab layout for storage devices */
    private TabLayout mTabLayoutStorageDevice;
    /**
     * Set when the user chooses to open the all-files access settings from the permission dialog;
     * read through isRequestAllFilePermission and cleared by requestingPermissionReset.
     */
    private boolean mRequestAllFilePermission = false;


    /**
     * Labels and values for the DVR page's more options, kept index-aligned by
     * buildDVRFragmentMoreOptions: a value of -1 marks the edit entry, the toggle carries a view
     * mode, and the rest carry filter numbers.
     */
    private ArrayList<String> mDVRFragmentOptionList;
    private ArrayList<Integer> mDVRFragmentOptionValue;
    /**
     * Local-page counterparts of the DVR option lists, rebuilt by buildLocalFragmentMoreOptions
     * with the same index alignment.
     */
    private ArrayList<String> mLocalFragmentOptionList;
    private ArrayList<Integer> mLocalFragmentOptionValue;
    /** File list view */
    private ListView mFileListView;
    /** Text showing the number of selected items */
    private TextView mSelectedNumTxv;


    /** Select button */
    private ImageButton mSelectBtn;
    /** User save button */
    private ImageButton mUserSaveBtn;
    /** Save button */
    private ImageButton mBtnSave;
    /** Delete button */
    private ImageButton mDeleteBtn;
    /** Download button */
    private ImageButton mDownloadBtn;
    /** Button to share */
    private ImageButton mBtnShare;
    /** Layout for loading */
    private RelativeLayout mLoadingLayout;

    /**
     * Most recently built more dialog; the refresh-complete callbacks look up its edit and
     * view-mode buttons and update them while it is showing.
     */
    private MoreDialog mMoreDialog;
    /**
     * Cached all-files permission dialog. The cancel button sets it to null so the next call
     * builds a fresh one; the settings button leaves it in place.
     */
    private Dialog mAllFilePermissionDialog;

    /**
     * Start and end of the trim range on the 0 to 100 position scale of the double-headed seek
     * bar. openTrimView resets them to 0 and 100, the seek callbacks update them, and the trim
     * download converts them to milliseconds when the cut starts.
     */
    private int mMinValue = 0;
    public int mMaxValue = 100;
    /** Handler for loading view messages */
    private ShowLoadingViewHandler mShowLoadingViewHandler;
    /** Button to start trim */
    private ImageButton mBtnStartTrim;
    /**
     * Rotation animation of the G-sensor needle. The DVR pause button pauses and resumes it,
     * clearAnimator ends and drops it, and playGsensorMeterPoint creates a new one for each sample
     * step.
     */
    private ObjectAnimator mAnimator;

    private MultiPbPhotoWallListAdapterNew mListAdapter;
    /**
     * 0 while the paged grid is shown, 1 while the list and player are shown; getMode exposes it.
     */
    private int mMode;
    /**
     * Index into mPlayingVideoGSensorData where the last needle animation ended, so the next step
     * starts from that angle; reset to 0 when playback time is 0 or runs past the data.
     */
    private int mLastIndex;
    /**
     * Page index at which the ViewPager last settled, updated only in the idle scroll state. A
     * value of 1 makes updateSeekBar, onConfigurationChanged and setParamsByOnConfigurationChanged
     * treat the playing file as local.
     */
    private int mLastPosition;


    /** Photo view */
    private ImageView mShowPhoto;

    /** Whether a configuration change is waiting to be handled on layout */
    private boolean mOnConfigurationChanged = false;
    /**
     * Main-player position captured on the first rotation of a playback, so it can restart there
     * afterwards.
     */
    private int mLastPosBeforeOnConfigurationChanged = 0;
    /**
     * Guards mLastPosBeforeOnConfigurationChanged against being overwritten by a second rotation
     * before playback resumes; cleared when the main loading view hides and when a new DVR file is
     * clicked.
     */
    private boolean mLastPosBeforeOnConfigurationChangedRecorded = false;

    /**
     * Trim-player position captured on the first rotation while the finished clip plays, with the
     * flag below guarding it the same way.
     */
    private int mTrimViewLastPosBeforeOnConfigurationChanged = 0;
    private boolean mTrimViewLastPosBeforeOnConfigurationChangedRecorded = false;

    /**
     * Set through setCallback; may stay null, in which case enableTableLayout only changes the
     * fragment's own tabs.
     */
    private CallbackNotifiyMainActivty mCallback;

    /**
     * Dialogs are kept in fields so their button listeners can dismiss them; each one is rebuilt
     * on every show, and the dismiss listeners of the remind dialogs set their field back to null.
     */
    private Dialog mUserSaveDialog;
    private boolean mIsNoRemindDelete = true;
    private Dialog mDeleteWarningDialog;
    private Dialog mDeleteLocalTipsDialog;

    /** Build multiple playback Presenter */
    private MultiPbPresenter mMultiPbPresenter;
    /** Instance to access the DVR database. */
    private DVRDatabaseManager mDVRDatabaseManager;
    /**
     * File shown in the player or photo view. beGridMode sets it to null, which makes
     * updateSeekBar return before it starts polling; the snapshot, share, download and G-sensor
     * code all read it.
     */
    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;
    /**
     * Index of the playing file in the DVR list adapter. The DVR rewind and forward buttons step
     * it by one and fetch the neighbouring item at the new index, and the adapter's click position
     * is kept equal to it.
     */
    private int mFilePosition = 0;
    /**
     * Index of the playing file in the local list adapter, kept in step with that adapter's click
     * position the same way as mFilePosition.
     */
    private int mLocalFilePosition = 0;

    /**
     * Height of the photo view captured on entering landscape. The portrait branch of
     * setParamsByOnConfigurationChanged passes it to the constructor but then overwrites the
     * height with 226 dp.
     */
    private int mPlayerHeight;
    /**
     * Trim player height captured on entering landscape; the portrait branch passes it to the
     * constructor and then overwrites it with 206 dp.
     */
    private int mTrimPlayerHeight;
    /**
     * Re-enables the shutter after disableShutter's timeout. The no-argument Handler is bound to
     * the looper of the thread that constructs the fragment, so the runnable runs there.
     */
    private Handler mEnableShutterHandler = new Handler();
    private Runnable mEnableShutterRunnable = new Runnable() {
        @Override
        public void run() {
            mShutter.setEnabled(true);
            mShutter.setImageResource(R.drawable.ic_icon_shutter_disable);
        }
    };
    /**
     * Last orientation from onConfigurationChanged, starting at 1, which is
     * Configuration.ORIENTATION_PORTRAIT. It is checked next to the current configuration when
     * deciding whether to show the landscape seek bar, and alone in the local player's tap
     * handler.
     */
    private int mOrientation = 1;
    /** Manager for Http requests */
    private HttpRequestManager mHttpRequestManager;
    /**
     * Number of files in a multi-file download, set from the presenter's selection before the
     * download starts. downloadForMultiCallback and mHttpDWCallback divide progress by it, and
     * mHttpDWCallback resets it to 0 when the batch finishes.
     */
    private int mMultiPbDownloadSelectCount = 0;
    /**
     * Shutter sound played when the device takes the snapshot. MediaPlayer.create returns null
     * when the sound cannot be prepared, which is why start is guarded.
     */
    private MediaPlayer stillCaptureStartBeep;
    /** Shutter button */
    private ImageView mShutter;
    /** Pause button */
    private ImageView mPause;
    /** Next button */
    private ImageView mForward;
    /** Rewind button */
    private ImageView mRewind;
    /** Fast forward 10 seconds button */
    private ImageView mForward10s;
    /** Rewind 10 seconds button */
    private ImageView mRewind10s;
    /**
     * Seek bar shown over the video in landscape. It hides itself through
     * MSG_HIDE_LANDSCAPE_SEEKBAR after LANDSCAPE_SEEKBAR_PERIOD, and updateSeekBar writes the same
     * progress into it as into mSeekBar.
     */
    private SeekBar mLandScapeSeekBar;
    /** SeekBar to show playing progress */
    private SeekBar mSeekBar;
    /** Title for trim video */
    private TextView mTxtTrimTitle;
    /**
     * Animated loading indicator inside mVlcLoadingLayout; onCreateView fills it from the
     * vlc_loading.gif asset.
     */
    private GifImageView mGifLoading;

    private GifDrawable mGifDrawable;

    /**
     * Time of the last accepted list click, used for the 1000 ms debounce below.
     *
     * Starts at 0, so the first list click always passes the 1000 ms check.
     */
    private long mFileListLastClickTime = 0;

    // Progress of a single FTP download that is shared once finished
    private final FTPManager.CallbackToReportDLProgress downloadForShareCallback = new FTPManager.CallbackToReportDLProgress() {
        // Forwards download progress to the dialog. At 100 it returns to sensor rotation, which
        // the download locked to portrait, closes the dialog and, for a share, hands the cached
        // copy of mCurrentPlayingFileInfo to shareMedia: as an image under the DVR photo filter 3,
        // as an mp4 video otherwise.
        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "downloadForShareCallback, progress = " + progress);
            MyProgressDialog.updateProgress(progress);
            if (progress == 100) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                MyProgressDialog.closeProgressDialog();
                if (isShareDownload) {
                    // Path of the cached copy: the cache folder returned for filter value 5 plus
                    // the playing file's name, read from mCurrentPlayingFileInfo at completion
                    // time.
                    String path = StorageUtil.getCachePathByFilter(getContext(), 5) + "/" + mCurrentPlayingFileInfo.fileName;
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
        // Divides the reported progress by the number of selected files: with 2 files, a report of
        // 150 shows 75%. The dialog closes only when the quotient is exactly 100; orientation then
        // goes back to sensor if the player is still visible, or to portrait for the grid.
        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "downloadForMultiCallback, progress = " + progress);
            int curProgress = progress / mMultiPbDownloadSelectCount;
            Log.d(TAG, "downloadForMultiCallback, curProgress = " + curProgress);
            MyProgressDialog.updateProgress(curProgress);
            if (curProgress == 100) {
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
        // Counts files finished in the current multi-file download. It belongs to this callback
        // object, so it persists across calls until the batch completes and the code below resets
        // it.
        int fileCount = 0;

        // Three cases: a trim download feeds the export bar and starts the cut at 100; a
        // multi-file download combines per-file progress into one percentage; anything else is a
        // single file that may be shared when done.
        @Override
        public void updateProgress(int progress) {
            Log.d(TAG, "HttpDownloadManager updateProgress, progress = " + progress);
            Log.d(TAG, "HttpDownloadManager updateProgress, mMultiPbDownloadSelectCount = " + mMultiPbDownloadSelectCount);
            if (isTrimVideo) {
                Log.d(TAG, "HttpDownloadManager, isTrimVideo");
                Log.d(TAG, "HttpDownloadManager, updateProgress, progress = " + progress);
                // Caps the stored value at 95 so the export bar waits for the cut to finish before
                // showing 100.
                if (progress <= 95) {
                    mProgressValue = progress;
                }
                mTrimHandler.sendEmptyMessage(SET_PROCESS_VIDEO_PROGRESS);
                if (progress == 100) {
                    // At 100 the source is in the cache, so the trim range is converted to
                    // milliseconds and the cut starts. With a 60000 ms source and a 20 to 80 range
                    // the cut spans 12000 to 48000 ms.
                    int startMs = (int) position2ms(mMinValue, 100);
                    executeCutVideo(startMs, (int) position2ms(mMaxValue, 100));
                    return;
                }
            } else if (mMultiPbDownloadSelectCount > 0) {
                Log.d(TAG, "HttpDownloadManager updateProgress, max = " + mMultiPbDownloadSelectCount * 100);
                Log.d(TAG, "HttpDownloadManager updateProgress, fileCount = " + fileCount);
                // Overall percentage across the batch, counting each finished file as 100: on the
                // third of three files at 40%, fileCount is 2, so (200 + 40) / 3 shows 80.
                int totalProgress = fileCount * 100 + progress;
                Log.d(TAG, "HttpDownloadManager updateProgress, totalProgress = " + totalProgress);
                MyProgressDialog.updateProgress(totalProgress / mMultiPbDownloadSelectCount);
                if (progress == 100) {
                    fileCount++;
                }
                // All files done: restore sensor rotation, close the dialog and reset both
                // counters so the next batch starts from zero.
                if (fileCount == mMultiPbDownloadSelectCount) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    MyProgressDialog.closeProgressDialog();
                    fileCount = 0;
                    mMultiPbDownloadSelectCount = 0;
                    return;
                }
            } else {
                // Single-file path: the same completion steps as downloadForShareCallback,
                // including sharing the cached copy when isShareDownload is set.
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
        // Same capping and cut start as the trim branch of mHttpDWCallback, for the download that
        // downloadTempVideo starts through the presenter.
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
     * Runs on the looper of the thread that constructs the fragment; the cutting thread and the
     * download callbacks post here so the export panel changes on that thread.
     */
    private Handler mTrimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Redraws the bar from mProgressValue. Once isProcessFinish is set it forces 100%,
            // swaps the icon and label to their completed state and queues PROCESS_VIDEO_FINISH,
            // so the completed view is built by the next message.
            if (msg.what == SET_PROCESS_VIDEO_PROGRESS) {
                mTrimProgressBar.setProgress(mProgressValue);
                mTextTrimProgress.setText(mProgressValue + "%");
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
                // Switching the type before setupTrimView makes it take the completed branch,
                // which starts playing the cut file.
                mTrimViewType = TYPE_VIDEO_TRIM_COMPLETED;
                setupTrimView();
            }
        }
    };

    /**
     * Receives drags on the double-headed trim bar. While a head moves, playback and the polling
     * timer stop and the loading view shows; each end callback restarts playback at the relevant
     * position and restarts polling, whose ticks hide the loading view once the player passes
     * mMinValue.
     */
    private DoubleHeadedSeekBar.DHSeekBarCallBack mDhSeekCallback = new DoubleHeadedSeekBar.DHSeekBarCallBack() {
        @Override
        public void onSeeking() {
            Log.d(TAG, "mDhSeekCallback, onSeeking");
            mTrimVideoPlayer.pausePlaying();
            cancelTrimTimer();
            mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
        }

        // Stores the new range start, moves the position thumb to it and plays from there, so
        // playback and the range begin together.
        @Override
        public void onMinSeekEnd(int minValue) {
            Log.d(TAG, "mDhSeekCallback, onMinSeekEnd, minValue = " + minValue);
            mMinValue = minValue;
            mDhSeekBar.setPosition(mMinValue);
            mTrimVideoPlayer.startPlaying(minValue);
            updateDHSeekBarPosition();
        }

        // Stores the new range end. Playback restarts at the range start only when the player has
        // already moved and the start is not 0; otherwise it resumes from where it is.
        @Override
        public void onMaxSeekEnd(int maxValue) {
            Log.d(TAG, "mDhSeekCallback, onMaxSeekEnd, maxValue = " + maxValue);
            mMaxValue = maxValue;
            if (mTrimVideoPlayer.getCurrentPosition() != 0 && mMinValue != 0) {
                mTrimVideoPlayer.startPlaying(mMinValue);
                mDhSeekBar.setPosition(mMinValue);
            } else {
                mTrimVideoPlayer.startPlaying();
            }
            updateDHSeekBarPosition();
        }

        // A drag of the position thumb alone seeks the trim player without changing the range.
        @Override
        public void onPositionSeekEnd(int position) {
            Log.d(TAG, "mDhSeekCallback, onPositionSeekEnd, position = " + position);
            mTrimVideoPlayer.startPlaying(position);
            updateDHSeekBarPosition();
        }
    };

    /**
     * Shows the buffering overlay while the main player buffers and hides it again when buffering
     * ends or the video reaches its end.
     */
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
            bufferingLoading(false);
        }
    };

    /**
     * Must be called before onCreateView: the flag decides there whether an HttpRequestManager is
     * created and whether the tabs, shutter click and page listener are set up.
     */
    public void setLaunchLocalPlayback(boolean launch)
    {
        mLaunchLocalPlayback = launch;
    }

    /**
     * Stores the host callback used by enableTableLayout; may be called at any time, since every
     * use checks for null.
     */
    public void setCallback(CallbackNotifiyMainActivty callback)
    {
        mCallback = callback;
    }

    /**
     * Builds the whole screen in one pass: finds the views, wires the player seek bars, shutter,
     * edit-grid buttons, player buttons and trim controls, creates the presenter and its pages,
     * builds both option lists and finally switches to grid mode. mShowLoadingViewHandler is
     * created at the very end, after beGridMode, so only listeners that fire later use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only DVR playback sends HTTP requests; a local-only launch instead points both page
        // statics at the local page, 1, before anything reads them.
        if (!mLaunchLocalPlayback) {
            //The callback from Http request
            mHttpRequestManager = new HttpRequestManager(this);
        } else {
            LAST_POSITION = 1;
            CURRENT_PAGE_POSITION = 1;
        }

        // The database manager is created in both modes; updateSeekBar reads stored G-sensor
        // replies from it when a local file plays.
        mDVRDatabaseManager = new DVRDatabaseManager(getActivity(), this);
        View view = inflater.inflate(R.layout.fragment_playback, container, false);

        // Sets the alternative DVR title unless the application-level flag is set; onPageSelected
        // makes the same choice when the DVR page is selected again.
        if (!MyApplication.isVolvoDVR) {
            TextView titleTxt = view.findViewById(R.id.txt_pb_title);
            titleTxt.setText(R.string.title_playback_dvr_jet);
        }
        mViewPager = view.findViewById(R.id.storage_viewPager);
        mFileListView = view.findViewById(R.id.file_list_view);
        mVideoPlayingView = view.findViewById(R.id.video_playing_view);
        mVideoPlayingView.setCallback(videoPlayingCallback);
        mVideoPlayingView.setVisibility(View.GONE);
        // After a rotation, onConfigurationChanged stops the player and sets
        // mOnConfigurationChanged; this listener resumes playback on the next layout pass, once
        // the player has its new size. It acts only on the DVR page, outside DVR photo filter 3,
        // local filter 5 and trim mode, and clears the flag first so later layout passes do
        // nothing.
        mVideoPlayingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mOnConfigurationChanged) {
                    Log.i("PlayBackFragment", "onGlobalLayout, ConfigurationChanged!");
                    if (CURRENT_PAGE_POSITION == 0 &&
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter != 3 &&
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter != 5 &&
                            !isTrimVideo) {
                        mOnConfigurationChanged = false;
                        resumePlayAfterRotate();
                    }
                }
            }
        });
        mGsensorMeterBg = view.findViewById(R.id.g_meter_bg);
        mGsensorMeterPoint = view.findViewById(R.id.g_meter_point);

        mVideoControlBar = view.findViewById(R.id.playback_control);
        mSeekBar = view.findViewById(R.id.seekBar);
        // Seek bar for portrait playback. Its progress and the player's getCurrentPosition share
        // one scale on which 100 counts as the end of the video.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int originalProgress = 0;
            boolean playEnd = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the polling timer so it does not move the thumb while the user drags it.
                originalProgress = seekBar.getProgress(); // original progress
                cancelSeekBar();
                // Mid-video the player is only paused, so the stop handler can seek with
                // setPlaying; at the end it is stopped instead, and playEnd tells the stop handler
                // to start it again from the dropped position.
                if (mVideoPlayingView.getCurrentPosition() != 100 && !mVideoPlayingView.isVideoEnd()
                        && originalProgress != 100) {
                    Log.d("PlayBackFragment", "onStartTrackingTouch, drag from " + originalProgress);
                    mVideoPlayingView.pausePlaying();
                } else {
                    Log.d("PlayBackFragment", "onStartTrackingTouch, at the end of playing");
                    playEnd = true;
                    mVideoPlayingView.stopPlaying();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarting polling with the dropped position as its floor keeps the thumb from
                // jumping back while the player catches up; both locals are reset for the next
                // drag.
                int progress = seekBar.getProgress();
                if (playEnd) {
                    Log.d("PlayBackFragment", "onStopTrackingTouch, startPlaying from " + progress);
                    mVideoPlayingView.startPlaying(progress);
                    Log.d("PlayBackFragment", "onStopTrackingTouch, getCurrentPosition " + mVideoPlayingView.getCurrentPosition());
                } else {
                    Log.d("PlayBackFragment", "onStopTrackingTouch, setPlaying " + progress);
                    mVideoPlayingView.setPlaying(progress);
                }
                updateSeekBar(progress);
                playEnd = false;
                originalProgress = 0;
            }
        });

        mLandScapeSeekBar = view.findViewById(R.id.seekBar_landscape);
        // Landscape copy of the same drag handling; both bars drive the same player, and
        // updateSeekBar keeps their progress equal.
        mLandScapeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int originalProgress = 0;
            boolean playEnd = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = seekBar.getProgress(); // original progress
                cancelSeekBar();
                if (mVideoPlayingView.getCurrentPosition() != 100 && !mVideoPlayingView.isVideoEnd()
                        && originalProgress != 100) {
                    Log.d("PlayBackFragment", "onStartTrackingTouch, drag from " + originalProgress);
                    mVideoPlayingView.pausePlaying();
                } else {
                    Log.d("PlayBackFragment", "onStartTrackingTouch, at the end of playing");
                    playEnd = true;
                    mVideoPlayingView.stopPlaying();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (playEnd) {
                    Log.d("PlayBackFragment", "onStopTrackingTouch, startPlaying from " + progress);
                    mVideoPlayingView.startPlaying(progress);
                    Log.d("PlayBackFragment", "onStopTrackingTouch, getCurrentPosition " + mVideoPlayingView.getCurrentPosition());
                } else {
                    Log.d("PlayBackFragment", "onStopTrackingTouch, setPlaying " + progress);
                    mVideoPlayingView.setPlaying(progress);
                }
                updateSeekBar(progress);
                playEnd = false;
                originalProgress = 0;
            }
        });

        mRewind = view.findViewById(R.id.playback_control_rewind);
        mRewind10s = view.findViewById(R.id.playback_control_rewind10s);
        mPause = view.findViewById(R.id.playback_control_pause);
        mForward10s = view.findViewById(R.id.playback_control_forward10s);
        mForward = view.findViewById(R.id.playback_control_next);
        mLoadingLayout = view.findViewById(R.id.loading_layout);
        mPagerLayout = view.findViewById(R.id.pager_layout);
        mMultiPbEditLayout = view.findViewById(R.id.edit_layout);
        mVideoViewLayout = view.findViewById(R.id.video_playing_view_layout);
        mFitVideoViewLayout = view.findViewById(R.id.video_playing_view_fit);
        mShutter = view.findViewById(R.id.shutter);

        // The shutter is wired only for DVR playback. RY24 devices are captured locally from the
        // video surface; other models get a beep and a snapshot request for the current second, so
        // 83500 ms of playback sends 83. Either way the button is disabled for 1000 ms to block
        // repeated taps.
        if (!mLaunchLocalPlayback) {
            mShutter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        Log.d("PlayBackFragment", "shutter by RY24");
                        disableShutter(1000);
                        snapshotFromSurfaceView();
                    } else {
                        stillCaptureStartBeep = MediaPlayer.create(getContext(),
                                R.raw.captureshutter02);
                        if (stillCaptureStartBeep != null) {
                            stillCaptureStartBeep.start();
                        }
                        // Request id 1 routes the device's reply to the
                        // ACTION_DO_PLAYBACK_SNAPSHOT case of requestFinish, which may lengthen
                        // the disable period on a busy reply.
                        mHttpRequestManager.request(1,
                                HttpRequestPlayback.playbackSnapShotUrl(
                                        (int) mVideoPlayingView.getTime() / 1000));
                        disableShutter(1000);
                    }
                }
            });
        }

        mShowPhoto = view.findViewById(R.id.show_photo);
        mSelectBtn = view.findViewById(R.id.action_select);
        mSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMultiPbPresenter.selectOrCancel();
            }
        });
        mDeleteBtn = view.findViewById(R.id.action_delete);
        // Deletes from the edit grid. On the DVR page the presenter deletes the selection and the
        // page refreshes; in a local-only launch or on the local page a tip dialog is shown and
        // the local list refreshes. The screen then returns to grid mode and hides any photo.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mDeleteBtn onClick, mLaunchLocalPlayback = " + mLaunchLocalPlayback +", CURRENT_PAGE_POSITION = "+ CURRENT_PAGE_POSITION);

                if (mLaunchLocalPlayback) {
                    showDeleteTipsForLocalDialog();
                    refreshLocalFragment();
                } else {
                    if (CURRENT_PAGE_POSITION == 0) {
                        mMultiPbPresenter.deleteDVRFiles();
                        refreshFragment();
                    } else {
                        showDeleteTipsForLocalDialog();
                        refreshLocalFragment();
                    }
                }

                beGridMode();
                setPhotoVisibility(false);
            }
        });
        mDownloadBtn = view.findViewById(R.id.action_download);
        // The selection size has to be stored before the download starts, because
        // downloadForMultiCallback divides every progress report by it.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMultiPbDownloadSelectCount = mMultiPbPresenter.getSelectedListSize();
                MyProgressDialog.showProgressDialog(getContext(), R.string.trim_downloading);
                mMultiPbPresenter.download(downloadForMultiCallback);
            }
        });
        mUserSaveBtn = view.findViewById(R.id.action_user_save);
        // Moves the selected videos into the user-save folder through the presenter.
        mUserSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMultiPbPresenter.moveVideoToUserSaveDir();
            }
        });
        mTabLayoutStorageDevice = (TabLayout) view.findViewById(R.id.storage_device_tabLayout);
        // A local-only launch has a single page, so the storage tabs are hidden.
        if (mLaunchLocalPlayback) {
            mTabLayoutStorageDevice.setVisibility(View.GONE);
        }
        setHasOptionsMenu(true);
        Log.d("Android_14", "loadMultiPbPresenter");
        // The presenter must exist before buildDVRFragmentMoreOptions and
        // buildLocalFragmentMoreOptions, which read its view mode and filter fields.
        loadMultiPbPresenter();
        isDvrContentShow(0);
        // LruCacheTool is a shared instance; it is initialised here and cleared again in
        // onDestroy.
        if (LruCacheTool.getInstance() != null) {
            LruCacheTool.getInstance().initLruCache();
        }
        mSelectedNumTxv = view.findViewById(R.id.info_selected_num);
        buildDVRFragmentMoreOptions();
        buildLocalFragmentMoreOptions();

        if (!mLaunchLocalPlayback) {
            // Selection updates the title, the operate buttons and the page statics at once;
            // loading the new page's content waits until the pager settles in
            // onPageScrollStateChanged.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Log.d("PlayBackFragment", "onPageSelected, position:" + position);

                    // Locks the tabs when the page really changes; refreshDVRFragmentComplete or
                    // refreshLocalFragmentComplete unlocks them when the new list has loaded.
                    if(position != LAST_POSITION){
                        enableTableLayout(false);
                    }

                    if (mMultiPbPresenter != null) {
                        mMultiPbPresenter.quitEditMode();
                    }

                    CURRENT_PAGE_POSITION = position;
                    switch (position) {
                        case 0:
                            if (!MyApplication.isVolvoDVR) {
                                mTxtPbTitle.setText(R.string.title_playback_dvr_jet);
                            } else {
                                mTxtPbTitle.setText(R.string.title_playback_dvr);
                            }

                            // The DVR photo filter 3 gets no trim button; every other DVR filter
                            // shows all four buttons.
                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter != 3){
                                updateOperateLayout(OPERATE_ALL);
                            }else {
                                updateOperateLayout(OPERATE_NO_TRIM);
                            }
                            break;
                        case 1:
                            // Hides any loading view left by the DVR page before showing local
                            // files.
                            mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_HIDE_LOADING_VIEW);
                            mTxtPbTitle.setText(R.string.title_playback_local);
                            updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                            break;
                    }
                    LAST_POSITION = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            break;

                        case ViewPager.SCROLL_STATE_SETTLING:
                            break;

                        case ViewPager.SCROLL_STATE_IDLE:
                            // Loads content only when the settled page differs from the last
                            // settled one, so a drag that returns to the same page reloads
                            // nothing. Settling on the local page clears the DVR presenter state
                            // before the local list refreshes.
                            if (mLastPosition != CURRENT_PAGE_POSITION) {
                                switch (CURRENT_PAGE_POSITION) {
                                    case 0:
                                        enterDVRFragment();
                                        break;
                                    case 1:
                                        clearDVRFragment();
                                        refreshLocalFragment();
                                        break;
                                }
                                mLastPosition = CURRENT_PAGE_POSITION;
                            }
                            break;
                    }

                }
            });
        } else {
            // A local-only launch has no page switching, so the local list is loaded right away.
            refreshLocalFragment();
        }

        // The title is looked up after the page listener is registered; the listener only reads it
        // once a page event arrives later.
        mTxtPbTitle = (TextView) view.findViewById(R.id.txt_pb_title);
        if (mLaunchLocalPlayback) {
            mTxtPbTitle.setText(R.string.title_playback_local);
        }
        mBtnMore = view.findViewById(R.id.btn_pb_more);
        mVideoOperateLayout = view.findViewById(R.id.video_operate_layout);
        mBtnVideoEdit = view.findViewById(R.id.btn_video_edit);
        // Stops the player before opening the trim view, which plays the same file in its own
        // player.
        mBtnVideoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "onClick, go to trim");
                mVideoPlayingView.stopPlaying();
                openTrimView(true);
            }
        });
        mBtnVideoDownload = view.findViewById(R.id.btn_video_download);
        // Pauses the player and downloads the shown DVR file into local storage with
        // downloadSingle2Local.
        mBtnVideoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVideoPlayingView != null || mVideoPlayingView.isPlaying()) {
                    mVideoPlayingView.pausePlaying();
                }
                downloadSingle2Local(mCurrentPlayingFileInfo);
            }
        });
        mBtnVideoDelete = view.findViewById(R.id.btn_video_delete);
        // Same flow as the grid delete button, but on the DVR page it deletes only the file shown
        // in the player.
        mBtnVideoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mBtnVideoDelete onClick, mLaunchLocalPlayback = " + mLaunchLocalPlayback +", CURRENT_PAGE_POSITION = "+ CURRENT_PAGE_POSITION);

                if (mLaunchLocalPlayback) {
                    showDeleteTipsForLocalDialog();
                    refreshLocalFragment();
                } else {
                    if (CURRENT_PAGE_POSITION == 0) {
                        mMultiPbPresenter.deleteDVRFile(mCurrentPlayingFileInfo);
                        refreshFragment();
                    } else {
                        showDeleteTipsForLocalDialog();
                        refreshLocalFragment();
                    }
                }

                beGridMode();
                setPhotoVisibility(false);
            }
        });
        mBtnVideoShare = view.findViewById(R.id.btn_video_share);
        // Local files are shared straight from the download folder of the current local filter, as
        // an image for filter 5 and as a video otherwise. DVR files are first downloaded to the
        // cache; downloadForShareCallback shares them when the download reaches 100.
        mBtnVideoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "on click share, mLaunchLocalPlayback = " + mLaunchLocalPlayback);
                Log.d("PlayBackFragment", "on click share, CURRENT_PAGE_POSITION = " + CURRENT_PAGE_POSITION);
                if (mLaunchLocalPlayback || CURRENT_PAGE_POSITION == 1) {
                    String localPath = StorageUtil.getDownloadPathByFilter(getContext(),
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter) + "/" +
                            mCurrentPlayingFileInfo.fileName;
                    if(mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 5){
                        shareMedia(localPath, false);
                    }else{
                        shareMedia(localPath, true);
                    }
                } else {
                    if (mVideoPlayingView != null || mVideoPlayingView.isPlaying()) {
                        mVideoPlayingView.pausePlaying();
                    }
                    downloadShareFile2Cache(mCurrentPlayingFileInfo);
                }

            }
        });

        mTrimVideoLayout = view.findViewById(R.id.trim_video_layout);
        mTrimVideoPlayerLayout = view.findViewById(R.id.trim_video_playing_layout);
        mTxtTrimTitle = view.findViewById(R.id.txt_trim_title);
        mTrimVideoPlayer = view.findViewById(R.id.trim_video_playing_view);
        // Ignored under the DVR photo filter. Otherwise toggles the play button overlay, showing
        // it while paused and hiding it while playing, and hides it again 2000 ms after the last
        // tap.
        mTrimVideoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3)
                    return;

                if (!mTrimVideoPlayer.isPlaying()) {
                    mBtnPlayTrimVideo.setVisibility(View.VISIBLE);
                } else {
                    mBtnPlayTrimVideo.setVisibility(View.GONE);
                }

                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
            }
        });

        // Trim-view counterpart of the player's layout listener: after a rotation it resumes the
        // finished clip once, and only while the trim view is open.
        mTrimVideoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mOnConfigurationChanged) {
                    Log.i("PlayBackFragment", "onGlobalLayout, ConfigurationChanged!");
                    if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter != 3 &&
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter != 5 &&
                            isTrimVideo) {
                        mOnConfigurationChanged = false;
                        resumePlayTrimVideoAfterRotate();
                    }
                }
            }
        });

        mTrimCompleteSeekbar = view.findViewById(R.id.trim_complete_video_seekBar);
        // Seek bar of the finished clip; drag handling matches the main player, but polling
        // restarts through updateCompleteVideoSeekBar.
        mTrimCompleteSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int originalProgress = 0;
            boolean playEnd = false;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = seekBar.getProgress(); // original progress
                cancelCompleteVideoSeekBar();
                if (mTrimVideoPlayer.getCurrentPosition() != 100 &&
                        !mTrimVideoPlayer.isVideoEnd() &&
                        originalProgress != 100) {
                    Log.d("PlayBackFragment", "onStartTrackingTouch, drag from " + originalProgress);
                    mTrimVideoPlayer.pausePlaying();
                } else {
                    Log.d("PlayBackFragment", "onStartTrackingTouch, at the end of playing");
                    playEnd = true;
                    mTrimVideoPlayer.stopPlaying();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (playEnd) {
                    Log.d("PlayBackFragment", "onStopTrackingTouch, startPlaying from " + progress);
                    mTrimVideoPlayer.startPlaying(progress);
                    Log.d("PlayBackFragment", "onStopTrackingTouch, getCurrentPosition " + mVideoPlayingView.getCurrentPosition());
                } else {
                    Log.d("PlayBackFragment", "onStopTrackingTouch, setPlaying " + progress);
                    mTrimVideoPlayer.setPlaying(progress);
                }
                updateCompleteVideoSeekBar(progress);
                playEnd = false;
                originalProgress = 0;

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        mImageFullScreen = view.findViewById(R.id.full_screen);
        mBtnPlayTrimVideo = view.findViewById(R.id.btn_trim_video_play);
        // In range-editor mode it plays the selected range; on the finished clip it restarts the
        // clip from the beginning together with its polling timer.
        mBtnPlayTrimVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTrimViewType == TYPE_VIDEO_TRIM) {
                    playTrimVideo();
                } else if (mTrimViewType == TYPE_VIDEO_TRIM_COMPLETED) {
                    updateCompleteVideoSeekBar(0);
                    mTrimVideoPlayer.startPlaying();
                }
            }
        });
        mTrimVideoLoadingView = view.findViewById(R.id.trim_loading_layout);
        mTextCuttingName = view.findViewById(R.id.text_cutting_video_name);
        mTrimModeLayout = view.findViewById(R.id.trim_mode_layout);

        mDhSeekBar = (DoubleHeadedSeekBar) view.findViewById(R.id.trim_video_double_bar);

        // The position bubble is inflated without a parent and handed to the double-headed bar,
        // which shows and positions it itself.
        mTextTrimPosition = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.text_view_trim_position, null);
        mDhSeekBar.setToastView(mTextTrimPosition);

        mTextTrimVideoLength = view.findViewById(R.id.text_trim_video_length);

        mSwitchAudio = view.findViewById(R.id.audio_switcher);
        // Only records the choice; executeCutVideo reads it when the cut starts.
        mSwitchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("PlayBackFragment", "onCheckedChanged, isChecked = " + isChecked);
                mIsContainsAudio = isChecked;
            }
        });
        mBtnStartTrim = view.findViewById(R.id.btn_start_trim);
        // Stops the preview, then switches to the processing view and downloads the source; the
        // cut starts when the download reports 100.
        mBtnStartTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTrimVideoPlayer.stopPlaying();
                downloadTempVideo();
            }
        });
        mTrimCompletedMode = view.findViewById(R.id.trim_complete_mode);
        mBtnSave = view.findViewById(R.id.btn_trim_save);
        // Copies the cut video and its thumbnail to the gallery. The thumbnail path and name
        // replace the last four characters of the video's with ".JPG", so "cutter_A.MP4" maps to
        // "cutter_A.JPG".
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMultiPbPresenter.moveFileToGallery(getContext(), mTrimCacheVideoPath,
                        mCutterVideoName);
                String tempThumbnailName = mCutterVideoName.substring(0, mCutterVideoName.length() - 4)
                        + ".JPG";
                String tempThumbnailPath = mTrimCacheVideoPath.substring(0, mTrimCacheVideoPath.length() - 4)
                        + ".JPG";
                mMultiPbPresenter.moveThumbnailFileToGallery(getContext(), tempThumbnailPath,
                        tempThumbnailName);
                MyToast.show(getContext(), getResources().getString(R.string.trim_save_to_loacl_success));
            }
        });
        mBtnShare = view.findViewById(R.id.btn_trim_share);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCutterVideo();
            }
        });
        mProcessLayout = view.findViewById(R.id.process_layout);
        // Consume touches so views below the processing overlay are not reachable
        mProcessLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mImageProcessing = view.findViewById(R.id.image_processing);
        mTrimProgressBar = view.findViewById(R.id.trim_progressBar);
        mTrimProgressBar.setProgressTintList(ColorStateList.valueOf(getContext().getColor(R.color.progress_bar_color)));
        mTextTrimProgress = view.findViewById(R.id.text_trim_progress);
        mTextTrimProgressType = view.findViewById(R.id.text_trim_progress_type);

        mVlcLoadingLayout = view.findViewById(R.id.vlc_loading);
        mGifLoading = view.findViewById(R.id.vlc_loading_gif);
        // A missing or unreadable asset only leaves the GIF view empty; the rest of the screen
        // still builds.
        try {
            mGifDrawable = new GifDrawable(getResources().getAssets(), "vlc_loading.gif");
            mGifLoading.setImageDrawable(mGifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Final setup: RY24 aspect ratio, a visible more button, grid mode, then the loading-view
        // handler.
        initialVideoViewAspectRatio();
        enableBtnMore(true);
        beGridMode();
        mShowLoadingViewHandler = new ShowLoadingViewHandler();

        return view;
    }

    /**
     * For RY24 devices the player gets 0-by-0 constraint params with ratio "H,16:9", so
     * ConstraintLayout derives its height from its width: a 1080 px wide view gets about 608 px of
     * height. Other models keep the sizes from the layout file.
     */
    private void initialVideoViewAspectRatio() {
        Log.d(TAG, "initialVideoViewAspectRatio, DVRInitialCommunication.mDvrModel = "+ DVRInitialCommunication.mDvrModel);
        //RY24 ProductType
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mFitVideoViewLayout.setLayoutParams(param);

            ConstraintLayout.LayoutParams piParam = new ConstraintLayout.LayoutParams(0, 0);
            piParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.bottomToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.endToEnd =  ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.dimensionRatio = "H,16:9";
            mVideoPlayingView.setLayoutParams(piParam);
        }
        else {
            Log.d(TAG, "initialVideoViewAspectRatio, not RY24 doing default mode");
        }
    }

    /**
     * Called with the new configuration orientation; 2 is Configuration.ORIENTATION_LANDSCAPE,
     * where the player fills its parent. Any other value restores the 16:9 constraint used in
     * portrait.
     */
    private void fitRy24ViewAspectRatio(int playbackMode) {
        if(playbackMode == 2) {
            ConstraintLayout.LayoutParams piParam = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            piParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.bottomToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.endToEnd =  ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoPlayingView.setLayoutParams(piParam);
        }
        else {
            ConstraintLayout.LayoutParams piParam = new ConstraintLayout.LayoutParams(0, 0);
            piParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.bottomToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.endToEnd =  ConstraintLayout.LayoutParams.PARENT_ID;
            piParam.dimensionRatio = "H,16:9";
            mVideoPlayingView.setLayoutParams(piParam);
        }
    }

    /**
     * Disabling hides the more button and drops its listener. Enabling shows it only while neither
     * the player nor a photo is visible, so refresh callbacks that enable it during playback leave
     * it hidden.
     */
    private void enableBtnMore(boolean enable) {
        if (mBtnMore == null)
            return;
        if (!enable) {
            mBtnMore.setOnClickListener(null);
            mBtnMore.setVisibility(View.GONE);
        }
        else {
            if (mVideoPlayingView.getVisibility() == View.VISIBLE || mShowPhoto.getVisibility() == View.VISIBLE) {
                //do nothing
            }
            else {
                mBtnMore.setVisibility(View.VISIBLE);
                mBtnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreDialog();
                    }
                });
            }
        }
    }

    /**
     * Copies the current frame of the player's surface into a bitmap of the view's size. PixelCopy
     * calls back on the player's handler; a result of 0, PixelCopy.SUCCESS, writes a JPEG at
     * quality 100 into the download folder for filter value 3, creating the folder when missing.
     */
    private void snapshotFromSurfaceView() {
        Log.d(TAG, "snapshotFromSurfaceView");
        Bitmap bmp = Bitmap.createBitmap(mVideoPlayingView.getWidth(), mVideoPlayingView.getHeight(), Bitmap.Config.ARGB_8888);
        Log.d(TAG, "snapshotFromSurfaceView, width = "+mVideoPlayingView.getWidth());
        Log.d(TAG, "snapshotFromSurfaceView, height = "+mVideoPlayingView.getHeight());
        try {
            PixelCopy.request(mVideoPlayingView, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int i) {
                    if (i == 0) {
                        Log.d(TAG, "snapshotFromSurfaceView, onPixelCopyFinished, Success");
                        FileOutputStream fos = null;
                        try {
                            String savePath = StorageUtil.getDownloadPathByFilter(getContext(), 3);
                            File tempFolder = new File(savePath);
                            if(!tempFolder.exists()) {
                                boolean mkdis = tempFolder.mkdirs();
                                Log.d(TAG, "snapshotFromSurfaceView, tempFolder = "+ tempFolder + ", not exist, mkdis : "+ mkdis);
                            }

                            // Names the file after the playing file without its last four
                            // characters plus the current time in milliseconds, so "REC001.MP4"
                            // gives "REC001_<millis>.jpg" and captures taken at different times
                            // get different names.
                            String fileName = mCurrentPlayingFileInfo.fileName.substring(0,mCurrentPlayingFileInfo.fileName.length() - 4);
                            File file = new File(savePath , fileName+"_"+System.currentTimeMillis() + ".jpg");

                            file.createNewFile();
                            fos = new FileOutputStream(file);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();
                            MyToast.show(getContext(),getContext().getResources().getString(R.string.toast_playback_snap_tips));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.d(TAG, "snapshotFromSurfaceView, onPixelCopyFinished, Fail");
                        MyToast.show(getContext(), "Capture Screen Fail");
                    }
                }
            }, mVideoPlayingView.getHandler());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the player's width to 16/9 of its current height and centres it: a 720 px tall view
     * becomes 1280 px wide. Integer division truncates, so 721 px gives 1281.
     */
    public void fitVerticalFullScreenSize() {
        int preHeight = mVideoPlayingView.getHeight();
        int preWeight = preHeight * 16 / 9;
        Log.d(TAG, "fitVerticalFullScreenSize, preHeight = "+ preHeight);
        Log.d(TAG, "fitVerticalFullScreenSize, preWeight = "+ preWeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(preWeight, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mVideoPlayingView.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the DVR option lists in a fixed order: edit (-1), a view-mode toggle, then regular
     * (0), photo (3), user save (2), parking (4) and event (1). The lists are cleared rather than
     * replaced, so any reference to them sees the new content.
     */
    public void buildDVRFragmentMoreOptions() {
        if (mDVRFragmentOptionList == null)
            mDVRFragmentOptionList = new ArrayList<>();
        else
            mDVRFragmentOptionList.clear();
        if (mDVRFragmentOptionValue == null)
            mDVRFragmentOptionValue = new ArrayList<>();
        else
            mDVRFragmentOptionValue.clear();

        mDVRFragmentOptionList.add(getString(R.string.pb_more_edit_start));
        mDVRFragmentOptionValue.add(-1);
        // The toggle offers the other mode: value 1 when the current mode is 0, value 0 otherwise.
        if (mMultiPbPresenter.mMultiPbDVRFragmentViewMode == 0) {
            mDVRFragmentOptionList.add(getString(R.string.pb_more_change_to_grid_view));
            mDVRFragmentOptionValue.add(1);
        }
        else {
            mDVRFragmentOptionList.add(getString(R.string.pb_more_change_to_list_view));
            mDVRFragmentOptionValue.add(0);
        }
        mDVRFragmentOptionList.add(getString(R.string.pb_more_view_regular_recording));
        mDVRFragmentOptionValue.add(0);
        mDVRFragmentOptionList.add(getString(R.string.pb_more_view_photo));
        mDVRFragmentOptionValue.add(3);
        mDVRFragmentOptionList.add(getString(R.string.pb_more_view_user_save_recording));
        mDVRFragmentOptionValue.add(2);
        mDVRFragmentOptionList.add(getString(R.string.pb_more_view_parking_mode_recording));
        mDVRFragmentOptionValue.add(4);
        mDVRFragmentOptionList.add(getString(R.string.pb_more_view_event_recording));
        mDVRFragmentOptionValue.add(1);
        // drop the option for the filter that is already active
        switch (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter) {
            case 0:
                mDVRFragmentOptionList.remove(2);
                mDVRFragmentOptionValue.remove(2);
                break;
            case 1:
                mDVRFragmentOptionList.remove(6);
                mDVRFragmentOptionValue.remove(6);
                break;
            case 2:
                mDVRFragmentOptionList.remove(4);
                mDVRFragmentOptionValue.remove(4);
                break;
            case 3:
                mDVRFragmentOptionList.remove(3);
                mDVRFragmentOptionValue.remove(3);
                break;
            case 4:
                mDVRFragmentOptionList.remove(5);
                mDVRFragmentOptionValue.remove(5);
                break;
            default:
                break;
        }
    }


    /**
     * The local list holds edit and the view-mode toggle, plus one switch entry when the filter is
     * 4 (adding value 5) or 5 (adding value 4); any other filter leaves only those two entries.
     */
    public void buildLocalFragmentMoreOptions() {
        if (mLocalFragmentOptionList == null)
            mLocalFragmentOptionList = new ArrayList<>();
        else
            mLocalFragmentOptionList.clear();
        if (mLocalFragmentOptionValue == null)
            mLocalFragmentOptionValue = new ArrayList<>();
        else
            mLocalFragmentOptionValue.clear();

        mLocalFragmentOptionList.add(getString(R.string.pb_more_edit_start));
        mLocalFragmentOptionValue.add(-1);
        if (mMultiPbPresenter.mMultiPbLocalFragmentViewMode == 0) {
            mLocalFragmentOptionList.add(getString(R.string.pb_more_change_to_grid_view));
            mLocalFragmentOptionValue.add(1);
        }
        else {
            mLocalFragmentOptionList.add(getString(R.string.pb_more_change_to_list_view));
            mLocalFragmentOptionValue.add(0);
        }
        switch (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter) {
            case 4:
                mLocalFragmentOptionList.add(getString(R.string.pb_more_view_local_photo));
                mLocalFragmentOptionValue.add(5);
                break;
            case 5:
                mLocalFragmentOptionList.add(getString(R.string.pb_more_view_local_video));
                mLocalFragmentOptionValue.add(4);
                break;
            default:
                break;
        }
    }

    /**
     * Starts loading the DVR page: the more button and tabs stay disabled until
     * refreshDVRFragmentComplete runs.
     */
    public void enterDVRFragment() {
        IS_ENTER_PLAYBACK = true;
        mLoadingList = true;
        enableBtnMore(false);
        enableTableLayout(false);
        mMultiPbPresenter.enterDVRFragment();
    }

    /**
     * The presenter may not exist yet when the pager reports a page change, hence the null check.
     */
    public void clearDVRFragment() {
        if (mMultiPbPresenter != null)
            mMultiPbPresenter.clearDVRFragment();
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Returns to the paged grid: stops the player and its polling timer, hides the list, player,
     * seek bar, meter, operate buttons, shutter and loading view, and clears
     * mCurrentPlayingFileInfo. enableBtnMore(true) runs after the player is hidden, so the more
     * button can reappear unless a photo is still visible.
     */
    public void beGridMode() {
        Log.e(TAG, "beGridMode");
        mMode = 0;
        mVideoPlayingView.stopPlaying();
        mPagerLayout.setVisibility(View.VISIBLE);
        mFileListView.setVisibility(View.GONE);
        mVideoPlayingView.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
        mGsensorMeterBg.setVisibility(View.GONE);
        mGsensorMeterPoint.setVisibility(View.GONE);
        mVideoOperateLayout.setVisibility(View.GONE);
        mShutter.setVisibility(View.GONE);
        enableBtnMore(true);
        mCurrentPlayingFileInfo = null;
        cancelSeekBar();
        mLoadingLayout.setVisibility(View.GONE);
        MainActivity.setBackArrowVisible(false);

        if (mSeekBar != null)
            mSeekBar.setProgress(0);
    }

    /**
     * Called by the presenter when a DVR file is opened. It switches to the list-and-player
     * layout, highlights filePosition in the DVR adapter, records the URL for rotation resume,
     * then shows the file if the device mode allows: RY24 needs CURRENT_DVR_MODE "01", other
     * models "03", otherwise a toast shows and nothing plays. It then installs the list, player
     * and control-button listeners, which close over the DVR adapter.
     */
    @Override
    public void beListModeAndPlayingVideo(MultiPbDVRFileInfo dvrFileInfo, int filePosition, boolean showPreviousBtn, boolean showNextBtn) {
        Log.e("Android_14", "beListModeAndPlayingVideo");
        //修改为列表模式，开始播放视频，视频资源为position位置对应的文件
        mCurrentPlayingFileInfo = dvrFileInfo;

        mMode = 1;

        mPagerLayout.setVisibility(View.GONE);
        mFileListView.setVisibility(View.VISIBLE);
        mVideoPlayingView.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);
        mVideoOperateLayout.setVisibility(View.VISIBLE);
        enableBtnMore(false);

        MainActivity.setBackArrowVisible(true);

        mFilePosition = filePosition;

        //listView点击刷新后重设position落点
        final MultiPbPhotoWallListAdapterNew adapter = mMultiPbPresenter.getDVRListAdapter();
        // Highlights the row before the adapter is attached; setSelection then scrolls the list so
        // that row is visible.
        adapter.setItemClickPosition(mFilePosition);

        mFileListView.setAdapter(adapter);

        mFileListView.setSelection(mFilePosition);

        String url = mMultiPbPresenter.getRtspUrl();

        Log.d("PlayBackFragment", "beListModeAndPlayingVideo, rtspUrl=" + url);


        // Both resume URLs point at the new file and the resume position resets to 0, so a
        // rotation restarts this file from the beginning until a position is recorded.
        mLastUrlBeforeOnConfigurationChanged = url;
        mTrimViewLastUrlBeforeOnConfigurationChanged = url;
        mLastPosBeforeOnConfigurationChanged = 0;

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
            if (DVRService.CURRENT_DVR_MODE.equals("01")) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                    // RY24 photos load through LoadAndSetTaskManager; its loading callback is
                    // moved to the UI thread before it touches the loading layout.
                    LoadAndSetTaskManager loadAndSetTaskManager = new LoadAndSetTaskManager(getContext().getApplicationContext());
                    loadAndSetTaskManager.setLoadingListener(new LoadAndSetTaskManager.LoadTaskCallback() {
                        @Override
                        public void isLoading(boolean isLoading) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLoading) {
                                        mLoadingLayout.setVisibility(View.VISIBLE);
                                    }else {
                                        mLoadingLayout.setVisibility(View.GONE);
                                    }
                                }
                            });

                        }
                    });
                    loadAndSetTaskManager.startTask(mCurrentPlayingFileInfo, mShowPhoto,true);
                    setPhotoVisibility(true);
                    mSeekBar.setVisibility(View.GONE);
                    mShutter.setVisibility(View.GONE);
                    mGsensorMeterBg.setVisibility(View.GONE);
                    mGsensorMeterPoint.setVisibility(View.GONE);
                    mVideoPlayingView.setClickable(false);

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    // Keeps the trim source in step with the playing file, so the edit button
                    // trims what is on screen.
                    mTrimVideoUrl = url;
                    mTrimDVRFileInfo = dvrFileInfo;
                    Log.d("PlayBackFragment", "beListModeAndPlayingVideo, filename = " + mTrimDVRFileInfo.fileName);

                    // Pins the current orientation while the stream starts; the polling timer in
                    // updateSeekBar returns to sensor rotation once the position is above 0.
                    lockScreen();
                    mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                    mShutter.setVisibility(View.VISIBLE);
                    RY24PlayVideoFlow(url);
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
            }
        }else {
            if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                    Bitmap bitmap = mMultiPbPresenter.getPhotoBitmap(mCurrentPlayingFileInfo);
                    mShowPhoto.setImageBitmap(bitmap);

                    setPhotoVisibility(true);
                    mSeekBar.setVisibility(View.GONE);
                    mShutter.setVisibility(View.GONE);
                    mGsensorMeterBg.setVisibility(View.GONE);
                    mGsensorMeterPoint.setVisibility(View.GONE);
                    mVideoPlayingView.setClickable(false);

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    mTrimVideoUrl = url;
                    mTrimDVRFileInfo = dvrFileInfo;
                    Log.d("PlayBackFragment", "beListModeAndPlayingVideo, filename = " + mTrimDVRFileInfo.fileName);

                    lockScreen();
                    mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                    mShutter.setVisibility(View.VISIBLE);
                    RR00PlayVideoFlow(url);
                }
            } else {
                MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
            }
        }

        // Plays another file picked from the list. Clicks within CLICK_TIME_GAP of the last
        // accepted one are only logged. The row view's tag supplies the file info, and the URL
        // comes from the RY24 or default helper according to the device model.
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position1, long l) {

                long current = System.currentTimeMillis();
                if (current - mFileListLastClickTime > CLICK_TIME_GAP) {
                    mFileListLastClickTime = current;
                    Log.d("PlayBackFragment", "do click");
                    MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) view.getTag();

                    mCurrentPlayingFileInfo = fileInfo;
                    mFilePosition = position1;
                    adapter.setItemClickPosition(position1);

                    mForward.setVisibility(View.INVISIBLE);
                    mRewind.setVisibility(View.INVISIBLE);

                    if (mFilePosition == 0) {
                        mRewind.setVisibility(View.INVISIBLE);
                    }
                    if (mFilePosition == mFileListView.getAdapter().getCount() - 1) {
                        mForward.setVisibility(View.INVISIBLE);
                    }

                    String url;
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {

                        url = HttpRequestManager.getRY24RtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                    } else {
                        url = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                    }
                    mTrimDVRFileInfo = fileInfo;
                    // A new file resets the rotation resume state, so a later rotation never
                    // resumes the previous file's position.
                    mLastUrlBeforeOnConfigurationChanged = url;
                    mLastPosBeforeOnConfigurationChanged = 0;

                    mTrimVideoUrl = url;

                    Log.d("PlayBackFragment", "mFileListView, click pos:" + position1 + ", play video:" + url);

                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        if (DVRService.CURRENT_DVR_MODE.equals("01")) {

                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                                int id = fileInfo.id;

                                LoadAndSetTaskManager loadAndSetTaskManager = new LoadAndSetTaskManager(getContext().getApplicationContext());
                                loadAndSetTaskManager.setLoadingListener(new LoadAndSetTaskManager.LoadTaskCallback() {
                                    @Override
                                    public void isLoading(boolean isLoading) {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isLoading) {
                                                    mLoadingLayout.setVisibility(View.VISIBLE);
                                                }else {
                                                    mLoadingLayout.setVisibility(View.GONE);
                                                }
                                            }
                                        });

                                    }
                                });

                                loadAndSetTaskManager.startTask(mCurrentPlayingFileInfo, mShowPhoto,true);
                                setPhotoVisibility(true);
                                mSeekBar.setVisibility(View.GONE);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.GONE);
                                mGsensorMeterPoint.setVisibility(View.GONE);
                                mVideoPlayingView.setClickable(false);
                            } else {

                                mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.INVISIBLE);
                                mGsensorMeterPoint.setVisibility(View.INVISIBLE);

                                // Clears the record flag so the next rotation captures this file's
                                // position rather than the previous one's.
                                mLastPosBeforeOnConfigurationChangedRecorded = false;

                                mLastPosBeforeOnConfigurationChanged = 0;
                                mVideoPlayingView.setVisibility(View.VISIBLE);
                                RY24PlayVideoFlow(url);
                            }

                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                        }
                    } else {
                        if (DVRService.CURRENT_DVR_MODE.equals("03")) {

                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                                int id = fileInfo.id;
                                Bitmap bitmap = mMultiPbPresenter.getPhotoBitmap(fileInfo);
                                mShowPhoto.setImageBitmap(bitmap);

                                setPhotoVisibility(true);
                                mSeekBar.setVisibility(View.GONE);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.GONE);
                                mGsensorMeterPoint.setVisibility(View.GONE);
                                mVideoPlayingView.setClickable(false);
                            } else {

                                mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.INVISIBLE);
                                mGsensorMeterPoint.setVisibility(View.INVISIBLE);

                                lockScreen();

                                RR00PlayVideoFlow(url);
                            }

                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                        }
                    }
                } else {
                    Log.d("PlayBackFragment", "click to fast!!!!!!!!!!!!");
                }
            }
        });

        // Photos ignore taps. For video, a tap shows the control bar with a play or pause icon
        // matching the player and re-arms the 2000 ms auto-hide by removing any pending hide
        // message first; in landscape the floating seek bar is also shown for
        // LANDSCAPE_SEEKBAR_PERIOD.
        mVideoPlayingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                    //photo : donothing
                } else {
                    showPlayBackControlBar(true);
                    if (mVideoPlayingView.isPlaying()) {
                        mPause.setImageResource(R.drawable.ic_icon_pause_control_bar);
                    } else {
                        mPause.setImageResource(R.drawable.ic_icon_play_new);
                    }


                    mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                    mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);

                    if ((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            || mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mLandScapeSeekBar.setVisibility(View.VISIBLE);

                        mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_LANDSCAPE_SEEKBAR);
                        mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_LANDSCAPE_SEEKBAR, ShowLoadingViewHandler.LANDSCAPE_SEEKBAR_PERIOD);
                    }
                }
            }
        });

        // Moves to the previous DVR adapter item: updates the playing file, both resume URLs and
        // the trim source, resets the seek bar and decrements mFilePosition before starting the
        // stream under the same device-mode rules as a list click.
        mRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mRewind");

                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);

                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition - 1);
                mCurrentPlayingFileInfo = fileInfo;
                String url;
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    url = HttpRequestManager.getRY24RtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                } else {
                    url = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                }
                mLastUrlBeforeOnConfigurationChanged = url;
                mTrimViewLastUrlBeforeOnConfigurationChanged = url;
                mLastPosBeforeOnConfigurationChanged = 0;
                if (mSeekBar != null) {
                    mSeekBar.setProgress(0);
                }

                mTrimVideoUrl = url;
                mTrimDVRFileInfo = mCurrentPlayingFileInfo;
                mFilePosition--;
                adapter.setItemClickPosition(mFilePosition);

                mForward.setVisibility(View.INVISIBLE);
                if (mFilePosition == 0) {
                    mRewind.setVisibility(View.INVISIBLE);
                }

                Log.d("PlayBackFragment", "play previous video:" + url);
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    if (DVRService.CURRENT_DVR_MODE.equals("01")) {

                        lockScreen();
                        mGsensorMeterBg.setVisibility(View.INVISIBLE);
                        mGsensorMeterPoint.setVisibility(View.INVISIBLE);
                        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                        RY24PlayVideoFlow(url);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                } else {
                    // Non-RY24 models restart the player directly here rather than through
                    // RR00PlayVideoFlow, so there is no 1500 ms delay between stop and start.
                    if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                        lockScreen();
                        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                        mVideoPlayingView.stopPlaying();
                        mVideoPlayingView.startPlaying(url);
                        requestGSensorData();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        updateSeekBar(0);

                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                }
            }
        });

        // Skip buttons only re-arm the control bar's auto-hide and let the player move by ten
        // seconds; the polling timer picks up the new position.
        mRewind10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);

                mVideoPlayingView.rewind10s();
            }
        });


        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);

                // A true result from pauseOrContinuePlaying is handled as paused: the play icon
                // shows, the shutter hides and the needle animation pauses; otherwise all three
                // are restored.
                if (mVideoPlayingView.pauseOrContinuePlaying()) {
                    mPause.setImageResource(R.drawable.ic_icon_play_new);
                    mShutter.setVisibility(View.GONE);

                    if (mAnimator != null) {
                        mAnimator.pause();
                    }
                } else {
                    mPause.setImageResource(R.drawable.ic_icon_pause_control_bar);
                    mShutter.setVisibility(View.VISIBLE);

                    if (mAnimator != null) {
                        mAnimator.resume();
                    }
                }

                updateSeekBar(mVideoPlayingView.getCurrentPosition());
            }
        });
        mForward10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);

                mVideoPlayingView.forward10s();
            }
        });
        // Mirror of the rewind button for the next DVR item, incrementing mFilePosition; it also
        // refreshes the resume and trim fields before starting the stream.
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mForward");

                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);

                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition + 1);
                mCurrentPlayingFileInfo = fileInfo;
                mFilePosition++;
                adapter.setItemClickPosition(mFilePosition);

                mRewind.setVisibility(View.INVISIBLE);
                if (mFilePosition == mMultiPbPresenter.getDVRListAdapter().getCount() - 1) {
                    mForward.setVisibility(View.INVISIBLE);
                }
                String url;
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    url = HttpRequestManager.getRY24RtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                } else {
                    url = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                }
                Log.d("PlayBackFragment", "play next video:" + url);

                mLastUrlBeforeOnConfigurationChanged = url;
                mTrimViewLastUrlBeforeOnConfigurationChanged = url;
                mLastPosBeforeOnConfigurationChanged = 0;
                if (mSeekBar != null) {
                    mSeekBar.setProgress(0);
                }

                mTrimVideoUrl = url;
                mTrimDVRFileInfo = mCurrentPlayingFileInfo;

                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    if (DVRService.CURRENT_DVR_MODE.equals("01")) {

                        lockScreen();
                        mGsensorMeterBg.setVisibility(View.INVISIBLE);
                        mGsensorMeterPoint.setVisibility(View.INVISIBLE);
                        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                        RY24PlayVideoFlow(url);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                } else {
                    if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                        lockScreen();
                        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                        RR00PlayVideoFlow(url);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                }
            }
        });

        // Long presses are consumed so they do not also produce a click.
        mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                Log.d("PlayBackFragment", "mFileListView, long click pos:" + position);

                return true;
            }
        });

        if (showPreviousBtn) {
            //设为INVISIBLE时仍占用区域
            mRewind.setVisibility(View.INVISIBLE);

        } else {
            mRewind.setVisibility(View.INVISIBLE);
        }

        if (showNextBtn) {
            mForward.setVisibility(View.INVISIBLE);
        } else {
            mForward.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requests G-sensor data for mCurrentPlayingFileInfo and stops the player, then after one 1500
     * ms CountDownTimer loads the URL, starts playback and restarts polling from 0. The interval
     * equals the duration, so onTick does no work.
     */
    private void RR00PlayVideoFlow(final String url) {
        Log.d("PlayBackFragment", "RR00PlayVideoFlow");
        requestGSensorData();
        mVideoPlayingView.stopPlaying();
        final CountDownTimer timer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d("PlayBackFragment", "RR00PlayVideoFlow, onFinish");
                mVideoPlayingView.setPlaying(url);
                mVideoPlayingView.startPlaying();
                updateSeekBar(0);
            }
        };
        timer.start();
    }

    /**
     * Same steps as RR00PlayVideoFlow; callers choose it for RY24 devices.
     */
    private void RY24PlayVideoFlow(final String url) {
        Log.d("PlayBackFragment", "RY24PlayVideoFlow");
        requestGSensorData();
        mVideoPlayingView.stopPlaying();
        final CountDownTimer timer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d("PlayBackFragment", "RY24PlayVideoFlow, onFinish");
                mVideoPlayingView.setPlaying(url);
                mVideoPlayingView.startPlaying();
                updateSeekBar(0);
            }
        };
        timer.start();
    }

    /**
     * Local variant: it sends no G-sensor request, because updateSeekBar reads local samples from
     * the database, and after the 1500 ms delay it passes the file name and local view filter to
     * startPlayingLocal.
     */
    private void RY24PlayLocalVideoFlow(final String url, final int videoFilter) {
        Log.d("PlayBackFragment", "RY24PlayVideoFlow");
        mVideoPlayingView.stopPlaying();
        final CountDownTimer timer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d("PlayBackFragment", "RY24PlayVideoFlow, onFinish");
                mVideoPlayingView.startPlayingLocal(url, videoFilter);
                updateSeekBar(0);
            }
        };
        timer.start();
    }

    /**
     * Sends request id 0 with the playing file's directory and name; requestFinish parses the
     * reply into mPlayingVideoGSensorData and shows the meter. It uses mHttpRequestManager, which
     * onCreateView creates only when the launch is not local-only.
     */
    public void requestGSensorData() {
        Runnable loadImageFileInfo = new Runnable() {
            @Override
            public void run() {
                Log.d("PlayBackFragment", "requestGSensorData");
                mHttpRequestManager.request(0, HttpRequestPlayback.queryFileUdataInformationUrlv2(mCurrentPlayingFileInfo.dir, mCurrentPlayingFileInfo.fileName));
            }
        };
        // runs synchronously on the calling thread
        loadImageFileInfo.run();
    }

    /**
     * Pins the activity to the orientation it is in now: portrait stays portrait, and landscape
     * maps to reverse landscape when the display rotation is ROTATION_270, otherwise to normal
     * landscape.
     */
    private void lockScreen() {
        Log.d("PlayBackFragment", "lockScreen, current orientation = " + getResources().getConfiguration().orientation);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Log.d("PlayBackFragment", "lockScreen, current rotation = " + rotation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (rotation == Surface.ROTATION_270) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Advances to the next DVR file, or replays the last one when already at the end of the
     * adapter. Only CURRENT_DVR_MODE "03" starts playback, and the URL always comes from the
     * non-RY24 helper.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void playNext() {
        mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
        String videoPath;
        MultiPbDVRFileInfo mFileInfo;
        if (mFilePosition == mMultiPbPresenter.getDVRListAdapter().getCount() - 1) {
            //last video: stay on it
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition);
        } else {
            //play next video
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition + 1);
            mFilePosition += 1;
            mCurrentPlayingFileInfo = mFileInfo;
        }
        mMultiPbPresenter.getDVRListAdapter().setItemClickPosition(mFilePosition);
        mRewind.setVisibility(View.INVISIBLE);
        //disable fast forward if needed
        if (mFilePosition == mMultiPbPresenter.getDVRListAdapter().getCount() - 1) {
            mForward.setVisibility(View.INVISIBLE);
        }

        videoPath = HttpRequestManager.getRtspUrlFromFileName(mFileInfo.dir, mFileInfo.fileName);
        Log.d("PlayBackFragment", "play next video:" + videoPath);

        if (DVRService.CURRENT_DVR_MODE.equals("03")) {
            mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
            //switch to watch next playing video
            mVideoPlayingView.stopPlaying();
            mVideoPlayingView.startPlaying(videoPath);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            updateSeekBar(0);
        } else {
            MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
        }
    }

    /**
     * Local counterpart of playNext: steps mLocalFilePosition unless at the end, highlights it and
     * plays the file named at that index of the local file list. The path from
     * getRtspUrlFromFileName is only logged.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void playNextLocal() {
        mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
        String videoPath;
        MultiPbDVRFileInfo mFileInfo;
        if (mLocalFilePosition == mMultiPbPresenter.getLocalListAdapter().getCount() - 1) {
            //last video: stay on it
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition);
            mForward.setVisibility(View.INVISIBLE);
        } else {
            //play next video
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition + 1);
            mLocalFilePosition += 1;
            mCurrentPlayingFileInfo = mFileInfo;
        }
        mMultiPbPresenter.getLocalListAdapter().setItemClickPosition(mLocalFilePosition);

        mRewind.setVisibility(View.INVISIBLE);
        //disable fast forward if needed
        if (mLocalFilePosition == mMultiPbPresenter.getLocalListAdapter().getCount() - 1) {
            mForward.setVisibility(View.INVISIBLE);
        }
        videoPath = HttpRequestManager.getRtspUrlFromFileName(mFileInfo.dir, mFileInfo.fileName);
        Log.d("PlayBackFragment", "play next video:" + videoPath);
        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);

        final String fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
        mVideoPlayingView.stopPlaying();
        mVideoPlayingView.startPlayingLocal(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        updateSeekBar(0);
    }

    /**
     * Called by the presenter when a local file is opened. It mirrors the DVR version with the
     * local adapter and mLocalFilePosition, limits the buttons to share and delete, shows photos
     * for local filter 3, and plays everything else through RY24PlayLocalVideoFlow whatever the
     * device model. It replaces the list, player and control listeners with local-file versions.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void beListModeAndPlayingVideoLocal(int photoPosition, MultiPbDVRFileInfo currentPlayingFileInfo, boolean disableRewind, boolean disableForward) {
        Log.e("PlayBackFragment", "beListModeAndPlayingVideoLocal");
        updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
        mCurrentPlayingFileInfo = currentPlayingFileInfo;
        mMode = 1;
        mPagerLayout.setVisibility(View.GONE);
        mFileListView.setVisibility(View.VISIBLE);
        mVideoPlayingView.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);
        // The meter background starts invisible; updateSeekBar shows it once stored G-sensor data
        // for the file is found.
        mGsensorMeterBg.setVisibility(View.INVISIBLE);
        mGsensorMeterPoint.setVisibility(View.VISIBLE);
        mVideoOperateLayout.setVisibility(View.VISIBLE);
        enableBtnMore(false);
        MainActivity.setBackArrowVisible(true);

        mLocalFilePosition = photoPosition;

        final MultiPbPhotoWallListAdapterNew localAdapter = mMultiPbPresenter.getLocalListAdapter();
        localAdapter.setItemClickPosition(mLocalFilePosition);
        mFileListView.setAdapter(localAdapter);
        mFileListView.setSelection(mLocalFilePosition);

        String fileName = mMultiPbPresenter.getLocalVideoName();
        Log.d("PlayBackFragment", "beListModeAndPlayingVideoLocal, fileName=" + fileName);

        // filter 3 shows photos instead of videos
        if (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3) {
            Bitmap bitmap = mMultiPbPresenter.getLocalPhotoBitmap(mCurrentPlayingFileInfo);
            mShowPhoto.setImageBitmap(bitmap);
            setPhotoVisibility(true);
            //disable seekbar
            mSeekBar.setVisibility(View.GONE);
            mShutter.setVisibility(View.GONE);
            mGsensorMeterBg.setVisibility(View.GONE);
            mGsensorMeterPoint.setVisibility(View.GONE);
            mVideoPlayingView.setClickable(false);
        } else {
            mShutter.setVisibility(View.GONE);
            RY24PlayLocalVideoFlow(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
            // Local taps always show the control bar; only the stored mOrientation decides whether
            // the landscape seek bar appears.
            mVideoPlayingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayBackControlBar(true);
                    mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                    mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);

                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mLandScapeSeekBar.setVisibility(View.VISIBLE);
                        mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_LANDSCAPE_SEEKBAR);
                        mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_LANDSCAPE_SEEKBAR, ShowLoadingViewHandler.LANDSCAPE_SEEKBAR_PERIOD);
                    }
                }
            });
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                long currentTime = System.currentTimeMillis();
                // ignore clicks that come within one second of the last one
                if ((currentTime - mFileListLastClickTime) > CLICK_TIME_GAP) {
                    mFileListLastClickTime = currentTime;

                    Log.d("PlayBackFragment", "do click");
                    MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) arg1.getTag();
                    mCurrentPlayingFileInfo = fileInfo;
                    String fileName = fileInfo.fileName;
                    Log.d("PlayBackFragment", "mFileListView, click pos:" + position + ", play local video:" + fileName);

                    mLocalFilePosition = position;
                    localAdapter.setItemClickPosition(mLocalFilePosition);
                    mForward.setVisibility(View.INVISIBLE);
                    mRewind.setVisibility(View.INVISIBLE);

                    if (mLocalFilePosition == 0) {
                        //disable fast rewind
                        mRewind.setVisibility(View.INVISIBLE);
                    }
                    if (mLocalFilePosition == mFileListView.getAdapter().getCount() - 1) {
                        //disable fast forward
                        mForward.setVisibility(View.INVISIBLE);
                    }
                    // Local filter 3 shows a photo, so the seek bar, shutter and meter are hidden
                    // and the player stops taking taps.
                    if (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3) {
                        Bitmap bitmap = mMultiPbPresenter.getLocalPhotoBitmap(mCurrentPlayingFileInfo);
                        mShowPhoto.setImageBitmap(bitmap);
                        setPhotoVisibility(true);
                        //disable seekbar
                        mSeekBar.setVisibility(View.GONE);
                        mShutter.setVisibility(View.GONE);
                        mGsensorMeterBg.setVisibility(View.GONE);
                        mGsensorMeterPoint.setVisibility(View.GONE);
                        mVideoPlayingView.setClickable(false);
                    } else {
                        // Playback takes the name from the presenter's local file list at the
                        // clicked index rather than from the row tag, so the two must stay in the
                        // same order.
                        fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
                        mShutter.setVisibility(View.GONE);
                        mVideoPlayingView.stopPlaying();
                        mVideoPlayingView.setClickable(true);
                        RY24PlayLocalVideoFlow(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
                    }
                } else {
                    Log.d("PlayBackFragment", "click to fast!!!!!!!!!!!!");
                }
                // Sensor rotation is restored after every click, accepted or ignored.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int pos, long id) {

                Log.d("PlayBackFragment", "mFileListView, long click pos:" + pos);
                return true;
            }
        });

        // Moves to the previous local item and plays it by name; the path built by
        // getRtspUrlFromFileName only feeds the resume and trim fields.
        mRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PlayBackFragment", "mRewind");
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
                String videoPath;
                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition - 1);
                mCurrentPlayingFileInfo = fileInfo;
                videoPath = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                mLocalFilePosition--;
                localAdapter.setItemClickPosition(mLocalFilePosition);
                mForward.setVisibility(View.INVISIBLE);
                if (mLocalFilePosition == 0) {
                    //disable rewind
                    mRewind.setVisibility(View.INVISIBLE);
                }
                Log.d("PlayBackFragment", "play previous video:" + videoPath);
                mLastUrlBeforeOnConfigurationChanged = videoPath;
                mLastPosBeforeOnConfigurationChanged = 0;
                mTrimVideoUrl = videoPath;
                mTrimDVRFileInfo = mCurrentPlayingFileInfo;

                String fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
                mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                mVideoPlayingView.stopPlaying();
                mVideoPlayingView.startPlayingLocal(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                updateSeekBar(0);
            }
        });

        mRewind10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
                mVideoPlayingView.rewind10s();
            }
        });
        // Local pause only swaps the icon; unlike the DVR version it leaves the shutter and needle
        // animation alone.
        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
                if (mVideoPlayingView.pauseOrContinuePlaying()) {
                    mPause.setImageResource(R.drawable.ic_icon_play_new);
                } else {
                    mPause.setImageResource(R.drawable.ic_icon_pause_control_bar);
                }
            }
        });
        mForward10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
                mVideoPlayingView.forward10s();
            }
        });
        // Moves to the next local item, updating the same fields as the local rewind button except
        // the trim file info.
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PlayBackFragment", "mForward");
                mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000L);
                String videoPath;
                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition + 1);
                mCurrentPlayingFileInfo = fileInfo;
                mLocalFilePosition++;
                localAdapter.setItemClickPosition(mLocalFilePosition);
                mRewind.setVisibility(View.INVISIBLE);
                if (mLocalFilePosition == mMultiPbPresenter.getLocalListAdapter().getCount() - 1) {
                    //disable fast forward
                    mForward.setVisibility(View.INVISIBLE);
                }
                videoPath = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                Log.d("PlayBackFragment", "play next video:" + videoPath);
                mLastUrlBeforeOnConfigurationChanged = videoPath;
                mLastPosBeforeOnConfigurationChanged = 0;
                mTrimVideoUrl = videoPath;
                mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);

                String fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
                mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                mVideoPlayingView.stopPlaying();
                mVideoPlayingView.startPlayingLocal(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                updateSeekBar(0);
            }
        });
        if (disableRewind) {
            mRewind.setVisibility(View.INVISIBLE);
        } else {
            mRewind.setVisibility(View.INVISIBLE);
        }
        if (disableForward) {
            mForward.setVisibility(View.INVISIBLE);
        } else {
            mForward.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These getters expose the presenter's view modes and filters through the MultiPbView
     * interface.
     */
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

    /**
     * Before a share from an RY24 device, asks it to switch operation mode: "01" when an SD card
     * issue is flagged, "11" otherwise. It does nothing in local-only launches, where no
     * HttpRequestManager exists.
     */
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

    /**
     * Tears down DVR playback: cancels downloads by broadcast, closes the progress dialog, leaves
     * the trim view, cancels the three Timer fields, stops the player, hides loading, then lets
     * the presenter clear its DVR state.
     */
    public void leaveDVRFragment(){
        IS_ENTER_PLAYBACK = false;
        stopDownload();
        MyProgressDialog.closeProgressDialog();
        // openTrimView(false) restarts main polling and loads mTrimVideoUrl into the player, so
        // the timer cancels and player stop that follow must come after it.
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
            mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_HIDE_LOADING_VIEW);
        }

        clearDVRFragment();
    }

    /**
     * Leaving edit mode also brings back the more button that edit mode hides.
     */
    public void quitEditMode(){
        mMultiPbPresenter.quitEditMode();
        enableBtnMore(true);
    }

    /**
     * Presenter callback after a DVR list refresh. Tabs unlock even when sync failed, but the more
     * button then stays hidden. With the more dialog open, an empty list disables its edit button
     * and returns early, leaving the view-mode button as it was; otherwise both buttons are
     * enabled with the icon for the current mode.
     */
    @Override
    public void refreshDVRFragmentComplete(boolean isSyncSuccess){
        Log.d(TAG, "refreshDVRFragmentComplete, enableBtnMore and enableTableLayout");
        mLoadingList = false;
        enableTableLayout(true);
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
            if (mMultiPbPresenter.getDVRFileList().size() == 0) {
                editLayout.setClickable(false);
                editImage.setBackgroundResource(R.drawable.ic_icon_edit_disable);
                return;
            }

            editLayout.setClickable(true);
            editImage.setBackgroundResource(R.drawable.ic_icon_edit);

            viewModeLayout.setClickable(true);
            if(mMultiPbPresenter.mMultiPbDVRFragmentViewMode == 0) {
                viewModeImage.setBackgroundResource(R.drawable.ic_icon_grid_view);
            } else {
                viewModeImage.setBackgroundResource(R.drawable.ic_icon_list_view);
            }
        }
    }

    /**
     * Local counterpart; here an empty list disables the view-mode button too, showing the
     * disabled icon for the current mode.
     */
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

    /**
     * Handles HTTP replies by request id: 1 for snapshots, 0 for G-sensor data; any other id,
     * including -1 from leaveDVRFragmentByShare, is ignored.
     */
    @Override
    public void requestFinish(int iRequestAction, String response) {
        switch (iRequestAction){
            case ACTION_DO_PLAYBACK_SNAPSHOT:{
                int errorCode = 0;
                Log.d(TAG, "response = "+response);
                HttpResponsePlayback playback = new HttpResponsePlayback(response);
                int requestValidForRefresh = playback.getRequestValidOfPlaybackSnapShot();
                if(requestValidForRefresh != 0){
                    mNeedRefreshDVRFileList = true;
                }
                // result "02": the device is busy taking a snapshot
                if(playback.getPlayBackSnapShotResult().equals("02")){
                    MyToast.show(getActivity(), R.string.snapshot_busy);
                    disableShutter(2000);
                    return;
                }
                // Maps the device error string to a local code, then to a toast: "03" gives code 2
                // and the SD-card-full toast, while "02", "05" and "06" all give the generic
                // snapshot error. An unknown string maps to -1 and shows nothing.
                String snapshotError = playback.getPlayBackSnapShotError();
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
            // Stores the parsed samples even when null; the polling timer animates only when there
            // are at least two. The meter shows only while the player is visible and the launch is
            // not local-only.
            case ACTION_QUERY_G_SENSOR_DATA:{
                HttpResponsePlayback playback = new HttpResponsePlayback(response);
                mPlayingVideoGSensorData = playback.getQueryFileUdataInformation();
                if (mPlayingVideoGSensorData != null){
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, mPlayingVideoGSensorData size:"
                            +mPlayingVideoGSensorData.size());
                }else{
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, mPlayingVideoGSensorData is null");
                }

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

    /**
     * Failures only log; the meter simply stays hidden for that file.
     */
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

    /**
     * Every resume drops back to grid mode, stopping any playback that was on screen before the
     * fragment was paused.
     */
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

    /**
     * Ends the needle animation, then has the presenter note the background state, clear its
     * cache, release resources and drop its activity, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();
        clearAnimator();
        mMultiPbPresenter.isAppBackground();
        mMultiPbPresenter.clearCache();
        mMultiPbPresenter.release(false);
        mMultiPbPresenter.removeActivity();
    }

    /**
     * Clears the shared LruCacheTool filled since onCreateView, then lets the presenter release
     * its own state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LruCacheTool.getInstance() != null) {
            LruCacheTool.getInstance().clearCache();
        }
        mMultiPbPresenter.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    /**
     * Posts the adapter to the UI thread; runOnUiThread runs it at once when the caller is already
     * on that thread.
     */
    @Override
    public void setViewPageAdapter(final FragmentPagerAdapter adapter) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPager.setAdapter(adapter);
            }
        });
    }

    /**
     * Notifies the callback, then locks or frees the storage tabs. Child 0 of the TabLayout is
     * cast to LinearLayout, and each of its children gets a touch listener that consumes every
     * event to lock, or loses its listener to free.
     */
    public void enableTableLayout(boolean enable){
        if(mCallback != null) mCallback.enableTableLayout(enable);

        if(enable){
            Log.w(TAG, "enableTableLayout, free page switching");
            LinearLayout tabStrip = (LinearLayout) mTabLayoutStorageDevice.getChildAt(0);
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(null);
            }
        } else{
            Log.w(TAG, "enableTableLayout, lock page switching");
            LinearLayout tabStrip = (LinearLayout) mTabLayoutStorageDevice.getChildAt(0);
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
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

    /**
     * Local-only launches never show download or user save. Otherwise type 0 shows download, with
     * user save only for DVR filters 0, 1 and 4, and type 1 hides both. Hiding the layout leaves
     * the buttons' own visibility as it was.
     */
    @Override
    public void setEditLayoutVisible(int visibility, int type) {
        mMultiPbEditLayout.setVisibility(visibility);

        if(visibility == View.VISIBLE){
            if(mLaunchLocalPlayback){
                mDownloadBtn.setVisibility(View.GONE);
                mUserSaveBtn.setVisibility(View.GONE);
                return;
            }

            switch (type){
                case 0:{
                    mDownloadBtn.setVisibility(View.VISIBLE);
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

    /**
     * Creates the presenter once, then asks it to build the pages. For DVR playback the tabs are
     * tied to the pager and given custom icons; runOnUiThread runs setupWithViewPager at once on
     * the UI thread, so tabs 0 and 1 exist when getTabAt reads them.
     */
    public void loadMultiPbPresenter(){
        if (mMultiPbPresenter == null){
            Log.e(TAG ,"mMultiPbPresenter~~~~");
            mMultiPbPresenter = new MultiPbPresenter(getActivity(), this, this, this, mLaunchLocalPlayback);
            mMultiPbPresenter.setView(this);
        }

        mMultiPbPresenter.loadViewPage();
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

    /**
     * Takes a View visibility constant; onCreateView passes 0, which is View.VISIBLE.
     */
    public void isDvrContentShow(int visibility){
        mViewPager.setVisibility(visibility);
    }

    @Override
    public void onPauseFragment() {
        Log.e(TAG ,"onPauseFragment");
    }

    /**
     * Local-only launches check only the local page; otherwise either page in edit mode counts as
     * editing.
     */
    public boolean isEditing(){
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
        // Marks a list load in progress until refreshLocalFragmentComplete clears it.
        mLoadingList = true;
        mMultiPbPresenter.refreshLocalFragment();
    }

    /**
     * Builds a new dialog on every call, anchors it at the top right with a vertical offset from
     * the more_dialog_y dimension, and turns off background dimming.
     */
    private void showMoreDialog(){
        Log.d(TAG, "showMoreDialog");
        mMoreDialog = new MoreDialog(getActivity());
        Window window = mMoreDialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP| Gravity.RIGHT;

        int valueInPixels = (int) getResources().getDimension(R.dimen.more_dialog_y);
        Log.d(TAG, "showMoreDialog, valueInPixels=" + valueInPixels);
        params.y = valueInPixels;
        window.setAttributes(params);
        mMoreDialog.show();
    }


    /**
     * Used by the filter buttons so no stale video or photo stays on screen while the new list
     * loads.
     */
    private void setPhotoVideoViewHide() {
        mVideoPlayingView.setVisibility(View.GONE);
        mShowPhoto.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
    }

    private void showPlayBackControlBar(boolean isShow){
        int visible = isShow == true ? View.VISIBLE : View.GONE;
        mVideoControlBar.setVisibility(visible);
    }

    /**
     * end() jumps the needle to its target angle before the animator is dropped, so a new step
     * starts from a settled position.
     */
    private void clearAnimator(){
        if (mAnimator != null){
            mAnimator.end();
            mAnimator = null;
        }
    }

    // Rotates the G-sensor needle from the last sampled value to the sample of the current second.
    private void playGsensorMeterPoint(long currentTime) {
        Log.d(TAG, "playGsensorMeterPoint, currentTime="+currentTime);
        // Zero or negative playback time resets the sample index and stops the needle.
        if (currentTime <= 0) {
            mLastIndex = 0;
            clearAnimator();
            return;
        }

        int valueIndex;
        float[] values;
        ArrayList<Float> valuesList = new ArrayList<>();
        // Within the first second the needle swings from sample 0 to sample 1, each multiplied by
        // 45 degrees, so samples 0 and 2 swing from 0 to 90 degrees.
        if (currentTime <= 1000){
            valuesList.add((float) (mPlayingVideoGSensorData.get(0) * 45));
            valuesList.add((float) (mPlayingVideoGSensorData.get(1) * 45));
            valueIndex = 1;
        } else{
            int startIndex;
            // startIndex is the whole second already passed, counting an exact second as the
            // previous one: 2500 ms and 3000 ms both give 2, and endIndex 3.
            if (currentTime % 1000 == 0) {
                startIndex = (int) currentTime / 1000 - 1;
            } else {
                startIndex = (int)(currentTime - (currentTime % 1000))/ 1000;
            }
            int endIndex = startIndex + 1;

            Log.d(TAG, "playGsensorMeterPoint, startIndex="+startIndex+", endIndex="+endIndex);
            // Past the end of the data the index resets and nothing animates.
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

            // The swing starts where the last one ended and goes to endIndex, or back to sample 0
            // when endIndex lies past the data.
            valuesList.add((float) (mPlayingVideoGSensorData.get(mLastIndex) * 45));
            valueIndex = validEndIndex ? endIndex : 0;
            valuesList.add((float) (mPlayingVideoGSensorData.get(valueIndex) * 45));
        }

        values = new float[valuesList.size()];
        values[0] = valuesList.get(0);
        values[1] = valuesList.get(1);
        Log.v(TAG, "playGsensorMeterPoint, currentTime:" + currentTime + ", degree from "  + values[0] + " to " + values[1]);

        // The pivot sits near the needle's right edge, offset by the dimension resource; the 1000
        // ms duration matches one sample per second.
        float centerOffset = getResources().getDimension(R.dimen.ic_gsensor_meter_pointer_rotate_center_offset);
        mGsensorMeterPoint.setPivotX(mGsensorMeterPoint.getMeasuredWidth() - centerOffset);
        mAnimator = ObjectAnimator.ofFloat(mGsensorMeterPoint, "rotation", values);
        mLastIndex = valueIndex;
        mAnimator.setDuration(1000);
        mAnimator.start();
    }

    /**
     * Restarts polling of the main player. finalResumePosForRotate is the lowest position the bars
     * may show: after resuming at 40, reports from 0 to 39 while the stream seeks are ignored, so
     * the thumb does not jump back. For local files it also loads G-sensor samples from the
     * database.
     */
    private void updateSeekBar(final int finalResumePosForRotate) {
        Log.d("PlayBackFragment", "updateSeekBar, getActivity().getResources().getConfiguration().orientation = " + getActivity().getResources().getConfiguration().orientation);
        // In landscape the floating bar is shown and a delayed hide is queued for
        // LANDSCAPE_SEEKBAR_PERIOD.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandScapeSeekBar.setVisibility(View.VISIBLE);
            mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_LANDSCAPE_SEEKBAR, ShowLoadingViewHandler.LANDSCAPE_SEEKBAR_PERIOD);
        }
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
                // Runs on the Timer thread every 500 ms, starting at once. The main loading view
                // hides through the handler once playback has started.
                if (mLoadingLayout.getVisibility() == View.VISIBLE && mVideoPlayingView.getCurrentPosition() > 0) {
                    mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_HIDE_LOADING_VIEW);
                }
                if (mVideoPlayingView.getCurrentPosition() > 0) {
                    Log.d("PlayBackFragment", "updateSeekBar, position is running, can rotate");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                // Moves both bars forward only: a lower report is ignored unless it is 0, and
                // nothing below the resume floor is written.
                if (mVideoPlayingView.getCurrentPosition() > mSeekBar.getProgress() || mVideoPlayingView.getCurrentPosition() == 0) {
                    Log.d("PlayBackFragment", "updateSeekBar, isPlaying " + mVideoPlayingView.isPlaying());
                    Log.d("PlayBackFragment", "updateSeekBar, setProgress " + mVideoPlayingView.getCurrentPosition());
                    if (mVideoPlayingView.getCurrentPosition() >= finalResumePosForRotate) {
                        mSeekBar.setProgress(mVideoPlayingView.getCurrentPosition());
                        mLandScapeSeekBar.setProgress(mVideoPlayingView.getCurrentPosition());
                    }
                }

                // The needle update runs on the UI thread; the previous animation is ended first
                // so each step starts from a settled angle.
                Runnable updateUI = new Runnable() {
                    public void run() {
                        clearAnimator();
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
                // At the end the player stops, the shutter hides on the main looper and the timer
                // is cancelled from inside its own task, which ends further ticks.
                if (mVideoPlayingView.getCurrentPosition() == 100 || mVideoPlayingView.isVideoEnd()) {
                    mVideoPlayingView.stopPlaying();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mShutter.setVisibility(View.GONE);
                        }
                    });
                    cancelSeekBar();
                }
            }
        }, 0, 500);
    }

    /**
     * Does nothing when no timer exists, so callers use it freely before starting a new one.
     */
    private void cancelSeekBar() {
        Log.d("PlayBackFragment", "cancelSeekBar");
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Polls the trim player for the finished clip like updateSeekBar, without the G-sensor work;
     * at the end it pins the bar to 100, stops the player and cancels itself.
     */
    private void updateCompleteVideoSeekBar(final int finalResumePosForRotate) {
        mTrimCompleteSeekbar.setVisibility(View.VISIBLE);
        cancelCompleteVideoSeekBar();

        timerCompleteVideo = new Timer();
        timerCompleteVideo.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mTrimVideoPlayer.getCurrentPosition() > 0) {
                    mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_HIDE_LOADING_VIEW);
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
                    mTrimCompleteSeekbar.setProgress(100);
                    cancelCompleteVideoSeekBar();
                }
            }
        }, 0, 500);
    }

    /**
     * Same pattern as cancelSeekBar for the finished-clip timer.
     */
    private void cancelCompleteVideoSeekBar() {
        Log.d("PlayBackFragment", "cancelCompleteVideoSeekBar");
        if (timerCompleteVideo != null) {
            timerCompleteVideo.purge();
            timerCompleteVideo.cancel();
            timerCompleteVideo = null;
        }
    }

    /**
     * Landscape hides the title and list and stretches the player containers over the screen; on
     * the local page the landscape bar appears unless a photo is up, then hides after
     * LANDSCAPE_SEEKBAR_PERIOD. Portrait restores the title and, in list mode, the list; the
     * container wraps content for RY24 and is 226 dp tall for other models, 678 px at density 3.
     */
    private void setParamsByOnConfigurationChanged(int orientation) {
        Log.d("PlayBackFragment", "setParamsByOnConfigurationChanged");
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("PlayBackFragment", "setParamsByOnConfigurationChanged, ORIENTATION_LANDSCAPE");
            mTxtPbTitle.setVisibility(View.GONE);
            mFileListView.setVisibility(View.GONE);

            mPlayerHeight = mShowPhoto.getLayoutParams().height;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mVideoViewLayout.setLayoutParams(layoutParams);
            mFitVideoViewLayout.setLayoutParams(layoutParams);
            mSeekBar.setVisibility(View.GONE);
            if (mLaunchLocalPlayback || mLastPosition == 1) {
                if (mShowPhoto.getVisibility() == View.GONE) {
                    mLandScapeSeekBar.setVisibility(View.VISIBLE);
                }
                mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_LANDSCAPE_SEEKBAR, ShowLoadingViewHandler.LANDSCAPE_SEEKBAR_PERIOD);
            }
        } else {
            Log.d("PlayBackFragment", "setParamsByOnConfigurationChanged, ORIENTATION_Vertical");
            mTxtPbTitle.setVisibility(View.VISIBLE);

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
                fitVideoParams.height = (int) (226 * getResources().getDisplayMetrics().density);
                mVideoViewLayout.setLayoutParams(layoutParams);
                mFitVideoViewLayout.setLayoutParams(fitVideoParams);
            }

            mLandScapeSeekBar.setVisibility(View.GONE);
            if (mShowPhoto.getVisibility() == View.GONE && (MainActivity.getViewPageCurrentPosition() == 1 || mLaunchLocalPlayback)) {
                mSeekBar.setVisibility(View.VISIBLE);
            }
            MainActivity.setBackArrowVisible(true);
        }
    }

    /**
     * Handles a rotation. Local playback only relays out. With MainActivity on page 1 and the DVR
     * page selected, photos relay out; video records its position once, stops, relays out and sets
     * mOnConfigurationChanged so the layout listener restarts it. Rotations while the progress
     * dialog shows skip the video handling. RY24 devices also refit the player ratio.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        Log.d("PlayBackFragment", "onConfigurationChanged, mOrientation = " + mOrientation);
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
            if (CURRENT_PAGE_POSITION == 0) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3 || mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3) {
                    setParamsByOnConfigurationChanged(newConfig.orientation);
                } else if (!MyProgressDialog.isShowing()) {
                    if (!mLastPosBeforeOnConfigurationChangedRecorded && mVideoPlayingView.getCurrentPosition() > 0) {
                        mLastPosBeforeOnConfigurationChangedRecorded = true;
                        mLastPosBeforeOnConfigurationChanged = mVideoPlayingView.getCurrentPosition();
                        Log.d("PlayBackFragment", "onConfigurationChanged, set mLastPosBeforeOnConfigurationChanged:" + mLastPosBeforeOnConfigurationChanged);
                    }
                    Log.d("PlayBackFragment", "onConfigurationChanged, mVideoPlayingView.getCurrentPosition() = " + mVideoPlayingView.getCurrentPosition());
                    mVideoPlayingView.stopPlaying();
                    setParamsByOnConfigurationChanged(newConfig.orientation);
                    mOnConfigurationChanged = true;
                    // On the finished clip the trim player is recorded and paused as well, and its
                    // layout switches between full screen and a 206 dp portrait height unless its
                    // loading view is in front.
                    if (isTrimView() && mTrimViewType == TYPE_VIDEO_TRIM_COMPLETED) {
                        if (!mTrimViewLastPosBeforeOnConfigurationChangedRecorded && mTrimVideoPlayer.getCurrentPosition() > 0) {
                            mTrimViewLastPosBeforeOnConfigurationChangedRecorded = true;
                            mTrimViewLastPosBeforeOnConfigurationChanged = mTrimVideoPlayer.getCurrentPosition();
                            Log.d("PlayBackFragment", "onConfigurationChanged, set mLastPosBeforeOnConfigurationChanged:" + mTrimViewLastPosBeforeOnConfigurationChanged);
                        }
                        mTrimVideoPlayer.pausePlaying();
                        if (mTrimVideoLoadingView.getVisibility() != View.VISIBLE) {
                            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Log.d("PlayBackFragment", "onConfigurationChanged, isTrimView, ORIENTATION_LANDSCAPE");
                                mTxtTrimTitle.setVisibility(View.GONE);
                                mTextCuttingName.setVisibility(View.GONE);
                                mTrimCompletedMode.setVisibility(View.GONE);

                                mTrimPlayerHeight = mTrimVideoPlayer.getLayoutParams().height;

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
                                layoutParams.height = (int) (206 * getResources().getDisplayMetrics().density);
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.txt_trim_title);
                                mTrimVideoPlayerLayout.setLayoutParams(layoutParams);
                                mTrimVideoLoadingView.getLayoutParams().height = layoutParams.height;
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
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            fitRy24ViewAspectRatio(newConfig.orientation);
        }
    }

    /**
     * Called once per rotation from the layout listener: shows loading, restarts the stored URL
     * from its start or from the recorded position, and restarts polling with that position as the
     * floor.
     */
    private void resumePlayAfterRotate() {
        Log.d("PlayBackFragment", "resumePlayAfterRotate, pos:" + mLastPosBeforeOnConfigurationChanged);
        mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);
        Log.d("PlayBackFragment", "play video again, url:" + mLastUrlBeforeOnConfigurationChanged);
        Log.d("PlayBackFragment", "play video again, pos:" + mLastPosBeforeOnConfigurationChanged);
        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
        if (mLastPosBeforeOnConfigurationChanged == 0) {
            mVideoPlayingView.startPlaying(mLastUrlBeforeOnConfigurationChanged);
        } else {
            mVideoPlayingView.startPlaying(mLastUrlBeforeOnConfigurationChanged, mLastPosBeforeOnConfigurationChanged);
        }
        updateSeekBar(mLastPosBeforeOnConfigurationChanged);
    }

    /**
     * Resumes the paused trim player where it stopped, under the same device-mode rules as normal
     * playback; polling ignores positions below the recorded one.
     */
    private void resumePlayTrimVideoAfterRotate() {
        Log.d("PlayBackFragment", "resumePlayTrimVideoAfterRotate, pos:" + mTrimViewLastPosBeforeOnConfigurationChanged);
        mShowLoadingViewHandler.removeMessages(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(ShowLoadingViewHandler.MSG_HIDE_PLAYBACK_CONTROL_BAR, 2000);
        Log.d("PlayBackFragment", "play video again, url:" + mTrimViewLastUrlBeforeOnConfigurationChanged);
        Log.d("PlayBackFragment", "play video again, pos:" + mTrimViewLastPosBeforeOnConfigurationChanged);
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            if (DVRService.CURRENT_DVR_MODE.equals("01")) {
                mTrimVideoPlayer.startPlaying();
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

    public void setPhotoVisibility(boolean showPhoto) {
        if (showPhoto) {
            mShowPhoto.setVisibility(View.VISIBLE);
        } else {
            mShowPhoto.setVisibility(View.GONE);
        }
    }

    public void setVideoVisibility(boolean isVisibility) {
        if (isVisibility) {
            mVideoPlayingView.setVisibility(View.VISIBLE);
        } else {
            mVideoPlayingView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the DVR page when it is selected; the local page is left as it is.
     */
    public void wifiDisconnect() {
        if (CURRENT_PAGE_POSITION == 0) {
            enterDVRFragment();
        }
    }

    /**
     * Removing the pending runnable first makes each call restart the countdown, so a 2000 ms
     * disable after a busy reply replaces an earlier 1000 ms one.
     */
    private void disableShutter(int timeout) {
        mShutter.setEnabled(false);
        mShutter.setImageResource(R.drawable.ic_icon_shutter);
        mEnableShutterHandler.removeCallbacks(mEnableShutterRunnable);
        mEnableShutterHandler.postDelayed(mEnableShutterRunnable, timeout);
    }

    /**
     * set new trim view
     */
    public void openTrimView(boolean open) {
        // Opening resets the range to the full 0 to 100 and registers the seek callback before
        // setupTrimView starts the preview. Closing unregisters it, resets the bar, stops the
        // finished-clip timer when that view was up, and hands the main player mTrimVideoUrl with
        // polling from 0.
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
            mTrimViewType = TYPE_VIDEO_TRIM;
            // play trim mode, so should set DHSeekBar callback
            mDhSeekBar.registerCallback(mDhSeekCallback);
            mDhSeekBar.setWillNotDraw(false);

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
            if (mTrimViewType == TYPE_VIDEO_TRIM_COMPLETED){
                cancelCompleteVideoSeekBar();
                mTrimCompleteSeekbar.setVisibility(View.GONE);
            }

            updateSeekBar((int) 0);
            mVideoPlayingView.setPlaying(mTrimVideoUrl);
        }
    }

    /**
     * setup trim view by mTrimViewType: process view, completed view,
     * otherwise trim mode view
     */
    private void setupTrimView() {
        // Cancels trim polling before any layout change; only the range-editor branch restarts it.
        // That branch and processing lock portrait, processing also hides the back arrow and locks
        // the tabs, and the completed view frees rotation and plays the cut file from the cache
        // folder for filter value 5.
        Log.d("PlayBackFragment", "setupTrimView, mTrimViewType = " + mTrimViewType);
        cancelTrimTimer();
        switch (mTrimViewType) {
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
                mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
                mDhSeekBar.setToastViewShow(true);
                enableTableLayout(true);
                break;
            case TYPE_VIDEO_PROCESSING: // process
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
            case TYPE_VIDEO_TRIM_COMPLETED: // complete
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                MainActivity.setBackArrowVisible(true);
                mTxtTrimTitle.setText(getContext().getResources().getString(R.string.trim_video_export_completed));
                mTrimVideoPlayer.stopPlaying();
                mTrimModeLayout.setVisibility(View.GONE);
                mProcessLayout.setVisibility(View.GONE);
                mTrimCompletedMode.setVisibility(View.VISIBLE);
                mTextCuttingName.setVisibility(View.GONE);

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

    /**
     * Downloads the playing DVR file with the share callback but isShareDownload false, so
     * reaching 100 only closes the dialog. Portrait stays locked until then.
     */
    private void downloadSingle2Local(MultiPbDVRFileInfo multiPbDVRFileInfo) {
        Log.d("PlayBackFragment", "downloadSingle2Local, file = " + multiPbDVRFileInfo.fileName);
        isShareDownload = false;
        mMultiPbPresenter.downloadTrimVideo(multiPbDVRFileInfo, downloadForShareCallback, false);
        MyProgressDialog.showProgressDialog(getContext(), R.string.trim_downloading);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Same download with isShareDownload set, so the callback shares the cached copy once it
     * reaches 100.
     */
    private void downloadShareFile2Cache(MultiPbDVRFileInfo multiPbDVRFileInfo) {
        Log.d("PlayBackFragment", "downloadShareFile2Cache, file = " + multiPbDVRFileInfo.fileName);
        // This marks the download as a share; downloadSingle2Local clears it for a plain download.
        isShareDownload = true;
        mMultiPbPresenter.downloadTrimVideo(multiPbDVRFileInfo, downloadForShareCallback, true);
        MyProgressDialog.showProgressDialog(getContext(), R.string.trim_downloading);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Shows the processing view first, so progress reports land on a visible bar, then downloads
     * the trim source; without a trim file the view stays in processing.
     */
    private void downloadTempVideo() {
        mTrimViewType = TYPE_VIDEO_PROCESSING;
        setupTrimView();
        if (mTrimDVRFileInfo != null) {
            mMultiPbPresenter.downloadTrimVideo(mTrimDVRFileInfo, downloadForTrimCallback, true);
        }
    }

    /**
     * Returns null when the file does not exist.
     */
    private Uri getTempVideoUri(String videoDir, String videoName) {
        Uri uri = null;
        File videoFile = new File(videoDir, videoName);
        if (videoFile.exists()) {
            uri = Uri.fromFile(videoFile);
        }
        return uri;
    }

    /**
     * Runs once the source is in the cache. It picks a free output name, then cuts on a new
     * thread, with or without audio per mIsContainsAudio. Success sets isProcessFinish before
     * sending the progress message, so the handler sees it and moves to the completed view;
     * failure goes through postError.
     */
    private void executeCutVideo(int startMs, int endMs) {
        Log.d("PlayBackFragment", "executeCutVideo, startMs = " + startMs);
        Log.d("PlayBackFragment", "executeCutVideo, endMs = " + endMs);

        Uri mTrimVideoUri = getTempVideoUri(StorageUtil.getCachePathByFilter(getContext(), 5), mTrimDVRFileInfo.fileName);
        File targetVideo = new File(StorageUtil.getCachePathByFilter(getContext(), 5), mTrimDVRFileInfo.fileName);
        File savePath = new File(StorageUtil.getCachePathByFilter(getContext(), 5));
        File outputFile = new File(savePath, mTrimFileTitle + "_" + mTrimDVRFileInfo.fileName);
        mCutterVideoName = mTrimFileTitle + "_" + mTrimDVRFileInfo.fileName;
        // Finds a free name: "cutter_A.MP4", then "cutter1_A.MP4", "cutter2_A.MP4" and so on; with
        // the first two taken, the output is "cutter2_A.MP4".
        int index = 0;
        while (outputFile.exists()) {
            outputFile = new File(savePath, mTrimFileTitle + ++index + "_" + mTrimDVRFileInfo.fileName);
            mCutterVideoName = mTrimFileTitle + index + "_" + mTrimDVRFileInfo.fileName;
        }
        mTrimCacheVideoPath = outputFile.getAbsolutePath();
        Log.d("PlayBackFragment", "executeCutVideo, targetVideo = " + targetVideo.getAbsolutePath());
        Log.d("PlayBackFragment", "executeCutVideo, targetVideoUri = " + mTrimVideoUri);
        Log.d("PlayBackFragment", "executeCutVideo, mTrimCacheVideoPath = " + mTrimCacheVideoPath);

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
                    isProcessFinish = result;
                    mTrimHandler.sendEmptyMessage(111);
                    Log.d("PlayBackFragment", "executeCutVideo, success mTrimCacheVideoPath = " + mTrimCacheVideoPath);
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread because the cutting thread calls it; closing the trim view returns to
     * the main player.
     */
    private void postError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.show(getContext(), "process error!");
                openTrimView(false);
            }
        });
    }

    /**
     * Shares the cut file as mp4 through FileProvider, with authority "<package name>.provider",
     * and a system chooser.
     */
    private void shareCutterVideo() {
        Log.d("PlayBackFragment", "shareCutterVideo, mTrimCacheVideoPath = " + mTrimCacheVideoPath);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/mp4");
        Context contextProvider = MyApplication.getContext();
        String fileProvider = MyApplication.getContext().getPackageName()+".provider";
        Uri mediaURI = FileProvider.getUriForFile(contextProvider, fileProvider, new File(mTrimCacheVideoPath));

        Log.d("PlayBackFragment", "shareCutterVideo, uri = " + mediaURI);
        sendIntent.putExtra(Intent.EXTRA_STREAM, mediaURI);
        startActivity(Intent.createChooser(sendIntent, "share to"));
    }

    /**
     * RY24 devices first get the mode request from leaveDVRFragmentByShare; the file is then
     * shared through FileProvider as mp4 video or as an image.
     */
    private void shareMedia(String path, boolean isVideo) {
        Log.d("PlayBackFragment", "shareMedia, path = " + path);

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

    /**
     * Other components stop their downloads on this broadcast; the call itself returns
     * immediately.
     */
    public void stopDownload() {
        Log.d("PlayBackFragment", "stopDownload");
        ReceiverBroadcastController.sendBroadcast(MyApplication.getContext(), ACTION_TRIM_MODE_STOP_DOWNLOAD);
    }

    //update seek bar position
    private void updateDHSeekBarPosition() {
        // Polls the trim player every 500 ms. The timer is created only when none exists, so each
        // call adds a task to the same timer until cancelTrimTimer drops it. Any exception while
        // scheduling cancels the timer.
        if (trimVideoTimer == null) {
            Log.d("PlayBackFragment", "updateDHSeekBarPosition, new Timer");
            trimVideoTimer = new Timer();
        }
        try {
            trimVideoTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // -1 means the length is not known yet; the stored length stays as it was
                    // until a real value arrives.
                    if (mTrimVideoPlayer.getMediaLength() != -1) {
                        mTrimVideoLength = mTrimVideoPlayer.getMediaLength();
                        mDhSeekBar.setVideoVideoLength(mTrimVideoLength);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Selected length shown as mm:ss: with a 60000 ms source and a 20 to
                            // 80 range, 60 of 100 gives 36000 ms, shown as "00:36".
                            mTextTrimVideoLength.setText(millisec2time(length2ms(mMaxValue - mMinValue, 100)));
                        }
                    });
                    if ((mTrimVideoLoadingView.getVisibility() == View.VISIBLE)
                            && (mTrimVideoPlayer.getCurrentPosition() > mMinValue)) {
                        //if loading view is visible, dismiss it when seek to position larger than min value
                        mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_HIDE_LOADING_VIEW);
                    }
                    Log.d("PlayBackFragment", "updateDHSeekBarPosition, mTrimVideoPlayer.getCurrentPosition " + mTrimVideoPlayer.getCurrentPosition());
                    // Moves the thumb forward only and never below the range start; the bubble
                    // shows the time of that position.
                    if (mTrimVideoPlayer.getCurrentPosition() > mDhSeekBar.getPosition()) {
                        Log.d("PlayBackFragment", "updateDHSeekBarPosition, setProgress " + mTrimVideoPlayer.getCurrentPosition());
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

    /**
     * Cancels and drops the trim timer, so the next updateDHSeekBarPosition builds a new one.
     */
    private void cancelTrimTimer() {
        if (trimVideoTimer != null) {
            trimVideoTimer.purge();
            trimVideoTimer.cancel();
            trimVideoTimer = null;
        }
    }

    /**
     * Does nothing while playing. A range starting at 0 resumes where the player is; otherwise
     * playback restarts at the range start.
     */
    private void playTrimVideo() {
        if (mTrimVideoPlayer.isPlaying() == false) {
            Log.d("PlayBackFragment", "playTrimVideo, mTrimVideoPlayer.isVideoEnd() = " + mTrimVideoPlayer.isVideoEnd());
            Log.d("PlayBackFragment", "playTrimVideo, mTrimVideoPlayer.getCurrentPosition() = " + mTrimVideoPlayer.getCurrentPosition());
            Log.d("PlayBackFragment", "playTrimVideo, mDhSeekBar.getPosition() = " + mDhSeekBar.getPosition());
            Log.d("PlayBackFragment", "playTrimVideo, mMinValue = " + mMinValue);
            //set loading view visibility to VISIBLE
            mShowLoadingViewHandler.sendEmptyMessage(ShowLoadingViewHandler.MSG_SHOW_LOADING_VIEW);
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
        // Scales the source length by a span: 60000 ms with length 60 and max 100 gives 36000 ms;
        // the long multiplication comes before the division.
        long ms = mTrimVideoLength*length/max;
        Log.d("PlayBackFragment", "length2ms, ms = " + ms);
        return ms;
    }

    /* 將 seekbar 的位置換算成影片時間 */
    public long position2ms(int position, int max){
        //將位置依照比例轉換為時間
        Log.d("PlayBackFragment", "position2ms, mTrimVideoLength = " + mTrimVideoLength);
        // Returns mTrimVideoLength * position / 100, so position 20 of a 60000 ms source gives
        // 12000 ms; the max argument does not enter the formula.
        long ms = mTrimVideoLength*position/100;
        Log.d("PlayBackFragment", "position2ms, ms = " + ms);
        return ms;
    }

    /*將毫秒轉換為 mm:ss 的時間格式*/
    public String millisec2time(long millisec){
        // Keeps whole seconds only: 125999 ms gives "02:05". Minutes are padded to two digits but
        // not cut, so 100 minutes prints "100:00".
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

    // Shows or hides the loading views, the playback control bar and the landscape seekbar
    private class ShowLoadingViewHandler extends Handler{
        /**
         * Message codes and delays in milliseconds used with this handler.
         */
        public static final int MSG_SHOW_LOADING_VIEW = 0;
        public static final int MSG_HIDE_LOADING_VIEW = 1;
        public static final int MSG_HIDE_PLAYBACK_CONTROL_BAR = 2;
        public static final int MSG_HIDE_LANDSCAPE_SEEKBAR = 3;

        public static final int LOADING_VIEW_PERIOD = 2000;
        public static final int LANDSCAPE_SEEKBAR_PERIOD = 3000;

        /**
         * The loading and control-bar messages target the trim views while the trim view is open
         * and the main player views otherwise; the landscape seek bar message always targets the
         * main bar.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case MSG_SHOW_LOADING_VIEW:
                    Log.d("PlayBackFragment", "show loading view");

                    if(isTrimView()){
                        mTrimVideoLoadingView.setVisibility(View.VISIBLE);
                        mTrimVideoPlayer.setClickable(false);

                    }else {
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        mVideoPlayingView.setClickable(false);

                        showPlayBackControlBar(false);
                    }
                    break;

                case MSG_HIDE_LOADING_VIEW:
                    Log.d("PlayBackFragment", "hide loading view");

                    // Hiding the main loading view also clears the rotation record flag, so the
                    // next rotation captures what is playing now, and shows the shutter only on
                    // the DVR page.
                    if(isTrimView()){
                        mTrimVideoLoadingView.setVisibility(View.GONE);
                        mTrimVideoPlayer.setClickable(true);

                    }else {
                        Log.d("PlayBackFragment", "set mLastPosBeforeOnConfigurationChangedRecorded false");

                        mLastPosBeforeOnConfigurationChangedRecorded = false;
                        mLoadingLayout.setVisibility(View.GONE);
                        mVideoPlayingView.setClickable(true);
                        if(LAST_POSITION == 0){
                            mShutter.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case MSG_HIDE_PLAYBACK_CONTROL_BAR:
                    Log.d("PlayBackFragment", "hide playback control bar");

                    if (isTrimView()) {
                        mBtnPlayTrimVideo.setVisibility(View.GONE);

                    } else {
                        showPlayBackControlBar(false);
                    }

                    break;

                case MSG_HIDE_LANDSCAPE_SEEKBAR:
                    Log.d("PlayBackFragment", "hide landscape seekbar");
                    mLandScapeSeekBar.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Share and delete stay visible in all three types; OPERATE_NO_TRIM hides edit, and
     * OPERATE_ONLY_SHARE_DELETE hides download as well. Other values change nothing.
     */
    public void updateOperateLayout(int type){
        Log.d("PlayBackFragment", "updateOperateLayout, ViewType = "+type);

        switch (type){
            case OPERATE_ALL:
                mBtnVideoEdit.setVisibility(View.VISIBLE);
                mBtnVideoDownload.setVisibility(View.VISIBLE);
                mBtnVideoShare.setVisibility(View.VISIBLE);
                mBtnVideoDelete.setVisibility(View.VISIBLE);
                break;
            case OPERATE_NO_TRIM:
                mBtnVideoEdit.setVisibility(View.GONE);
                mBtnVideoDownload.setVisibility(View.VISIBLE);
                mBtnVideoShare.setVisibility(View.VISIBLE);
                mBtnVideoDelete.setVisibility(View.VISIBLE);
                break;
            case OPERATE_ONLY_SHARE_DELETE:
                mBtnVideoEdit.setVisibility(View.GONE);
                mBtnVideoDownload.setVisibility(View.GONE);
                mBtnVideoShare.setVisibility(View.VISIBLE);
                mBtnVideoDelete.setVisibility(View.VISIBLE);
                break;
        }
    }

    public boolean isVideoViewShow() {
        if (mVideoPlayingView.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    /**
     * Toggles the buffering overlay for videoPlayingCallback.
     */
    public void bufferingLoading(boolean show){
        if(show){
            mVlcLoadingLayout.setVisibility(View.VISIBLE);

        }else {
            mVlcLoadingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Database updates for single items are ignored here.
     */
    @Override
    public void UpdatePhotoCompleteOne(long id){

    }

    @Override
    public void UpdateVideoThumbnailCompleteOne(long id){

    }

    @Override
    public void enterEditModeCallback(){

    }

    /**
     * Builds the dialog lazily and reuses it while it exists; it cannot be cancelled with back.
     * The settings button records the request and opens system settings; cancel dismisses and
     * drops the dialog.
     */
    private void showAllFilePermissionDialog(){
        Log.d("PlayBackFragment", "showAllFilePermissionDialog");

        if(mAllFilePermissionDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.all_file_permission_title));
            builder.setMessage(getResources().getString(R.string.all_file_permission_message));

            builder.setPositiveButton(getResources().getString(R.string.all_file_permission_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("PlayBackFragment", "showAllFilePermissionDialog, go to setting");

                            mRequestAllFilePermission = true;
                            setAllFilePermission();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.all_file_permission_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mAllFilePermissionDialog = null;
                        }
                    });
            mAllFilePermissionDialog = builder.create();

            mAllFilePermissionDialog.setCancelable(false);
        }

        if(!mAllFilePermissionDialog.isShowing()){
            mAllFilePermissionDialog.show();
        }

    }

    // Opens the system settings page for the app's all-files access permission
    private void setAllFilePermission(){
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

        Uri uri = Uri.parse("package:com.privomex.jetcam2");

        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Lets the caller tell whether the settings screen was opened from this fragment.
     */
    public boolean isRequestAllFilePermission(){
        return mRequestAllFilePermission;
    }

    public void requestingPermissionReset(){
        mRequestAllFilePermission = false;
    }

    /**
     * Points the shared static back at the DVR page; the pager itself does not move.
     */
    public void resetCurrentPagePosition(){
        Log.d("PlayBackFragment", "resetCurrentPagePosition");
        CURRENT_PAGE_POSITION = 0;
    }

    /**
     * Reads the checkbox state saved by showDeleteRemindDialog; false when never saved.
     */
    private boolean isDeleteNoRemind() {
        boolean b = getContext().getSharedPreferences("pref_main", Context.MODE_PRIVATE)
                .getBoolean("delete_tip_dialog_remind", false);
        Log.d("PlayBackFragment", "isDeleteNoRemind, b = "+b);

        return b;
    }

    /**
     * Same for the user-save reminder, under its own preference key.
     */
    private boolean isUserSaveNoRemind() {
        boolean b = getContext().getSharedPreferences("pref_main", Context.MODE_PRIVATE)
                .getBoolean("user_save_tip_dialog_remind", false);
        Log.d("PlayBackFragment", "isUserSaveNoRemind, b = "+b);
        return b;
    }

    /**
     * Asks before deleting from an RY24 device. The positive slot carries the Cancel label and
     * only dismisses; the negative slot carries OK, deletes the selection or the given file
     * through the RY24 flows and refreshes. Any dismissal saves the checkbox under
     * delete_tip_dialog_remind and clears the field.
     */
    private void showDeleteRemindDialog(boolean isMultiple, MultiPbDVRFileInfo currentFileInfo) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.checkbox_dialog, null);

        final CheckBox noShowAgain = (CheckBox) view.findViewById(R.id.skip);
        builder.setView(view);
        builder.setMessage(R.string.playback_delete_dialog_message);
        builder.setPositiveButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mDeleteWarningDialog.dismiss();
                    }
                });

        builder.setNegativeButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("PlayBackFragment", "showDeleteRemindDialog, click ok isMulti = "+isMultiple);

                        mDeleteWarningDialog.dismiss();

                        if(isMultiple){
                            mMultiPbPresenter.deleteDVRFilesRY24Flow();

                        }else {
                            mMultiPbPresenter.deleteDVRFileRY24Flow(currentFileInfo);
                        }

                        refreshFragment();
                    }
                });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SharedPreferences.Editor editor = getContext().
                            getSharedPreferences("pref_main", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("delete_tip_dialog_remind", noShowAgain.isChecked());
                    editor.apply();
                    mDeleteWarningDialog = null;
                }
            });
        mDeleteWarningDialog = builder.create();
        mDeleteWarningDialog.show();
    }

    /**
     * Same pattern for moving videos to the user-save folder; OK moves them without the
     * presenter's own dialog and refreshes, and dismissal saves the checkbox under
     * user_save_tip_dialog_remind.
     */
    private void showUserSaveRemindDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.checkbox_dialog, null);

        final CheckBox noShowAgain = (CheckBox) view.findViewById(R.id.skip);
        builder.setView(view);
        builder.setMessage(R.string.playback_user_save_msg);
        builder.setPositiveButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mUserSaveDialog.dismiss();

                    }
                });

        builder.setNegativeButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mUserSaveDialog.dismiss();

                        mMultiPbPresenter.moveVideoToUserSaveDirWithoutDialog();

                        refreshFragment();

                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences.Editor editor = getContext().
                        getSharedPreferences("pref_main", Context.MODE_PRIVATE).edit();
                editor.putBoolean("user_save_tip_dialog_remind", noShowAgain.isChecked());
                editor.apply();
                mUserSaveDialog = null;
            }
        });
        mUserSaveDialog = builder.create();
        mUserSaveDialog.show();
    }

    /**
     * Shows a message with a single OK button that dismisses it.
     */
    private void showDeleteTipsForLocalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.playback_delete_dialog_message_for_local);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDeleteLocalTipsDialog.dismiss();
                    }
                });
        mDeleteLocalTipsDialog = builder.create();
        mDeleteLocalTipsDialog.show();
    }

    /**
     * setHasOptionsMenu(true) is called, but no items are added here and no selection is handled.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public void setViewPagerScanScroll(boolean canScroll){

    }

    @Override
    public void setTabLayoutClickable(boolean clickable) {

    }

    /**
     * Pop-up menu for the current page with edit, view-mode and filter buttons for regular, event,
     * parking, user save and photo. The colour fields read the enclosing fragment's resources when
     * the dialog is constructed.
     */
    public class MoreDialog extends Dialog implements View.OnClickListener{
        private RelativeLayout editBtn;
        private ImageView editBtnIcon;
        private RelativeLayout viewModeBtn;
        private ImageView viewModeBtnIcon;

        private RelativeLayout optionRegularBtn;
        private ImageView optionRegularBtnIcon;
        private TextView optionRegularBtnText;
        private RelativeLayout optionEventBtn;
        private ImageView optionEventBtnIcon;
        private TextView optionEventBtnText;
        private RelativeLayout optionParkingBtn;
        private ImageView optionParkingBtnIcon;
        private TextView optionParkingBtnText;
        private RelativeLayout optionUserSaveBtn;
        private ImageView optionUserSaveBtnIcon;
        private TextView optionUserSaveBtnText;
        private RelativeLayout optionPhotoBtn;
        private ImageView optionPhotoBtnIcon;
        private TextView optionPhotoBtnText;

        private int white = getResources().getColor(R.color.white);
        private int selectColor = getResources().getColor(R.color.more_dialog_option_selected_bg);


        public MoreDialog(@NonNull Activity context) {
            super(context, R.style.MoreDialogTheme);
        }

        /**
         * Sets every option to its plain icon and white text, enables edit and view-mode only when
         * the page has files (on the DVR page only after a successful sync), then highlights the
         * current filter: 0 regular, 1 event, 2 user save, 3 photo, 4 parking. Other values, such
         * as local 5, highlight nothing.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.more_dialog);

            int white = getResources().getColor(R.color.white);

            editBtn = (RelativeLayout)findViewById(R.id.edit_btn);
            editBtn.setOnClickListener(this);
            editBtnIcon = (ImageView)findViewById(R.id.edit_btn_image);

            viewModeBtn = (RelativeLayout) findViewById(R.id.view_mode_btn);
            viewModeBtn.setOnClickListener(this);
            viewModeBtnIcon = (ImageView)findViewById(R.id.view_mode_btn_image);

            optionRegularBtn = (RelativeLayout)findViewById(R.id.regular_record_btn);
            optionRegularBtn.setOnClickListener(this);
            optionRegularBtnIcon = (ImageView)findViewById(R.id.regular_record_btn_icon);
            optionRegularBtnIcon.setBackgroundResource(R.drawable.ic_icon_regular);
            optionRegularBtnText = (TextView)findViewById(R.id.regular_record_btn_text);
            optionRegularBtnText.setTextColor(white);

            optionEventBtn = (RelativeLayout)findViewById(R.id.event_record_btn);
            optionEventBtn.setOnClickListener(this);
            optionEventBtnIcon = (ImageView)findViewById(R.id.event_record_btn_icon);
            optionEventBtnIcon.setBackgroundResource(R.drawable.ic_icon_event);
            optionEventBtnText = (TextView)findViewById(R.id.event_record_btn_text);
            optionEventBtnText.setTextColor(white);

            optionParkingBtn = (RelativeLayout)findViewById(R.id.parking_record_btn);
            optionParkingBtn.setOnClickListener(this);
            optionParkingBtnIcon = (ImageView)findViewById(R.id.parking_record_btn_icon);
            optionParkingBtnIcon.setBackgroundResource(R.drawable.ic_icon_parking);
            optionParkingBtnText = (TextView)findViewById(R.id.parking_record_btn_text);
            optionParkingBtnText.setTextColor(white);

            optionUserSaveBtn = (RelativeLayout)findViewById(R.id.user_save_record_btn);
            optionUserSaveBtn.setOnClickListener(this);
            optionUserSaveBtnIcon = (ImageView)findViewById(R.id.user_save_record_btn_icon);
            optionUserSaveBtnIcon.setBackgroundResource(R.drawable.ic_icon_user_save);
            optionUserSaveBtnText = (TextView)findViewById(R.id.user_save_record_btn_text);
            optionUserSaveBtnText.setTextColor(white);

            optionPhotoBtn = (RelativeLayout)findViewById(R.id.photo_btn);
            optionPhotoBtn.setOnClickListener(this);
            optionPhotoBtnIcon = (ImageView)findViewById(R.id.photo_btn_icon);
            optionPhotoBtnIcon.setBackgroundResource(R.drawable.ic_icon_photo);
            optionPhotoBtnText = (TextView)findViewById(R.id.photo_btn_text);
            optionPhotoBtnText.setTextColor(white);


            OperationMode operationMode;

            Log.d("Android_14", "mLaunchLocalPlayback " + mLaunchLocalPlayback);
            if(mLaunchLocalPlayback){
                operationMode = mMultiPbPresenter.getLocalFragmentOperationMode();

                if(mMultiPbPresenter.getLocalFileList() != null && mMultiPbPresenter.getLocalFileList().size() != 0){
                    enableEditBtn(true, operationMode);
                    enableViewModeBtn(true, mMultiPbPresenter.mMultiPbLocalFragmentViewMode);
                }else {
                    enableEditBtn(false, operationMode);
                    enableViewModeBtn(false, mMultiPbPresenter.mMultiPbLocalFragmentViewMode);

                }

            }else {
                if(CURRENT_PAGE_POSITION == 0){
                    operationMode = mMultiPbPresenter.getDVRFragmentOperationMode();
                    if(!mMultiPbPresenter.mDVRSyncSuccess){
                        enableEditBtn(false, operationMode);
                        enableViewModeBtn(false, mMultiPbPresenter.mMultiPbDVRFragmentViewMode);
                    }else {
                        if(mMultiPbPresenter.getDVRFileList() != null && mMultiPbPresenter.getDVRFileList().size() != 0){
                            enableEditBtn(true, operationMode);
                            enableViewModeBtn(true, mMultiPbPresenter.mMultiPbDVRFragmentViewMode);
                        }else {
                            enableEditBtn(false, operationMode);
                            enableViewModeBtn(false, mMultiPbPresenter.mMultiPbDVRFragmentViewMode);
                        }
                    }

                }else {
                    operationMode = mMultiPbPresenter.getLocalFragmentOperationMode();
                    if(mMultiPbPresenter.getLocalFileList() != null && mMultiPbPresenter.getLocalFileList().size() != 0){
                        enableEditBtn(true, operationMode);
                        enableViewModeBtn(true, mMultiPbPresenter.mMultiPbLocalFragmentViewMode);
                    }else {
                        enableEditBtn(false, operationMode);
                        enableViewModeBtn(false, mMultiPbPresenter.mMultiPbLocalFragmentViewMode);
                    }
                }

            }

            int optionType = 0;

            if(mLaunchLocalPlayback){
                optionType = mMultiPbPresenter.mMultiPbLocalFragmentViewFilter;
            }else {
                if(CURRENT_PAGE_POSITION == 0){
                    optionType = mMultiPbPresenter.mMultiPbDVRFragmentViewFilter;
                }else {
                    optionType = mMultiPbPresenter.mMultiPbLocalFragmentViewFilter;
                }
            }

            // Highlight the option matching the current view filter
            switch (optionType){
                case 0:
                    optionRegularBtnIcon.setBackgroundResource(R.drawable.ic_icon_regular_select);
                    optionRegularBtnText.setTextColor(selectColor);

                    break;
                case 1:
                    optionEventBtnIcon.setBackgroundResource(R.drawable.ic_icon_event_select);
                    optionEventBtnText.setTextColor(selectColor);

                    break;
                case 2:
                    optionUserSaveBtnIcon.setBackgroundResource(R.drawable.ic_icon_user_save_select);
                    optionUserSaveBtnText.setTextColor(selectColor);

                    break;
                case 3:
                    optionPhotoBtnIcon.setBackgroundResource(R.drawable.ic_icon_photo_select);
                    optionPhotoBtnText.setTextColor(selectColor);

                    break;
                case 4:
                    optionParkingBtnIcon.setBackgroundResource(R.drawable.ic_icon_parking_select);
                    optionParkingBtnText.setTextColor(selectColor);

                    break;
            }


        }

        /**
         * When enabled, shows the editing icon unless the page is browsing; when disabled, makes
         * the row unclickable with the grey icon.
         */
        private void enableEditBtn(boolean isEnable, OperationMode operationMode) {
            if (isEnable) {
                editBtn.setClickable(true);
                if (operationMode == OperationMode.MODE_BROWSE) {
                    editBtnIcon.setBackgroundResource(R.drawable.ic_icon_edit);
                } else {
                    editBtnIcon.setBackgroundResource(R.drawable.ic_icon_editing);
                }
            } else {
                editBtn.setClickable(false);
                editBtnIcon.setBackgroundResource(R.drawable.ic_icon_edit_disable);
            }
        }

        /**
         * Same for the view-mode row, picking the grid or list icon from viewMode 0 or another
         * value.
         */
        private void enableViewModeBtn(boolean isEnable, int viewMode) {
            if (isEnable) {
                viewModeBtn.setClickable(true);
                if (viewMode == 0) {
                    viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_grid_view);
                } else {
                    viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_list_view);
                }
            } else {
                viewModeBtn.setClickable(false);
                if (viewMode == 0) {
                    viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_grid_view_disable);
                } else {
                    viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_list_view_disable);
                }
            }
        }

        /**
         * Dismisses first. For any filter button it clears every highlight, leaves edit mode and
         * disables edit and view-mode before the second switch applies the choice. A filter sets
         * the presenter field of the active page and refreshes it; on the DVR page photo gives the
         * no-trim buttons and other filters all buttons, while local pages get only share and
         * delete.
         */
        @Override
        public void onClick(View v) {
            MoreDialog.this.dismiss();
            // Any button other than edit / view mode resets the option list and leaves edit mode
            switch (v.getId()) {
                case R.id.edit_btn:
                case R.id.view_mode_btn:
                    break;
                default:
                    optionRegularBtnIcon.setBackgroundResource(R.drawable.ic_icon_regular);
                    optionRegularBtnText.setTextColor(white);
                    optionEventBtnIcon.setBackgroundResource(R.drawable.ic_icon_event);
                    optionEventBtnText.setTextColor(white);
                    optionParkingBtnIcon.setBackgroundResource(R.drawable.ic_icon_parking);
                    optionParkingBtnText.setTextColor(white);
                    optionUserSaveBtnIcon.setBackgroundResource(R.drawable.ic_icon_user_save);
                    optionUserSaveBtnText.setTextColor(white);
                    optionPhotoBtnIcon.setBackgroundResource(R.drawable.ic_icon_photo);
                    optionPhotoBtnText.setTextColor(white);
                    mMultiPbPresenter.quitEditMode();
                    editBtn.setClickable(false);
                    viewModeBtn.setClickable(false);
                    break;
            }
            switch (v.getId()) {
                case R.id.regular_record_btn://普通录像
                    Log.d("PlayBackFragment", "MoreDialog onClick, regular_record_btn");
                    ImageView regularBtnIcon = (ImageView) v.findViewById(R.id.regular_record_btn_icon);
                    regularBtnIcon.setBackgroundResource(R.drawable.ic_icon_regular_select);
                    TextView regularBtnText = (TextView) v.findViewById(R.id.regular_record_btn_text);
                    setPhotoVideoViewHide();
                    regularBtnText.setTextColor(selectColor);
                    if (mLaunchLocalPlayback) {
                        mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 0;
                        updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 0;
                            updateOperateLayout(OPERATE_ALL);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 0;
                            updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                            refreshLocalFragment();
                        }
                    }
                    break;
                case R.id.event_record_btn://事件录像
                    Log.d("PlayBackFragment", "MoreDialog onClick, event_record_btn");
                    ImageView eventBtnIcon = (ImageView) v.findViewById(R.id.event_record_btn_icon);
                    eventBtnIcon.setBackgroundResource(R.drawable.ic_icon_event_select);
                    TextView eventBtnText = (TextView) v.findViewById(R.id.event_record_btn_text);
                    setPhotoVideoViewHide();
                    eventBtnText.setTextColor(selectColor);
                    if (mLaunchLocalPlayback) {
                        mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 1;
                        updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 1;
                            updateOperateLayout(OPERATE_ALL);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 1;
                            updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                            refreshLocalFragment();
                        }
                    }
                    break;
                case R.id.parking_record_btn://停车录像
                    Log.d("PlayBackFragment", "MoreDialog onClick, parking_record_btn");
                    ImageView parkingBtnIcon = (ImageView) v.findViewById(R.id.parking_record_btn_icon);
                    parkingBtnIcon.setBackgroundResource(R.drawable.ic_icon_parking_select);
                    TextView parkingBtnText = (TextView) v.findViewById(R.id.parking_record_btn_text);
                    setPhotoVideoViewHide();
                    parkingBtnText.setTextColor(selectColor);
                    if (mLaunchLocalPlayback) {
                        mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 4;
                        updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 4;
                            updateOperateLayout(OPERATE_ALL);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 4;
                            updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                            refreshLocalFragment();
                        }
                    }
                    break;
                case R.id.user_save_record_btn://用户保存
                    ImageView userSaveBtnIcon = (ImageView) v.findViewById(R.id.user_save_record_btn_icon);
                    userSaveBtnIcon.setBackgroundResource(R.drawable.ic_icon_user_save_select);
                    TextView userSaveBtnText = (TextView) v.findViewById(R.id.user_save_record_btn_text);
                    setPhotoVideoViewHide();
                    userSaveBtnText.setTextColor(selectColor);
                    Log.d("PlayBackFragment", "MoreDialog onClick, user_save_record_btn");
                    if (mLaunchLocalPlayback) {
                        mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 2;
                        updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 2;
                            updateOperateLayout(OPERATE_ALL);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 2;
                            updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                            refreshLocalFragment();
                        }
                    }
                    break;
                case R.id.photo_btn://照片
                    ImageView photoBtnIcon = (ImageView) v.findViewById(R.id.photo_btn_icon);
                    photoBtnIcon.setBackgroundResource(R.drawable.ic_icon_photo_select);
                    TextView photoBtnText = (TextView) v.findViewById(R.id.photo_btn_text);
                    setPhotoVideoViewHide();
                    photoBtnText.setTextColor(selectColor);
                    Log.d("PlayBackFragment", "MoreDialog onClick, photo_btn");
                    if (mLaunchLocalPlayback) {
                        mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 3;
                        updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 3;
                            updateOperateLayout(OPERATE_NO_TRIM);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 3;
                            updateOperateLayout(OPERATE_ONLY_SHARE_DELETE);
                            refreshLocalFragment();
                        }
                    }
                    break;
                // Toggles edit mode on the active page, entering the list or grid edit variant
                // according to its view mode.
                case R.id.edit_btn://编辑
                    Log.d("PlayBackFragment", "MoreDialog onClick, edit_btn");
                    if (CURRENT_PAGE_POSITION == 0 && !mLaunchLocalPlayback) {
                        if (mMultiPbPresenter.getDVRFragmentOperationMode() == OperationMode.MODE_BROWSE) {
                            editBtnIcon.setBackgroundResource(R.drawable.ic_icon_editing);
                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewMode == 0) {
                                mMultiPbPresenter.dvrFragmentListViewEnterEditMode();
                            } else {
                                mMultiPbPresenter.dvrFragmentGridViewEnterEditMode();
                            }
                        } else {
                            editBtnIcon.setBackgroundResource(R.drawable.ic_icon_edit);
                            mMultiPbPresenter.quitEditMode();
                        }
                    } else {
                        if (mMultiPbPresenter.getLocalFragmentOperationMode() == OperationMode.MODE_BROWSE) {
                            editBtnIcon.setBackgroundResource(R.drawable.ic_icon_editing);
                            if (mMultiPbPresenter.mMultiPbLocalFragmentViewMode == 0) {
                                mMultiPbPresenter.localFragmentListViewEnterEditMode();
                            } else {
                                mMultiPbPresenter.localFragmentGridViewEnterEditMode();
                            }
                        } else {
                            editBtnIcon.setBackgroundResource(R.drawable.ic_icon_edit);
                            mMultiPbPresenter.quitEditMode();
                        }
                    }
                    break;
                // Leaves edit mode, flips the active page's view mode between 0 and 1 and
                // refreshes that page.
                case R.id.view_mode_btn:
                    Log.d("PlayBackFragment", "MoreDialog onClick, view_mode_btn");
                    PlayBackFragment.this.quitEditMode();
                    if (CURRENT_PAGE_POSITION == 0 && !mLaunchLocalPlayback) {
                        if (mMultiPbPresenter.mMultiPbDVRFragmentViewMode == 0) {
                            viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_list_view);
                            mMultiPbPresenter.mMultiPbDVRFragmentViewMode = 1;
                        } else {
                            viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_grid_view);
                            mMultiPbPresenter.mMultiPbDVRFragmentViewMode = 0;
                        }
                        refreshDVRFragment();
                    } else {
                        if (mMultiPbPresenter.mMultiPbLocalFragmentViewMode == 0) {
                            viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_grid_view);
                            mMultiPbPresenter.mMultiPbLocalFragmentViewMode = 1;
                        } else {
                            viewModeBtnIcon.setBackgroundResource(R.drawable.ic_icon_list_view);
                            mMultiPbPresenter.mMultiPbLocalFragmentViewMode = 0;
                        }
                        refreshLocalFragment();
                    }
                    break;
                default:
                    Log.d("PlayBackFragment", "MoreDialog onClick");
                    break;

            }
        }
    }

}
