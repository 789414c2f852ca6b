/*
 * Hosts the local photo wall as the view half of LocalPhotoWallPresenter. It inflates a
 * sticky-header grid and a list, registers itself through setView, and then lets the presenter set
 * adapters, visibility, selection, scroll listeners and the menu icon through the
 * LocalPhotoWallView methods. Lifecycle callbacks are forwarded: onResume and configuration
 * changes reload the wall, while onStop and onDestroy notify the presenter. A tap in either view
 * passes its position to the presenter to open LocalPhotoPbActivity.
 */
package com.privomex.jetcam2.View.Fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.Adapter.LocalPhotoWallGridAdapter;
import com.privomex.jetcam2.Adapter.LocalPhotoWallListAdapter;
import com.privomex.jetcam2.Presenter.LocalPhotoWallPresenter;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.LocalPhotoPbActivity;
import com.privomex.jetcam2.View.Interface.LocalPhotoWallView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class LocalGalleryFragment extends Fragment implements LocalPhotoWallView {

    private static final String TAG = "LocalGalleryFragment";
    private LocalPhotoWallPresenter mPresenter;
    /**
     * Assigned only in onCreateOptionsMenu and onOptionsItemSelected; setMenuPhotoWallTypeIcon and
     * the home branch dereference it, so both rely on the menu having been inflated first.
     */
    MenuItem mMenuPhotoWallType;
    FrameLayout mLocalPhotoWallListLayout;
    StickyGridHeadersGridView mLocalPhotoGridView;
    TextView mLocalPhotoHeaderView;
    ListView mLocalPhotoListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[LocalGalleryFragment] onCreateView");
        View view = inflater.inflate(R.layout.activity_local_photo_wall, container, false);
        setHasOptionsMenu(true);

        mLocalPhotoGridView = (StickyGridHeadersGridView) view.findViewById(R.id.local_photo_wall_grid_view);
        // The listener reads mPresenter only when a click happens, so it can be registered before
        // the presenter is created further down.
        mLocalPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                mPresenter.redirectToAnotherActivity(getContext(), LocalPhotoPbActivity.class, position);
            }
        });

        mLocalPhotoListView = (ListView) view.findViewById(R.id.local_photo_wall_list_view);
        mLocalPhotoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.redirectToAnotherActivity(getContext(), LocalPhotoPbActivity.class, position);
            }
        });

        mLocalPhotoHeaderView = (TextView) view.findViewById(R.id.photo_wall_header);
        mLocalPhotoWallListLayout = (FrameLayout) view.findViewById(R.id.local_photo_wall_list_layout);
        // The presenter is built from the hosting activity and given this fragment before the view
        // is returned, so its calls from onResume reach views that are already bound.
        mPresenter = new LocalPhotoWallPresenter(getActivity());
        mPresenter.setView(this);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "[LocalGalleryFragment] onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the wall each time the fragment returns to the
        // foreground; submitAppInfo runs after the load has been started.
        mPresenter.loadLocalPhotoWall();
        mPresenter.submitAppInfo();
        Log.d(TAG, "[LocalGalleryFragment] onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "[LocalGalleryFragment] onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.isAppBackground();
        Log.e(TAG, "[LocalGalleryFragment] onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.removeActivity();
        Log.e(TAG, "[LocalGalleryFragment] onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_local_photo_wall, menu);
        // The reference is kept so the presenter can later change the toggle's icon through
        // setMenuPhotoWallTypeIcon.
        mMenuPhotoWallType = menu.findItem(R.id.menu_photo_wall_type);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_photo_wall_type) {
            mMenuPhotoWallType = item;
            // Switching between grid and list is left to the presenter, and this branch still
            // falls through to the superclass result instead of returning true.
            mPresenter.changePreviewType();
        } else if (id == android.R.id.home) {
            getParentFragment();
            mMenuPhotoWallType.setVisible(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setListViewVisibility(int visibility) {
        // List mode is toggled through its FrameLayout container, while grid mode toggles the grid
        // view itself.
        mLocalPhotoWallListLayout.setVisibility(visibility);
    }

    @Override
    public void setGridViewVisibility(int visibility) {
        mLocalPhotoGridView.setVisibility(visibility);
    }

    @Override
    public void setListViewAdapter(LocalPhotoWallListAdapter adapter) {
        mLocalPhotoListView.setAdapter(adapter);
    }

    @Override
    public void setGridViewAdapter(LocalPhotoWallGridAdapter adapter) {
        mLocalPhotoGridView.setAdapter(adapter);
    }

    @Override
    public void setListViewSelection(int suitablePosition) {
        mLocalPhotoListView.setSelection(suitablePosition);
    }

    @Override
    public void setGridViewSelection(int suitablePosition) {
        mLocalPhotoGridView.setSelection(suitablePosition);
    }

    @Override
    public void setListViewOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mLocalPhotoListView.setOnScrollListener(onScrollListener);
    }

    @Override
    public void setGridViewOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mLocalPhotoGridView.setOnScrollListener(onScrollListener);
    }

    @Override
    public void setListViewHeaderText(String s) {
    }

    @Override
    public View listViewFindViewWithTag(String tag) {
        // Tag lookups only search views currently attached to the list or grid, so they return
        // null for rows that are not laid out.
        return mLocalPhotoListView.findViewWithTag(tag);
    }

    @Override
    public View gridViewFindViewWithTag(String tag) {
        return mLocalPhotoGridView.findViewWithTag(tag);
    }

    @Override
    public void setMenuPhotoWallTypeIcon(int iconId) {
        mMenuPhotoWallType.setIcon(iconId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change triggers the same reload as onResume, so the wall is rebuilt for
        // the new configuration.
        mPresenter.loadLocalPhotoWall();
    }
}
