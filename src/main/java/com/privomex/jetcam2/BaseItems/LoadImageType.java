/*
 * Image to load, by source (local or camera) and by media kind.
 */
package com.privomex.jetcam2.BaseItems;

public enum LoadImageType {
    LOCAL_PHOTO, LOCAL_VIDEO, CAMERA_PHOTO, CAMERA_VIDEO,
}
