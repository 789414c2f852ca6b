/*
 * Modes the photo-wall adapter reads: browse highlights the clicked row, and edit shows selection
 * marks.
 */
package com.privomex.jetcam2.NewView;

public enum OperationMode {
    MODE_BROWSE,
    MODE_EDIT
}
