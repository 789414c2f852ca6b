/*
 * Photo wall layout: list preview or grid preview.
 */
package com.privomex.jetcam2.BaseItems;

public enum  PhotoWallPreviewType {
    PREVIEW_TYPE_LIST, PREVIEW_TYPE_GRID;
}
