// Stand-in for CameraX's ImageProxy (androidx.camera): the phone's camera is a device; one frame as a YUV_420_888 image made from a Bitmap.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ImageProxy implements AutoCloseable {
    public interface ImageInfo {
        int getRotationDegrees();
    }

    private final Image image;
    private final Runnable onClose;
    private boolean closed;

    ImageProxy(Bitmap frame, Runnable onClose) {
        this.image = new FrameImage(frame);
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        // The rotation is always 0 in this stub, whereas CameraX reports how far the frame must be
        // turned to stand upright.
        return () -> 0;
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            onClose.run();
        }
    }

    private static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        FrameImage(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] luma = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                luma[i] = (byte) ((((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 150 + (c & 0xFF) * 29) >> 8);
            }
            int chromaWidth = (width + 1) / 2;
            byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
            // Both chroma planes share one array filled with the neutral value 128, so every frame
            // is grey; a real camera frame carries its colour here.
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[]{plane(luma, width), plane(chroma, chromaWidth), plane(chroma, chromaWidth)};
        }

        private static Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data).asReadOnlyBuffer();
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
