/*
 * Callback the photo-wall adapter uses to request a thumbnail for an uncached row, passing the row
 * position and its ImageView.
 */
package com.privomex.jetcam2.NewView;

import android.widget.ImageView;

public interface OnAddTaskListener {
    void addTask(int chunk, ImageView imageView);
}
