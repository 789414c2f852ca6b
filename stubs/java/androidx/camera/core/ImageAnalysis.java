// Stand-in for CameraX's ImageAnalysis (androidx.camera): the phone's camera is a device; hands a frame to the analyzer on its executor once the previous one is closed.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean frameOpen;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void onFrame(Bitmap frame) {
        if (analyzer == null || frameOpen) {
            return;
        }
        frameOpen = true;
        Analyzer target = analyzer;
        ImageProxy image = new ImageProxy(frame, () -> frameOpen = false);
        executor.execute(() -> target.analyze(image));
    }

    public static class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
