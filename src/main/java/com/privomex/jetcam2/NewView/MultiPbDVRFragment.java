/*
 * Hosts a DVR playback file browser that shows one file list either as a sticky-header grid or as
 * a plain list, and hands all data work to a MultiPbDVRFragmentPresenter created in onCreateView.
 * The presenter drives the screen back through the MultiPbFragmentView methods (adapters,
 * visibility, selection, empty-state text), while scroll, click and long-click events flow from
 * the views into the presenter. The callback from setCallback must be set before the view is
 * created, because the presenter captures it at that point. The isVisible flag, fed by
 * setUserVisibleHint, gates thumbnail loading. Edit-mode and selection-count changes are relayed
 * to the OnStatusChangedListener.
 */
package com.privomex.jetcam2.NewView;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.Listener.OnStatusChangedListener;
import com.privomex.jetcam2.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class MultiPbDVRFragment extends Fragment implements MultiPbFragmentView {

    public static final String TAG = "MultiPbDVRFragment";

    private MultiPbDVRFragmentPresenter presenter;
    private StickyGridHeadersGridView gridView;
    private ListView listView;
    private TextView headerView;
    private FrameLayout listLayout;

    private OnStatusChangedListener modeChangedListener;

    /**
     * Held until onCreateView passes it to the presenter. It is also read directly for the current
     * filter on list clicks and for empty-list messages, so it must be non-null before those run.
     */
    private MultiPbDVRFragmentPresenter.Callback mCallbackTemp;

    /**
     * Set once the view is built; it is only logged here.
     */
    private boolean isCreated = false;

    /**
     * Mirrors the last setUserVisibleHint value. Scroll callbacks skip thumbnail loading while it
     * is false, so a page that is not visible fetches nothing.
     */
    private boolean isVisible = false;

    private TextView noContentTxv;

    /**
     * Kept so getListViewAdapter can return whatever the presenter last installed; it stays null
     * until setListViewAdapter runs.
     */
    private MultiPbPhotoWallListAdapterNew mMultiPbPhotoWallListAdapterNew;

    public void setCallback(MultiPbDVRFragmentPresenter.Callback callback) {
        mCallbackTemp = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_pb_dvr, container, false);

        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.multi_pb_video_grid_view);
        listView = (ListView) view.findViewById(R.id.multi_pb_video_list_view);
        headerView = (TextView) view.findViewById(R.id.photo_wall_header);
        listLayout = (FrameLayout) view.findViewById(R.id.multi_pb_video_list_layout);
        noContentTxv = (TextView) view.findViewById(R.id.no_content_txv);
        // The presenter is rebuilt on every view creation with whatever callback was set by then.
        // Methods below that use the presenter without a null check assume this line has run.
        presenter = new MultiPbDVRFragmentPresenter(getActivity(), mCallbackTemp);

        // Registers this fragment as the presenter's view, so the presenter can push adapters,
        // visibility and text back into it.
        presenter.setView(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "ListView start onScrollStateChanged");
                // The visible count is derived as last minus first plus one. With positions 3
                // through 7 on screen, 5 items are passed to the presenter along with the new
                // scroll state.
                int firstVisibleItem_position = listView.getFirstVisiblePosition();
                int lastVisibleItem_position = listView.getLastVisiblePosition();
                Log.d(TAG, "listView onScrollStateChanged firstVisible=" + firstVisibleItem_position + " lastVisible=" + lastVisibleItem_position);
                if(isVisible == true) {
                    presenter.listViewLoadThumbnails(scrollState,
                            firstVisibleItem_position,
                            lastVisibleItem_position - firstVisibleItem_position + 1
                    );
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG, "ListView start onScroll");
                if(isVisible == true) {
                    // onScroll fires repeatedly while scrolling, so this path hands the current
                    // window to the presenter on each step. The path above reports only
                    // scroll-state transitions.
                    presenter.listViewLoadOnceThumbnails(firstVisibleItem, visibleItemCount);
                }
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "GridView start onScrollStateChanged isVisible=" + isVisible);
                // Uses the same window arithmetic as the list listener, applied to the grid.
                int firstVisibleItem_position = gridView.getFirstVisiblePosition();
                int lastVisibleItem_position = gridView.getLastVisiblePosition();
                Log.d(TAG, "gridView onScrollStateChanged firstVisible=" + firstVisibleItem_position + " lastVisible=" + lastVisibleItem_position);
                if(isVisible == true) {
                    presenter.gridViewLoadThumbnails(scrollState, firstVisibleItem_position, lastVisibleItem_position - firstVisibleItem_position + 1);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG, "GridView start onScroll");
                if(isVisible == true) {
                    presenter.gridViewLoadOnceThumbnails(firstVisibleItem, visibleItemCount);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only files whose names pass DVRService's name check can start edit mode from the
                // list; any other file gets an error toast. Returning true consumes the long
                // press, so no item click follows it.
                if (DVRService.isMatchDVRFileName(getFileList().get(position).fileName)) {
                    listViewEnterEditMode(position);
                } else {
                    showFileNameFormatErrorToast();
                }
                return true;
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the list, a grid long press goes straight to the presenter with no name
                // check.
                presenter.gridViewEnterEditMode(position);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "listView.setOnItemClickListener");
                if (DVRService.isMatchDVRFileName(getFileList().get(position).fileName)) {
                    // A file with a valid name is still not selectable when the callback's filter
                    // reports 5; in that case a toast is shown instead of toggling the selection.
                    if (mCallbackTemp.getMultiPbDVRFragmentViewFilter() == 5) {
                        MyToast.show(getActivity(), "No support view photo now!!");
                    } else {
                        presenter.selectOrCancelOnce(position);
                    }
                } else {
                    showFileNameFormatErrorToast();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "multiPbPhotoGridView, onItemClick");
                // Grid taps toggle selection directly, without the name or filter checks that the
                // list applies.
                presenter.selectOrCancelOnce(position);
            }
        });

        isCreated = true;
        return view;
    }

    /**
     * The null check means calls arriving before onCreateView are ignored. The position is the
     * item whose long press started edit mode.
     */
    public void listViewEnterEditMode(int initShookPosition) {
        if (null != presenter) {
            presenter.listViewEnterEditMode(initShookPosition);
        }
    }

    public void listViewSelectOrCancelOnce(int position) {
        if (null != presenter) {
            presenter.listViewSelectOrCancelOnce(position);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "start onDestroy()");
        if (presenter != null) {
            // Pending presenter tasks are cleared before destruction. The presenter is null here
            // only if the view was never created.
            presenter.clearTaskList();
        }
        super.onDestroy();
    }

    public void quitEditMode() {
        if (presenter != null) {
            presenter.quitEditMode();
        }
    }

    @Override
    public void setListViewVisibility(int visibility) {
        listLayout.setVisibility(visibility);
    }

    @Override
    public void setGridViewVisibility(int visibility) {
        gridView.setVisibility(visibility);
    }

    @Override
    public void setListViewAdapter(MultiPbPhotoWallListAdapterNew arrayAdapter) {
        Log.d(TAG, "setListViewAdapter, set multiPbPhotoWallListAdapter");
        mMultiPbPhotoWallListAdapterNew = arrayAdapter;
        listView.setAdapter(arrayAdapter);
    }

    @Override
    public void setGridViewAdapter(MultiPbPhotoWallGridAdapterNew arrayAdapter) {
        gridView.setAdapter(arrayAdapter);
    }

    @Override
    public void setListViewSelection(int position) {
        listView.setSelection(position);
    }

    @Override
    public void setGridViewSelection(int position) {
        gridView.setSelection(position);
    }

    @Override
    public void setListViewHeaderText(String text) {
        headerView.setText(text);
    }

    @Override
    public View listViewFindViewWithTag(int tag) {
        return listView.findViewWithTag(tag);
    }

    @Override
    public View gridViewFindViewWithTag(int tag) {
        return gridView.findViewWithTag(tag);
    }

    @Override
    public View listViewFindViewWithTag(String tag) {
        // String-tag lookups always return null, so only int tags ever reach the views.
        return null;
    }

    @Override
    public View gridViewFindViewWithTag(String tag) {
        return null;
    }


    @Override
    public void changeMultiPbMode(OperationMode mode) {
        // Mode changes from the presenter are relayed only if a listener was set through
        // setOperationListener; otherwise they are dropped.
        if (modeChangedListener != null) {
            modeChangedListener.onEnterEditMode(mode);
        }
    }

    @Override
    public void setVideoSelectNumText(int num) {
        if (modeChangedListener != null) {
            modeChangedListener.onSelectedItemsCountChanged(num);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void clearDVRFragment() {
        // Assumes the presenter exists. Its pending tasks are cleared before the fragment's data
        // is cleared.
        presenter.clearTaskList();
        presenter.clearDVRFragment();
    }

    public void refreshPhotoWall() {
        if (null != presenter) {
            presenter.refreshPhotoWall();
        } else {
            // When no view has been created yet there is nothing to refresh, so the user sees a
            // failure toast instead.
            MyToast.show(getContext(), "refreshPhotoWall fail");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint isCreated=" + isCreated);
        // Only the flag changes here. Nothing is loaded immediately; the new value takes effect on
        // the next scroll event.
        isVisible = isVisibleToUser;
    }

    public void setOperationListener(OnStatusChangedListener listener) {
        this.modeChangedListener = listener;
    }

    public void select(boolean isSelectAll) {
        // This method and the other presenter pass-throughs below that lack a null check require
        // onCreateView to have run first.
        presenter.selectOrCancelAll(isSelectAll);
    }

    public List<MultiPbDVRFileInfo> getSelectedList(){
        return presenter.getSelectedList();
    }

    public void clearTaskList(){
        presenter.clearTaskList();
    }

    @Override
    public void setNoContentTxvVisibility(int visibility, int reason) {
        Log.d(TAG, "setNoContentTxvVisibility, visibility=" + visibility + ", reason=" + reason);
        // Visibility is touched only when it actually changes. The text is updated only when the
        // view is being shown, and a reason code with no case keeps the previous text.
        if (noContentTxv.getVisibility() != visibility) {
            noContentTxv.setVisibility(visibility);
        }
        if (visibility == View.VISIBLE) {
            // pick the message text for the reason code reported by the presenter
            switch (reason) {
                case -6:
                    noContentTxv.setText(R.string.no_content);
                    break;
                case 2:
                    noContentTxv.setText(R.string.no_content_syncing_busy);
                    break;
                case 1:
                    // empty list: message depends on the current file filter
                    switch (mCallbackTemp.getMultiPbDVRFragmentViewFilter()) {
                        case 3:
                            noContentTxv.setText(R.string.pb_more_view_photo_empty);
                            break;
                        case 0:
                            noContentTxv.setText(R.string.pb_more_view_regular_recording_empty);
                            break;
                        case 1:
                            noContentTxv.setText(R.string.pb_more_view_event_recording_empty);
                            break;
                        case 2:
                            noContentTxv.setText(R.string.pb_more_view_user_save_recording_empty);
                            break;
                        case 4:
                            noContentTxv.setText(R.string.pb_more_view_parking_mode_recording_empty);
                            break;
                        // A filter value with no case also leaves the earlier text in place.
                        default:
                            break;
                    }
                    break;
                case 0:
                    noContentTxv.setText(R.string.no_content_syncing);
                    break;
                case -4:
                    noContentTxv.setText(R.string.no_content_syncing_fail_dvr_is_invalid_init);
                    break;
                case -2:
                    noContentTxv.setText(R.string.no_content_syncing_fail_dvr_mode_is_wrong);
                    break;
                case -3:
                    noContentTxv.setText(R.string.no_content_syncing_fail_dvr_refuse_to_provide_file_list);
                    break;
                case -5:
                    noContentTxv.setText(R.string.no_content_syncing_fail_dvr_refuse_to_provide_file_list_busy_timeout);
                    break;
                case -1:
                    // Both checks run in turn. When the DVR can take requests but the network
                    // state is not CONNECTED, the network message overwrites the first one. When
                    // neither condition holds, the text is left unchanged.
                    if (DVRService.ableToSendRequestToDVR()) {
                        noContentTxv.setText(R.string.no_content_syncing_fail_dvr_is_invalid_init);
                    }
                    if (DVRService.NET_STATE != NetworkInfo.State.CONNECTED) {
                        noContentTxv.setText(R.string.no_content_syncing_fail_dvr_is_invalid_network);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public MultiPbPhotoWallListAdapterNew getListViewAdapter() {
        return mMultiPbPhotoWallListAdapterNew;
    }

    public String getRtspUrl() {
        return presenter.getRtspUrl();
    }

    public Bitmap getPhotoBitmap(MultiPbDVRFileInfo fileInfo) {
        return presenter.getPhotoBitmap(fileInfo);
    }

    public List<MultiPbDVRFileInfo> getFileList() {
        // The click handlers index this list by adapter position, so it has to stay in step with
        // the items the list view shows.
        return presenter.getFileList();
    }

    public LruCache<String, Bitmap> getExistedLruCache() {
        return presenter.getExistedLruCache();
    }

    public void gridViewEnterEditMode() {
        // Passes -1 in place of a pressed position, unlike the long-press path, which passes the
        // item tapped.
        presenter.gridViewEnterEditMode(-1);
    }

    public void listViewEnterEditMode() {
        presenter.listViewEnterEditMode(-1);
    }

    public OperationMode getOperationMode() {
        // Falls back to browse mode while no presenter exists.
        return null != presenter ? presenter.operationMode : OperationMode.MODE_BROWSE;
    }

    public void showFileNameFormatErrorToast() {
        MyToast.show(getContext(), getText(R.string.playback_file_name_format_error_msg).toString());
    }

    public int getUserSaveFileCount() {
        return presenter.getDVRUserSaveFileCount();
    }
}
