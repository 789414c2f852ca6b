package com.privomex.jetcam2.NewView;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;

/**
 * Hosts the DVR and local playback pages and relays presenter, HTTP and database callbacks to
 * them.
 */
public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle,
        MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback,
        MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    /**
     * Static, so it is shared by every instance of this fragment; 0 selects the DVR page and any
     * other value the local page.
     */
    public static int CURRENT_PAGE_POSITION;

    private MultiPbPresenter mMultiPbPresenter;
    /**
     * When true, every filter, edit and view mode action targets the local fragment regardless of
     * CURRENT_PAGE_POSITION.
     */
    private boolean mLaunchLocalPlayback = false;
    /**
     * Options dialog for the playback pages: one filter button per recording type, plus edit and
     * view mode toggles that act on whichever fragment is current.
     */
    public class MoreDialog extends Dialog implements View.OnClickListener {
        private ImageView optionRegularBtnIcon;
        private TextView optionRegularBtnText;
        private ImageView optionEventBtnIcon;
        private TextView optionEventBtnText;
        private ImageView optionParkingBtnIcon;
        private TextView optionParkingBtnText;
        private ImageView optionUserSaveBtnIcon;
        private TextView optionUserSaveBtnText;
        private ImageView optionPhotoBtnIcon;
        private TextView optionPhotoBtnText;
        private RelativeLayout editBtn;
        private ImageView editBtnIcon;
        private RelativeLayout viewModeBtn;
        private ImageView viewModeBtnIcon;

        /**
         * Field initializers call the enclosing fragment's getResources(), so the dialog must be
         * built while the fragment is attached to a context, or androidx throws
         * IllegalStateException.
         */
        private int white = getResources().getColor(R.color.white);
        private int selectColor = getResources().getColor(R.color.more_dialog_option_selected_bg);

        /**
         * Shows the edit icon in MODE_BROWSE and the editing icon in any other mode; when disabled
         * the mode is ignored.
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
         * Any nonzero viewMode is treated like 1; the disabled icon still reflects the mode.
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

        @Override
        public void onClick(View v) {
            // Dismissed before handling, so the dialog closes even if a handler below throws.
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
                    // Both stay unclickable until enableEditBtn or enableViewModeBtn is called
                    // with true; their icons are left as they were.
                    editBtn.setClickable(false);
                    viewModeBtn.setClickable(false);
                    break;
            }
            // Runs after the reset above, so the chosen option's highlight lands on freshly
            // whitened icons and only one option ever shows as selected.
            switch (v.getId()) {
                case R.id.regular_record_btn://普通录像
                    Log.d("PlayBackFragment", "MoreDialog onClick, regular_record_btn");
                    // Looked up inside the clicked view, not the dialog, so each icon and text
                    // must be a child of its own button layout or this returns null.
                    ImageView regularBtnIcon = (ImageView) v.findViewById(R.id.regular_record_btn_icon);
                    regularBtnIcon.setBackgroundResource(R.drawable.ic_icon_regular_select);
                    TextView regularBtnText = (TextView) v.findViewById(R.id.regular_record_btn_text);
                    setPhotoVideoViewHide();
                    regularBtnText.setTextColor(selectColor);
                    // Local playback launch wins over the page position, so the local filter is
                    // set even when CURRENT_PAGE_POSITION is 0.
                    if (mLaunchLocalPlayback) {
                        // Filter codes set by the buttons in this switch: regular 0, event 1, user
                        // save 2, photo 3, parking 4; the DVR and local filters use the same
                        // codes.
                        mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 0;
                        updateOperateLayout(1003);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 0;
                            updateOperateLayout(1001);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 0;
                            updateOperateLayout(1003);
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
                        updateOperateLayout(1003);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 1;
                            updateOperateLayout(1001);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 1;
                            updateOperateLayout(1003);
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
                        updateOperateLayout(1003);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 4;
                            updateOperateLayout(1001);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 4;
                            updateOperateLayout(1003);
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
                        updateOperateLayout(1003);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 2;
                            updateOperateLayout(1001);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 2;
                            updateOperateLayout(1003);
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
                        updateOperateLayout(1003);
                        refreshLocalFragment();
                    } else {
                        if (CURRENT_PAGE_POSITION == 0) {
                            mMultiPbPresenter.mMultiPbDVRFragmentViewFilter = 3;
                            // Photo on the DVR page is the only case passing 1002; other DVR
                            // filters pass 1001 and every local branch passes 1003.
                            updateOperateLayout(1002);
                            refreshDVRFragment();
                        } else {
                            mMultiPbPresenter.mMultiPbLocalFragmentViewFilter = 3;
                            updateOperateLayout(1003);
                            refreshLocalFragment();
                        }
                    }
                    break;
                case R.id.edit_btn://编辑
                    Log.d("PlayBackFragment", "MoreDialog onClick, edit_btn");
                    // The DVR presenter state is touched only on page 0 without local playback;
                    // every other case edits the local side, matching the filter branches above.
                    if (CURRENT_PAGE_POSITION == 0 && !mLaunchLocalPlayback) {
                        if (mMultiPbPresenter.getDVRFragmentOperationMode() == OperationMode.MODE_BROWSE) {
                            editBtnIcon.setBackgroundResource(R.drawable.ic_icon_editing);
                            // View mode 0 enters list edit mode, any other value grid edit mode.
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
                        // Same toggle as the DVR branch, driven by the local fragment's operation
                        // mode and view mode.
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
                case R.id.view_mode_btn:
                    Log.d("PlayBackFragment", "MoreDialog onClick, view_mode_btn");
                    // The first switch skips its reset for this button, so edit mode has to be
                    // left here before the layout is swapped under it.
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
