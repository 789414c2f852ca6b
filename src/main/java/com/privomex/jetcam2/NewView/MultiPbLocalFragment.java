/*
 * Hosts a sticky-header grid and a list of files as the view half of
 * MultiPbLocalFragmentPresenter. onCreateView builds the presenter from the activity and the
 * callback given to setCallback, and wires scroll, click and long-press events to it; thumbnail
 * loading on scroll runs only while isVisible, which setUserVisibleHint keeps. The presenter
 * drives the screen through the MultiPbFragmentView methods: swapping adapters, toggling list or
 * grid visibility, restoring scroll positions and finding item views by tag, while mode and
 * selection-count changes go on to the OnStatusChangedListener. Other public methods delegate to
 * the presenter; some check it for null, the rest need onCreateView to have run.
 */
package com.privomex.jetcam2.NewView;

import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.Listener.OnStatusChangedListener;
import com.privomex.jetcam2.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class MultiPbLocalFragment extends Fragment implements MultiPbFragmentView {
    public static final String TAG = "MultiPbLocalFragment";
    /**
     * Supplied by setCallback and handed to the presenter in onCreateView; the click handlers and
     * setNoContentTxvVisibility read the view filter from it, so it has to be set before the view
     * is created.
     */
    private MultiPbLocalFragmentPresenter.Callback mCallbackTemp;
    private StickyGridHeadersGridView gridView;
    private ListView listView;
    private TextView headerView;
    private FrameLayout listLayout;
    private TextView noContentTxv;

    private boolean isCreated = false;
    /**
     * Mirrors the user-visible hint; while false, scroll events on either view start no thumbnail
     * loading.
     */
    private boolean isVisible = false;

    private MultiPbLocalFragmentPresenter presenter;
    private OnStatusChangedListener modeChangedListener;
    private MultiPbPhotoWallListAdapterNew mMultiPbPhotoWallListAdapterNew;

    public MultiPbLocalFragment() {

    }
    public void setCallback(MultiPbLocalFragmentPresenter.Callback callbackTemp){
        this.mCallbackTemp = callbackTemp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_pb_local, container, false);

        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.multi_pb_video_grid_view);
        listView = (ListView) view.findViewById(R.id.multi_pb_video_list_view);
        headerView = (TextView) view.findViewById(R.id.photo_wall_header);//drawer列表的header
        listLayout = (FrameLayout) view.findViewById(R.id.multi_pb_video_list_layout);
        noContentTxv = (TextView) view.findViewById(R.id.no_content_txv);
        // A presenter is created on each view creation, so a recreated view gets a fresh one, and
        // setView(this) lets it call back into the MultiPbFragmentView methods below.
        presenter = new MultiPbLocalFragmentPresenter(getActivity(), mCallbackTemp);
        presenter.setView(this);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "ListView start onScrollStateChanged");
                // Positions are read from the view rather than from the callback arguments; the
                // count passed on is inclusive, e.g. first 3 and last 8 give 8 - 3 + 1 = 6 items.
                int firstVisibleItem = listView.getFirstVisiblePosition();
                int lastVisibleItem = listView.getLastVisiblePosition();
                Log.d(TAG, "listView onScrollStateChanged firstVisible=" + firstVisibleItem
                        + " lastVisible=" + lastVisibleItem);

                if (isVisible) {
                    presenter.listViewLoadThumbnails(scrollState, firstVisibleItem, lastVisibleItem - firstVisibleItem + 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG, "ListView start onScroll");
                if (isVisible) {
                    // Called on each scroll step with the view's own visible count, whereas
                    // onScrollStateChanged only fires when the scroll state changes.
                    presenter.listViewLoadOnceThumbnails(firstVisibleItem, visibleItemCount);
                }
            }
        });

        // Mirrors the list listener for the grid, routing to the grid-specific loader methods of
        // the presenter.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "GridView start onScrollStateChanged isVisible=" + isVisible);
                int firstVisibleItem = gridView.getFirstVisiblePosition();
                int lastVisibleItem = gridView.getLastVisiblePosition();

                Log.d(TAG, "gridView onScrollStateChanged firstVisible=" + firstVisibleItem
                        + " lastVisible=" + lastVisibleItem);
                if (isVisible) {
                    presenter.gridViewLoadThumbnails(scrollState, firstVisibleItem, lastVisibleItem - firstVisibleItem + 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG, "GridView start onScroll");
                if (isVisible) {
                    presenter.gridViewLoadOnceThumbnails(firstVisibleItem, visibleItemCount);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list goes through the null-checked wrapper below, while the grid calls the
                // presenter directly; returning true consumes the press so no item click follows.
                listViewEnterEditMode(position);
                return true;
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.gridViewEnterEditMode(position);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "listView.setOnItemClickListener");
                // view filter 5 does not support opening items
                if(mCallbackTemp.getMultiPbLocalFragmentViewFilter() == 5){
                    MyToast.show(getActivity(), "No support view photo now!!");
                    return;
                }
                // Both list and grid taps route to selectOrCancelOnce, not to
                // listViewSelectOrCancelOnce.
                presenter.selectOrCancelOnce(position);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "gridView, onItemClick");
                // view filter 5 does not support opening items
                if(mCallbackTemp.getMultiPbLocalFragmentViewFilter() == 5){
                    MyToast.show(getActivity(), "No support view photo now!!");
                    return;
                }
                presenter.selectOrCancelOnce(position);
            }
        });

        isCreated = true;

        return view;
    }

    /**
     * Public entry for outside callers; before onCreateView there is no presenter and the request
     * is dropped.
     */
    public void listViewEnterEditMode(int position) {
        if (presenter != null) {
            presenter.listViewEnterEditMode(position);
        }
    }

    /**
     * Toggles one list item through the presenter's list-specific path; dropped before the
     * presenter exists.
     */
    public void listViewSelectOrCancelOnce(int position) {
        if (presenter != null) {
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

    /**
     * Clears the presenter's pending tasks before the fragment is torn down; skipped when the view
     * was never created.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "start onDestroy()");
        if (presenter != null) {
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
        // Visibility is applied to the enclosing listLayout, not to listView itself.
        listLayout.setVisibility(visibility);
    }

    @Override
    public void setGridViewVisibility(int visibility) {
        gridView.setVisibility(visibility);
    }

    @Override
    public void setListViewAdapter(MultiPbPhotoWallListAdapterNew adapter) {
        Log.d(TAG, "setListViewAdapter, set multiPbPhotoWallListAdapter");
        // Kept so getListViewAdapter can hand the list adapter out; the grid adapter is not
        // stored.
        mMultiPbPhotoWallListAdapterNew = adapter;
        listView.setAdapter(adapter);
    }

    @Override
    public void setGridViewAdapter(MultiPbPhotoWallGridAdapterNew adapter) {
        gridView.setAdapter(adapter);
    }

    @Override
    public void setListViewSelection(int firstVisiblePos) {
        // Restores the list's scroll position by index, using the first visible position the
        // presenter supplies.
        listView.setSelection(firstVisiblePos);
    }

    @Override
    public void setGridViewSelection(int firstVisiblePos) {
        gridView.setSelection(firstVisiblePos);
    }

    @Override
    public void setListViewHeaderText(String headerStr) {
        headerView.setText(headerStr);
    }

    @Override
    public View listViewFindViewWithTag(int position) {
        // The int is boxed to an Integer, so only views tagged with an Integer equal to position
        // match; a view tagged with the String of the same number does not.
        return listView.findViewWithTag(position);
    }

    @Override
    public View listViewFindViewWithTag(String tag) {
        return listView.findViewWithTag(tag);
    }

    @Override
    public View gridViewFindViewWithTag(int position) {
        return gridView.findViewWithTag(position);
    }

    @Override
    public View gridViewFindViewWithTag(String mvTag) {
        return gridView.findViewWithTag(mvTag);
    }

    @Override
    public void changeMultiPbMode(OperationMode operationMode) {
        // A no-op until setOperationListener has supplied a listener.
        if (modeChangedListener != null) {
            modeChangedListener.onEnterEditMode(operationMode);
        }
    }

    @Override
    public void setVideoSelectNumText(int selectItemsCount) {
        if (modeChangedListener != null) {
            modeChangedListener.onSelectedItemsCountChanged(selectItemsCount);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void refreshPhotoWall() {
        if (presenter != null) {
            presenter.refreshPhotoWall();
        } else{
            // Shows a toast instead of refreshing when onCreateView has not yet built the
            // presenter.
            MyToast.show(getContext(), "refreshPhotoWall fail");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only isVisible changes here; flipping it does not itself load or cancel anything.
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint isCreated=" + isCreated);
        if (isVisibleToUser) {
            isVisible = true;
        } else {
            isVisible = false;
        }
    }

    /**
     * Receives edit-mode and selected-count changes from changeMultiPbMode and
     * setVideoSelectNumText; setting null stops them.
     */
    public void setOperationListener(OnStatusChangedListener listener) {
        this.modeChangedListener = listener;
    }

    public void select(boolean isSelected) {
        // Unlike the wrappers above, this and the delegating methods after it do not check
        // presenter, so they need onCreateView to have run.
        presenter.selectOrCancelAll(isSelected);
    }

    public List<MultiPbDVRFileInfo> getSelectedList() {
        return presenter.getSelectedList();
    }

    /**
     * Same presenter call that onDestroy makes, but without its null check.
     */
    public void clearTaskList() {
        presenter.clearTaskList();
    }

    @Override
    public void setNoContentTxvVisibility(int visibility, int viewFilter) {

        // Visibility is only touched when it differs. The message is picked from the callback's
        // current view filter: 0 to 4 each set their own text, any other value keeps whatever text
        // was there before.
        if (noContentTxv.getVisibility() != visibility) {
            noContentTxv.setVisibility(visibility);
        }
        int videoFilterType = mCallbackTemp.getMultiPbLocalFragmentViewFilter();
        switch (videoFilterType) {
            case 0:
                noContentTxv.setText(R.string.pb_more_view_regular_recording_empty);
                break;
            case 1:
                noContentTxv.setText(R.string.pb_more_view_event_recording_empty);
                break;
            case 2:
                noContentTxv.setText(R.string.pb_more_view_user_save_recording_empty);
                break;
            case 3:
                noContentTxv.setText(R.string.pb_more_view_photo_empty);
                break;
            case 4:
                noContentTxv.setText(R.string.pb_more_view_parking_mode_recording_empty);
                break;
        }
    }


    //Interface to child elements
    public MultiPbPhotoWallListAdapterNew getListViewAdapter() {
        // Null until the presenter has set a list adapter through setListViewAdapter.
        return mMultiPbPhotoWallListAdapterNew;
    }

    public String getLocalVideoName() {
        return presenter.getLocalVideoName();
    }

    public int getLocalFileId() {
        return presenter.getLocalFileId();
    }

    public Bitmap getLocalPhotoBitmap(MultiPbDVRFileInfo data) {
        // Thumbnail lookup is delegated to the presenter's cache.
        return presenter.getBitmapFromLruCache(data);
    }

    public List<MultiPbDVRFileInfo> getFileList(){
        return presenter.getFileList();
    }

    public LruCache<String, Bitmap> getExistedLruCache(){
        return presenter.getExistedLruCache();
    }

    public void gridViewEnterEditMode(){
        // Passes -1, which is not any item index, as the position.
        presenter.gridViewEnterEditMode(-1);
    }

    public void listViewEnterEditMode() {
        presenter.listViewEnterEditMode(-1);
    }

    public OperationMode getOperationMode() {
        // Reports MODE_BROWSE until onCreateView has built the presenter.
        if (presenter != null) {
            return presenter.operationMode;
        } else {
            return OperationMode.MODE_BROWSE;
        }
    }
}
