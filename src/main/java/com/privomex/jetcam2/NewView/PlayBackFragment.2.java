package com.privomex.jetcam2.NewView;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestPlayback;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.LruCacheTool;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Hosts the DVR and local storage pages, the inline video player, the snapshot shutter and the
 * video trim workflow.
 */
public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle,
        MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback,
        MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    /** Tab layout for storage devices */
    private TabLayout mTabLayoutStorageDevice;
    /** Layout for loading */
    private RelativeLayout mLoadingLayout;

    /** Layout for ViewPager */
    private LinearLayout mPagerLayout;
    /** Layout for edit grid */
    private LinearLayout mMultiPbEditLayout;
    /** ViewPager to swipe between DVR and local storage pages */
    private CustomViewPager mViewPager;
    /**
     * Static, so every instance shares it. Position 0 is the DVR page and 1 is the local page.
     */
    public static int CURRENT_PAGE_POSITION;
    public static int LAST_POSITION;

    /**
     * When true, the fragment shows only local files: no HttpRequestManager is created, the
     * storage tab is hidden, the shutter gets no click handler and no page listener is added.
     */
    private boolean mLaunchLocalPlayback = false;

    /** Layout for video view */
    private RelativeLayout mVideoViewLayout;

    /** Layout for adjusting video aspect ratio */
    private ConstraintLayout mFitVideoViewLayout;

    /** Playing view */
    private VideoPlayingView mVideoPlayingView;

    /** File list view */
    private ListView mFileListView;

    private RelativeLayout mGsensorMeterBg;
    /** point on g sensor meter */
    private ImageView mGsensorMeterPoint;

    /** Layout for seekBar */
    private LinearLayout mVideoControlBar;
    /** SeekBar to show playing progress */
    private SeekBar mSeekBar;
    private SeekBar mLandScapeSeekBar;
    /** Full screen button */
    private ImageView mImageFullScreen;
    /** Rewind button */
    private ImageView mRewind;
    /** Rewind 10 seconds button */
    private ImageView mRewind10s;
    /** Next button */
    private ImageView mForward;
    /** Fast forward 10 seconds button */
    private ImageView mForward10s;
    /** Shutter button */
    private ImageView mShutter;

    /** Photo view */
    private ImageView mShowPhoto;
    /** Text showing the number of selected items */
    private TextView mSelectedNumTxv;
    /** Save button */
    private ImageButton mBtnSave;
    /** User save button */
    private ImageButton mUserSaveBtn;
    /** Select button */
    private ImageButton mSelectBtn;
    /** Delete button */
    private ImageButton mDeleteBtn;
    /** Download button */
    private ImageButton mDownloadBtn;
    /** Pause button */
    private ImageView mPause;
    /** Playback title */
    private TextView mTxtPbTitle;
    /** Play trim video button */
    private ImageView mBtnPlayTrimVideo;

    /** More button */
    private RelativeLayout mBtnMore;

    /** Layout for video operate */
    private LinearLayout mVideoOperateLayout;
    /** Edit button */
    private ImageButton mBtnVideoEdit;
    /** Delete button */
    private ImageButton mBtnVideoDelete;
    /** Download button */
    private ImageButton mBtnVideoDownload;
    /** Share button */
    private ImageButton mBtnVideoShare;

    /** Layout for trim video */
    private RelativeLayout mTrimVideoLayout;
    /** Layout for trim video playing */
    private RelativeLayout mTrimVideoPlayerLayout;
    /** Trim video playing view */
    private VideoPlayingView2 mTrimVideoPlayer;
    /** SeekBar to show playing progress */
    private SeekBar mTrimCompleteSeekbar;

    /** Title for trim video */
    private TextView mTxtTrimTitle;

    /**
     * Player for the shutter sound. A new instance is created on each non-RY24 shutter tap.
     */
    private MediaPlayer stillCaptureStartBeep;

    /** Build multiple playback Presenter */
    private MultiPbPresenter mMultiPbPresenter;
    /** Manager for Http requests */
    private HttpRequestManager mHttpRequestManager;

    /** Instance to access the DVR database. */
    private DVRDatabaseManager mDVRDatabaseManager;

    /** Layout for trim video loading */
    private RelativeLayout mTrimVideoLoadingView;
    /** Handler for loading view messages */
    private ShowLoadingViewHandler mShowLoadingViewHandler;
    /** Double Headed SeekBar */
    private DoubleHeadedSeekBar mDhSeekBar;
    /** TextView for trim position */
    private TextView mTextTrimPosition;
    /** TextView for trim length */
    private TextView mTextTrimVideoLength;
    /** Selector for audio */
    private CheckBox mSwitchAudio;
    /** Button to start trim */
    private ImageButton mBtnStartTrim;

    /** Button to share */
    private ImageButton mBtnShare;
    /** TextView for complete trim video name */
    private TextView mTextCuttingName;
    /** Layout for completed trim video */
    private RelativeLayout mTrimCompletedMode;
    /** Layout for trim mode */
    private RelativeLayout mTrimModeLayout;
    /** The type for current trim view */
    private int mTrimViewType;

    /** Layout for process */
    private RelativeLayout mProcessLayout;
    /** The image show processing */
    private ImageView mImageProcessing;
    /** Progress bar for trim */
    private ProgressBar mTrimProgressBar;
    /** TextView for trim progress */
    private TextView mTextTrimProgress;
    /** TextView for trim progress type */
    private TextView mTextTrimProgressType;

    /** The flag to trim video */
    public boolean isTrimVideo = false;
    /** Whether the trimmed video keeps its audio */
    private boolean mIsContainsAudio = true;

    /**
     * Path of the trimmed clip in the cache. Save derives the thumbnail path from it by swapping
     * the last four characters.
     */
    private String mTrimCacheVideoPath;

    private String mCutterVideoName;

    /** Whether a configuration change is waiting to be handled on layout */
    private boolean mOnConfigurationChanged = false;

    /**
     * File shown in the player. It is used by the single-file download, delete and share buttons.
     */
    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;

    private RelativeLayout mVlcLoadingLayout;
    private GifImageView mGifLoading;
    private GifDrawable mGifDrawable;
    /**
     * Page index last acted on at scroll idle. It differs from LAST_POSITION, which changes in
     * onPageSelected. The initial 0 matches the DVR page, so settling on page 0 first does not
     * re-enter it.
     */
    private int mLastPosition;

    /**
     * Number of files selected when a multi-file download was started.
     */
    private int mMultiPbDownloadSelectCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Local-only launch has no DVR connection, so it skips the HTTP manager and pins both page
        // positions to the local page.
        if (!mLaunchLocalPlayback) {
            //The callback from Http request
            mHttpRequestManager = new HttpRequestManager(this);
        } else {
            LAST_POSITION = 1;
            CURRENT_PAGE_POSITION = 1;
        }

        mDVRDatabaseManager = new DVRDatabaseManager(getActivity(), this);
        View view = inflater.inflate(R.layout.fragment_playback, container, false);

        if (!MyApplication.isVolvoDVR) {
            TextView titleTxt = view.findViewById(R.id.txt_pb_title);
            titleTxt.setText(R.string.title_playback_dvr_jet);
        }
        mViewPager = view.findViewById(R.id.storage_viewPager);
        mFileListView = view.findViewById(R.id.file_list_view);
        mVideoPlayingView = view.findViewById(R.id.video_playing_view);
        mVideoPlayingView.setCallback(videoPlayingCallback);
        mVideoPlayingView.setVisibility(View.GONE);
        mVideoPlayingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The flag stays set until a layout pass finds the DVR page playing normally with
                // no trim. Passes that fail the check leave it set, so the resume is retried on
                // later layouts.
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
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int originalProgress = 0;
            boolean playEnd = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The drag pauses playback, and releasing resumes from the new progress. At the
                // end, with position or bar progress at 100 or the video ended, playback is
                // stopped instead and restarted on release.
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
                // A video stopped at the end must be started again, not just repositioned. playEnd
                // records which path onStartTrackingTouch took and is reset after each drag.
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

        // This listener repeats the portrait seek bar logic, so the two must be kept in step.
        mLandScapeSeekBar = view.findViewById(R.id.seekBar_landscape);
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

        // The handler needs mHttpRequestManager, which exists only when not in local-only mode.
        if (!mLaunchLocalPlayback) {
            mShutter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // RY24 captures the frame locally from the surface view. Other models play a
                    // shutter sound and ask the DVR for a snapshot at the current playback time.
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        Log.d("PlayBackFragment", "shutter by RY24");
                        disableShutter(1000);
                        snapshotFromSurfaceView();
                    } else {
                        stillCaptureStartBeep = MediaPlayer.create(getContext(),
                                R.raw.captureshutter02);
                        // MediaPlayer.create returns null when the player cannot be created, and
                        // then the sound is skipped.
                        if (stillCaptureStartBeep != null) {
                            stillCaptureStartBeep.start();
                        }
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
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mDeleteBtn onClick, mLaunchLocalPlayback = " + mLaunchLocalPlayback +", CURRENT_PAGE_POSITION = "+ CURRENT_PAGE_POSITION);

                // Local files are deleted through a confirmation dialog; DVR files on page 0 go
                // through the presenter. Either way the view returns to grid mode with the photo
                // hidden.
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
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection size is read before download starts, so the value reflects the
                // selection at the time of the tap.
                mMultiPbDownloadSelectCount = mMultiPbPresenter.getSelectedListSize();
                MyProgressDialog.showProgressDialog(getContext(), R.string.trim_downloading);
                mMultiPbPresenter.download(downloadForMultiCallback);
            }
        });
        mUserSaveBtn = view.findViewById(R.id.action_user_save);
        mUserSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMultiPbPresenter.moveVideoToUserSaveDir();
            }
        });
        mTabLayoutStorageDevice = (TabLayout) view.findViewById(R.id.storage_device_tabLayout);
        if (mLaunchLocalPlayback) {
            mTabLayoutStorageDevice.setVisibility(View.GONE);
        }
        setHasOptionsMenu(true);
        Log.d("Android_14", "loadMultiPbPresenter");
        // The listeners registered above use mMultiPbPresenter only when they fire, which happens
        // after this assignment.
        loadMultiPbPresenter();
        isDvrContentShow(0);
        // The cache is initialised only when the singleton is available.
        if (LruCacheTool.getInstance() != null) {
            LruCacheTool.getInstance().initLruCache();
        }
        mSelectedNumTxv = view.findViewById(R.id.info_selected_num);
        buildDVRFragmentMoreOptions();
        buildLocalFragmentMoreOptions();

        if (!mLaunchLocalPlayback) {
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Log.d("PlayBackFragment", "onPageSelected, position:" + position);

                    // The tab layout is disabled whenever the selected page differs from the
                    // previous one. LAST_POSITION is updated only at the end of this method, so
                    // the comparison sees the old page.
                    if(position != LAST_POSITION){
                        enableTableLayout(false);
                    }

                    if (mMultiPbPresenter != null) {
                        mMultiPbPresenter.quitEditMode();
                    }

                    // Set before the switch so code reached from the updates below sees the new
                    // page.
                    CURRENT_PAGE_POSITION = position;
                    switch (position) {
                        case 0:
                            if (!MyApplication.isVolvoDVR) {
                                mTxtPbTitle.setText(R.string.title_playback_dvr_jet);
                            } else {
                                mTxtPbTitle.setText(R.string.title_playback_dvr);
                            }

                            // The DVR page shows operate layout 1002 when its filter is 3, and
                            // 1001 otherwise.
                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter != 3){
                                updateOperateLayout(1001);
                            }else {
                                updateOperateLayout(1002);
                            }
                            break;
                        case 1:
                            // Switching to the local page posts message 1 to the loading handler
                            // before the list is refreshed at scroll idle.
                            mShowLoadingViewHandler.sendEmptyMessage(1);
                            mTxtPbTitle.setText(R.string.title_playback_local);
                            updateOperateLayout(1003);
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

                        // Page-specific loading runs only once the pager settles, and only when
                        // the settled page differs from mLastPosition. Swiping back to the same
                        // page, or a settle with no page change, triggers no reload.
                        case ViewPager.SCROLL_STATE_IDLE:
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
            refreshLocalFragment();
        }

        // The title view is looked up after the page listener that uses it is registered. That is
        // safe because the listener runs only on later page changes.
        mTxtPbTitle = (TextView) view.findViewById(R.id.txt_pb_title);
        if (mLaunchLocalPlayback) {
            mTxtPbTitle.setText(R.string.title_playback_local);
        }
        mBtnMore = view.findViewById(R.id.btn_pb_more);
        mVideoOperateLayout = view.findViewById(R.id.video_operate_layout);
        mBtnVideoEdit = view.findViewById(R.id.btn_video_edit);
        mBtnVideoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "onClick, go to trim");
                mVideoPlayingView.stopPlaying();
                openTrimView(true);
            }
        });
        mBtnVideoDownload = view.findViewById(R.id.btn_video_download);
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
        mBtnVideoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "on click share, mLaunchLocalPlayback = " + mLaunchLocalPlayback);
                Log.d("PlayBackFragment", "on click share, CURRENT_PAGE_POSITION = " + CURRENT_PAGE_POSITION);
                // Local files are shared directly from the download folder for the current local
                // filter; filter 5 passes false to shareMedia. DVR files are first downloaded to
                // the cache.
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
        mTrimVideoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the DVR filter is 3.
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3)
                    return;

                if (!mTrimVideoPlayer.isPlaying()) {
                    mBtnPlayTrimVideo.setVisibility(View.VISIBLE);
                } else {
                    mBtnPlayTrimVideo.setVisibility(View.GONE);
                }

                // The pending message is removed first, so only one delayed message 2 is queued,
                // 2000 ms after the most recent tap.
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
            }
        });

        // This listener shares mOnConfigurationChanged with the main player's listener. Whichever
        // one's conditions match first clears the flag; this one requires isTrimVideo, the other
        // requires it false.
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
        // Same drag rules as the main seek bar, applied to the trim player and its own update
        // routine.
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
        mBtnPlayTrimVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 101 plays the trim preview. Type 103 replays the finished clip from
                // position 0, so the seek bar is reset before starting.
                if (mTrimViewType == 101) {
                    playTrimVideo();
                } else if (mTrimViewType == 103) {
                    updateCompleteVideoSeekBar(0);
                    mTrimVideoPlayer.startPlaying();
                }
            }
        });
        mTrimVideoLoadingView = view.findViewById(R.id.trim_loading_layout);
        mTextCuttingName = view.findViewById(R.id.text_cutting_video_name);
        mTrimModeLayout = view.findViewById(R.id.trim_mode_layout);

        mDhSeekBar = (DoubleHeadedSeekBar) view.findViewById(R.id.trim_video_double_bar);

        // The view is inflated without a parent, so its root layout parameters are not applied. It
        // is handed to the double-headed bar as its position label.
        mTextTrimPosition = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.text_view_trim_position, null);
        mDhSeekBar.setToastView(mTextTrimPosition);

        mTextTrimVideoLength = view.findViewById(R.id.text_trim_video_length);

        mSwitchAudio = view.findViewById(R.id.audio_switcher);
        mSwitchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("PlayBackFragment", "onCheckedChanged, isChecked = " + isChecked);
                // The audio choice is read later by the trim step and defaults to keeping audio.
                mIsContainsAudio = isChecked;
            }
        });
        mBtnStartTrim = view.findViewById(R.id.btn_start_trim);
        mBtnStartTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is stopped before the source video is downloaded for trimming.
                mTrimVideoPlayer.stopPlaying();
                downloadTempVideo();
            }
        });
        mTrimCompletedMode = view.findViewById(R.id.trim_complete_mode);
        mBtnSave = view.findViewById(R.id.btn_trim_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMultiPbPresenter.moveFileToGallery(getContext(), mTrimCacheVideoPath,
                        mCutterVideoName);
                // Both thumbnail names replace the last four characters with ".JPG", so "clip.MP4"
                // becomes "clip.JPG". Names shorter than four characters make substring throw
                // StringIndexOutOfBoundsException.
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
        // Context.getColor requires API level 23 or later.
        mTrimProgressBar.setProgressTintList(ColorStateList.valueOf(getContext().getColor(R.color.progress_bar_color)));
        mTextTrimProgress = view.findViewById(R.id.text_trim_progress);
        mTextTrimProgressType = view.findViewById(R.id.text_trim_progress_type);

        mVlcLoadingLayout = view.findViewById(R.id.vlc_loading);
        mGifLoading = view.findViewById(R.id.vlc_loading_gif);
        // If the asset cannot be opened, the error is only printed, mGifDrawable stays null and
        // the loading view has no animation.
        try {
            mGifDrawable = new GifDrawable(getResources().getAssets(), "vlc_loading.gif");
            mGifLoading.setImageDrawable(mGifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        initialVideoViewAspectRatio();
        enableBtnMore(true);
        beGridMode();
        // The handler is created last. Listeners that post to it can fire only after onCreateView
        // returns.
        mShowLoadingViewHandler = new ShowLoadingViewHandler();

        return view;
    }

}
