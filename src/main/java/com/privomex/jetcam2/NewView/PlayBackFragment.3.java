package com.privomex.jetcam2.NewView;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Playback screen that switches between the file grid or list and full video or photo viewing. It
 * also builds the option lists for the "more" menu on both the device tab and the local tab.
 */
public class PlayBackFragment extends Fragment implements MultiPbView , FragmentLifecycle, MultiPbDVRFragmentPresenter.Callback ,
        MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback , HttpRequestManager.requestCallback , DVRDatabaseManager.UpdateCallback
{
    private final static String TAG = "PlayBackFragment";
    private RelativeLayout mLoadingLayout;
    private LinearLayout mPagerLayout;
    private VideoPlayingView mVideoPlayingView;
    private ImageView mShowPhoto;
    private ImageView mShutter;
    private ConstraintLayout mFitVideoViewLayout;
    private ListView mFileListView;
    private int mMode;
    private MultiPbPresenter mMultiPbPresenter;
    public static boolean IS_ENTER_PLAYBACK = false;
    private RelativeLayout mGsensorMeterBg, mBtnMore;
    private ImageView mGsensorMeterPoint;
    private SeekBar mSeekBar;
    private LinearLayout mVideoOperateLayout;

    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;
    private ArrayList<String> mDVRFragmentOptionList;
    private ArrayList<Integer> mDVRFragmentOptionValue;
    private ArrayList<String> mLocalFragmentOptionList;
    private ArrayList<Integer> mLocalFragmentOptionValue;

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
            // Both sizes are 0 so the ratio decides them. "H" makes the height follow the width,
            // so a width of 1080 gives a height of about 608.
            piParam.dimensionRatio = "H,16:9";
            mVideoPlayingView.setLayoutParams(piParam);
        }
        else {
            Log.d(TAG, "initialVideoViewAspectRatio, not RY24 doing default mode");
        }
    }

    private void fitRy24ViewAspectRatio(int playbackMode) {
        // Mode 2 fills the parent. Every other mode keeps the 16:9 box set in
        // initialVideoViewAspectRatio.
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

    public boolean mLoadingList = false;
    private void enableBtnMore(boolean enable) {
        if (mBtnMore == null)
            return;
        if (!enable) {
            mBtnMore.setOnClickListener(null);
            mBtnMore.setVisibility(View.GONE);
        }
        else {
            // The button is not shown while a video or photo is on screen. In that case its
            // current state and listener are left unchanged.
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

    private void snapshotFromSurfaceView() {
        Log.d(TAG, "snapshotFromSurfaceView");
        // The view must already be laid out. A zero width or height makes createBitmap throw here,
        // outside the try.
        Bitmap bmp = Bitmap.createBitmap(mVideoPlayingView.getWidth(), mVideoPlayingView.getHeight(), Bitmap.Config.ARGB_8888);
        Log.d(TAG, "snapshotFromSurfaceView, width = "+mVideoPlayingView.getWidth());
        Log.d(TAG, "snapshotFromSurfaceView, height = "+mVideoPlayingView.getHeight());
        try {
            PixelCopy.request(mVideoPlayingView, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int i) {
                    // Zero is PixelCopy.SUCCESS. Any other result is a failed copy.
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

                            // Cuts the last four characters, assuming a dot and a three-letter
                            // extension. For example, "clip.mp4" is saved as "clip_<millis>.jpg".
                            // This needs a playing file whose name is at least four characters
                            // long.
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

    public void fitVerticalFullScreenSize() {
        int preHeight = mVideoPlayingView.getHeight();
        // The width is derived from the height at 16:9 with integer division. A height of 540
        // gives 960, and 100 gives 177.
        int preWeight = preHeight * 16 / 9;
        Log.d(TAG, "fitVerticalFullScreenSize, preHeight = "+ preHeight);
        Log.d(TAG, "fitVerticalFullScreenSize, preWeight = "+ preWeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(preWeight, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mVideoPlayingView.setLayoutParams(layoutParams);
    }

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
        // Value 0 is used twice, by the list-view toggle and by regular recording, so an option is
        // known by its position and not by its value alone. Position 0 is edit and position 1 is
        // the view toggle.
        mDVRFragmentOptionValue.add(-1);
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
                // Each index is the position where the matching filter was added above (2=0, 3=3,
                // 4=2, 5=4, 6=1). Reordering the adds breaks this mapping. Both lists must lose
                // the same index so that names and values stay paired.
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
        // Only filters 4 and 5 add an entry, and it switches to the other filter. Any other filter
        // leaves just the edit and view-toggle entries.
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

    public void enterDVRFragment() {
        // This flag is static, so it is shared by every instance. Buttons are disabled before the
        // presenter starts loading, so the menu cannot be opened while the list loads.
        IS_ENTER_PLAYBACK = true;
        mLoadingList = true;
        enableBtnMore(false);
        enableTableLayout(false);
        mMultiPbPresenter.enterDVRFragment();
    }

    public void clearDVRFragment() {
        if (mMultiPbPresenter != null)
            mMultiPbPresenter.clearDVRFragment();
    }

    public int getMode() {
        return mMode;
    }

    public void beGridMode() {
        Log.e(TAG, "beGridMode");
        mMode = 0;
        // Playback is stopped before the view is hidden. Hiding it alone does not stop the stream.
        mVideoPlayingView.stopPlaying();
        mPagerLayout.setVisibility(View.VISIBLE);
        mFileListView.setVisibility(View.GONE);
        mVideoPlayingView.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
        mGsensorMeterBg.setVisibility(View.GONE);
        mGsensorMeterPoint.setVisibility(View.GONE);
        mVideoOperateLayout.setVisibility(View.GONE);
        mShutter.setVisibility(View.GONE);
        // This must come after the video view is set to GONE, because enableBtnMore checks that
        // visibility. The photo view is not hidden here, so a visible photo still keeps the button
        // hidden.
        enableBtnMore(true);
        // Cleared here, so a snapshot taken after leaving playback has no file name to use.
        mCurrentPlayingFileInfo = null;
        cancelSeekBar();
        mLoadingLayout.setVisibility(View.GONE);
        MainActivity.setBackArrowVisible(false);

        if (mSeekBar != null)
            mSeekBar.setProgress(0);
    }
}
