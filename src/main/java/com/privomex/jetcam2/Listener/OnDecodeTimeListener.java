package com.privomex.jetcam2.Listener;

/**
 * Listener for the frame decode time of the live preview.
 */
public interface OnDecodeTimeListener {
}
