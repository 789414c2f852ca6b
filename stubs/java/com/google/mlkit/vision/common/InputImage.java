// Stand-in for ML Kit's InputImage (com.google.mlkit): its detectors need Play services/native code; keeps the image's luminance plane for ZXing.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies only the Y plane into a packed width*height array, dropping row and pixel padding; the
 * rotation is kept but never applied here.
 */
public class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** Takes the Y plane of a YUV_420_888 image. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
