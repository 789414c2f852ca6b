/*
 * Tells video files apart from photo files.
 */
package com.privomex.jetcam2.BaseItems;

public enum FileType {
    FILE_VIDEO, FILE_PHOTO
}
