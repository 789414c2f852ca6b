/*
 * Calls that the local photo wall presenter makes on its fragment: which of the list or grid
 * shows, their adapters, selection, scroll listeners, header text, tag lookups and the layout
 * toggle icon.
 */
package com.privomex.jetcam2.View.Interface;

import android.view.View;
import android.widget.AbsListView;

import com.privomex.jetcam2.Adapter.LocalPhotoWallGridAdapter;
import com.privomex.jetcam2.Adapter.LocalPhotoWallListAdapter;

/**
 * View contract of the local photo wall, the phone-side twin of NewView.MultiPbFragmentView.
 * Visibility arguments go straight to View.setVisibility.
 */
public interface LocalPhotoWallView {
    /**
     * Each load sets one of the list and grid to View.GONE and the other to View.VISIBLE.
     */
    void setListViewVisibility(int visibility);

    void setGridViewVisibility(int visibility);

    void setListViewAdapter(LocalPhotoWallListAdapter adapter);

    void setGridViewAdapter(LocalPhotoWallGridAdapter adapter);

    void setListViewSelection(int suitablePosition);

    void setGridViewSelection(int suitablePosition);

    void setListViewOnScrollListener(AbsListView.OnScrollListener onScrollListener);

    void setGridViewOnScrollListener(AbsListView.OnScrollListener onScrollListener);

    void setListViewHeaderText(String s);

    View listViewFindViewWithTag(String tag);

    View gridViewFindViewWithTag(String tag);

    /**
     * iconId is a drawable resource id, as passed by LocalPhotoWallPresenter.changePreviewType.
     */
    void setMenuPhotoWallTypeIcon(int iconId);
}
