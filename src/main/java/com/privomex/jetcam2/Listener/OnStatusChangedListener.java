package com.privomex.jetcam2.Listener;

import com.privomex.jetcam2.NewView.OperationMode;

/**
 * Reports the edit state of a playback file wall to the page that holds it.
 */
public interface OnStatusChangedListener {
    void onEnterEditMode(OperationMode mode);

    void onSelectedItemsCountChanged(int total);
}
