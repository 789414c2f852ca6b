package com.privomex.jetcam2.NewView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;

public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle,
        MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback,
        HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    private ImageView mBtnPlayTrimVideo;
    private RelativeLayout mTrimVideoLoadingView;
    private VideoPlayingView2 mTrimVideoPlayer;

    private RelativeLayout mVlcLoadingLayout;
    private SeekBar mLandScapeSeekBar;

    private ImageButton mBtnVideoEdit;
    private ImageButton mBtnVideoDownload;
    private ImageButton mBtnVideoShare;
    private ImageButton mBtnVideoDelete;

    private RelativeLayout mLoadingLayout;
    private VideoPlayingView mVideoPlayingView;
    private ImageView mShutter;

    private MultiPbPresenter mMultiPbPresenter;

    private boolean mLaunchLocalPlayback = false;


    /**
     * These are static, so every instance shares them. In MoreDialog, page 0 selects the DVR
     * presenter state and any other page selects the local state.
     */
    public static int CURRENT_PAGE_POSITION = 0;
    public static int LAST_POSITION = 0;

    private boolean mLastPosBeforeOnConfigurationChangedRecorded = false;

    // Shows or hides the loading views, the playback control bar and the landscape seekbar
    private class ShowLoadingViewHandler extends Handler{
        public static final int MSG_SHOW_LOADING_VIEW = 0;
        public static final int MSG_HIDE_LOADING_VIEW = 1;
        public static final int MSG_HIDE_PLAYBACK_CONTROL_BAR = 2;
        public static final int MSG_HIDE_LANDSCAPE_SEEKBAR = 3;

        public static final int LOADING_VIEW_PERIOD = 2000;
        public static final int LANDSCAPE_SEEKBAR_PERIOD = 3000;

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                // The main view hides its control bar while loading and blocks clicks on the
                // player. The trim view only blocks clicks on its own player.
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

                    // Clicks are re-enabled on whichever player was disabled when loading was
                    // shown.
                    if(isTrimView()){
                        mTrimVideoLoadingView.setVisibility(View.GONE);
                        mTrimVideoPlayer.setClickable(true);

                    }else {
                        Log.d("PlayBackFragment", "set mLastPosBeforeOnConfigurationChangedRecorded false");

                        // Cleared every time the main loading view hides, so the flag only lasts
                        // through one loading cycle.
                        mLastPosBeforeOnConfigurationChangedRecorded = false;
                        mLoadingLayout.setVisibility(View.GONE);
                        mVideoPlayingView.setClickable(true);
                        // The shutter is only made visible when the shared LAST_POSITION is 0. Any
                        // other value leaves its visibility as it was.
                        if(LAST_POSITION == 0){
                            mShutter.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case MSG_HIDE_PLAYBACK_CONTROL_BAR:
                    Log.d("PlayBackFragment", "hide playback control bar");

                    // In the trim view only the trim play button is hidden. Otherwise the whole
                    // control bar is hidden.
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

    public interface CallbackNotifiyMainActivty {
        void enableTableLayout(boolean enable);
    }

    public void updateOperateLayout(int type){
        Log.d("PlayBackFragment", "updateOperateLayout, ViewType = "+type);

        // 1001 shows all four buttons, 1002 hides edit, and 1003 hides edit and download. Share
        // and delete stay visible in all three cases. Any other type leaves the current visibility
        // untouched.
        switch (type){
            case 1001:
                mBtnVideoEdit.setVisibility(View.VISIBLE);
                mBtnVideoDownload.setVisibility(View.VISIBLE);
                mBtnVideoShare.setVisibility(View.VISIBLE);
                mBtnVideoDelete.setVisibility(View.VISIBLE);
                break;
            case 1002:
                mBtnVideoEdit.setVisibility(View.GONE);
                mBtnVideoDownload.setVisibility(View.VISIBLE);
                mBtnVideoShare.setVisibility(View.VISIBLE);
                mBtnVideoDelete.setVisibility(View.VISIBLE);
                break;
            case 1003:
                mBtnVideoEdit.setVisibility(View.GONE);
                mBtnVideoDownload.setVisibility(View.GONE);
                mBtnVideoShare.setVisibility(View.VISIBLE);
                mBtnVideoDelete.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only VISIBLE counts. INVISIBLE and GONE both return false.
     */
    public boolean isVideoViewShow() {
        if (mVideoPlayingView.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    /**
     * This toggles the buffering overlay, which is separate from the loading layout driven by
     * ShowLoadingViewHandler.
     */
    public void bufferingLoading(boolean show){
        if(show){
            mVlcLoadingLayout.setVisibility(View.VISIBLE);

        }else {
            mVlcLoadingLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void UpdatePhotoCompleteOne(long id){

    }

    @Override
    public void UpdateVideoThumbnailCompleteOne(long id){

    }

    @Override
    public void enterEditModeCallback(){

    }

    private boolean mRequestAllFilePermission = false;

    private Dialog mAllFilePermissionDialog;
    private void showAllFilePermissionDialog(){
        Log.d("PlayBackFragment", "showAllFilePermissionDialog");

        // The dialog is built once and reused. Only the Cancel button clears the reference. After
        // OK the same instance stays and is shown again on the next call.
        if(mAllFilePermissionDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.all_file_permission_title));
            builder.setMessage(getResources().getString(R.string.all_file_permission_message));

            builder.setPositiveButton(getResources().getString(R.string.all_file_permission_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("PlayBackFragment", "showAllFilePermissionDialog, go to setting");

                            // The flag is set before settings opens, so callers can read it
                            // through isRequestAllFilePermission when they come back.
                            // requestingPermissionReset clears it.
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

            // Not cancelable, so the dialog can only close through its two buttons.
            mAllFilePermissionDialog.setCancelable(false);
        }

        // Guards against showing the same instance twice when the method is called repeatedly.
        if(!mAllFilePermissionDialog.isShowing()){
            mAllFilePermissionDialog.show();
        }

    }

    // Opens the system settings page for the app's all-files access permission
    private void setAllFilePermission(){
        // This settings action exists from Android 11 (API 30) onward. The URI targets this app's
        // own package so the page opens on its entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

        Uri uri = Uri.parse("package:com.privomex.jetcam2");

        intent.setData(uri);
        startActivity(intent);
    }

    public boolean isRequestAllFilePermission(){
        return mRequestAllFilePermission;
    }

    public void requestingPermissionReset(){
        mRequestAllFilePermission = false;
    }

    /**
     * Because the field is static, this resets the page for every instance.
     */
    public void resetCurrentPagePosition(){
        Log.d("PlayBackFragment", "resetCurrentPagePosition");
        CURRENT_PAGE_POSITION = 0;
    }

    private boolean isDeleteNoRemind() {
        // The default is false when the key is absent, so it reads false until a delete dialog has
        // been dismissed with the box ticked.
        boolean b = getContext().getSharedPreferences("pref_main", Context.MODE_PRIVATE)
                .getBoolean("delete_tip_dialog_remind", false);
        Log.d("PlayBackFragment", "isDeleteNoRemind, b = "+b);

        return b;
    }

    private boolean isUserSaveNoRemind() {
        // The default is false until the user-save dialog has been dismissed with the box ticked.
        boolean b = getContext().getSharedPreferences("pref_main", Context.MODE_PRIVATE)
                .getBoolean("user_save_tip_dialog_remind", false);
        Log.d("PlayBackFragment", "isUserSaveNoRemind, b = "+b);
        return b;
    }

    private Dialog mDeleteWarningDialog;
    private void showDeleteRemindDialog(boolean isMultiple, MultiPbDVRFileInfo currentFileInfo) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.checkbox_dialog, null);

        final CheckBox noShowAgain = (CheckBox) view.findViewById(R.id.skip);
        builder.setView(view);
        builder.setMessage(R.string.playback_delete_dialog_message);
        // The positive slot is labelled Cancel and the negative slot OK, so the confirming action
        // is in the negative listener below. Swapping the labels without moving the listeners
        // would reverse what each button does.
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

            // This runs on every dismissal, including Cancel and the back key, so ticking the box
            // and then cancelling still stores the no-remind choice. It also clears the field, so
            // the next call builds a fresh dialog.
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


    private Dialog mUserSaveDialog;
    private void showUserSaveRemindDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.checkbox_dialog, null);

        final CheckBox noShowAgain = (CheckBox) view.findViewById(R.id.skip);
        builder.setView(view);
        builder.setMessage(R.string.playback_user_save_msg);
        // The Cancel and OK labels are on swapped slots here as well. The move to the user-save
        // folder is done in the negative listener.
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

        // As with the delete dialog, the checkbox state is saved on any dismissal, not only on OK,
        // and the field is cleared afterwards.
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


    private Dialog mDeleteLocalTipsDialog;

    /**
     * This only informs the user. OK just closes the dialog and triggers no action.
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

        /**
         * These field initialisers call the enclosing fragment's getResources(), which needs the
         * fragment to be attached. A MoreDialog must therefore only be constructed while the
         * fragment has a context.
         */
        private int white = getResources().getColor(R.color.white);
        private int selectColor = getResources().getColor(R.color.more_dialog_option_selected_bg);


        public MoreDialog(@NonNull Activity context) {
            super(context, R.style.MoreDialogTheme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This has to come before setContentView. Requesting a window feature after content
            // has been added throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.more_dialog);

            // This local shadows the field of the same name and resolves to the same colour.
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
            // Every option is first reset to its unselected icon and white text. Afterwards the
            // switch below highlights at most one.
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
            // A local-only launch always uses the local state, whatever CURRENT_PAGE_POSITION
            // holds.
            if(mLaunchLocalPlayback){
                operationMode = mMultiPbPresenter.getLocalFragmentOperationMode();

                // Edit and view mode are only enabled for a non-null, non-empty list. Both null
                // and empty disable them.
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
                    // The DVR page keeps edit and view mode disabled until sync has succeeded,
                    // even if a file list is already present.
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

            // The filter source follows the same rule as the operation mode above: a local launch
            // or a non-zero page uses the local filter, and page 0 uses the DVR filter.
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


        @Override
        public void onClick(View v) {

        }
    }

}
