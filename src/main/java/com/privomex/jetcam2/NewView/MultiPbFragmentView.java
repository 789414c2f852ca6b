/*
 * Contract the playback presenter uses to drive its fragment. It covers switching and filling the
 * list and grid views, scrolling to a position, finding item views by tag, reporting mode and
 * selection-count changes, and showing an empty-state message chosen by reason code.
 */
package com.privomex.jetcam2.NewView;

import android.view.View;

public interface MultiPbFragmentView {
    void setListViewVisibility(int visibility);

    void setGridViewVisibility(int visibility);

    void setListViewAdapter(MultiPbPhotoWallListAdapterNew arrayAdapter);

    void setGridViewAdapter(MultiPbPhotoWallGridAdapterNew arrayAdapter);

    void setListViewSelection(int position);

    void setGridViewSelection(int position);

    void setListViewHeaderText(String text);

    View listViewFindViewWithTag(int tag);

    View gridViewFindViewWithTag(int tag);

    View listViewFindViewWithTag(String tag);

    View gridViewFindViewWithTag(String tag);

    void changeMultiPbMode(OperationMode mode);

    void setNoContentTxvVisibility(int visibility, int reason);

    void setVideoSelectNumText(int num);
}
