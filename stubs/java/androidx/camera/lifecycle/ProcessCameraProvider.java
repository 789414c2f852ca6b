// Stand-in for CameraX's ProcessCameraProvider (androidx.camera): the phone's camera is a device; bound use cases get the image set by setFrameSource every 100 ms on the main thread while the owner is started.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider instance = new ProcessCameraProvider();
    private static volatile Bitmap frameSource;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UseCase> bound = new ArrayList<>();
    private LifecycleOwner owner;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                unbindAll();
                return;
            }
            Bitmap frame = frameSource;
            if (frame != null && state.isAtLeast(Lifecycle.State.STARTED)) {
                for (UseCase useCase : new ArrayList<>(bound)) {
                    useCase.onFrame(frame);
                }
            }
            if (!bound.isEmpty()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    /** What the camera sees from now on (null: nothing). */
    public static void setFrameSource(Bitmap frame) {
        frameSource = frame;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return instance;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return instance;
            }
        };
    }

    /**
     * The selector is ignored and use cases are appended unchecked, so binding one twice calls its
     * onFrame twice per tick; CameraX chooses the camera by the selector and throws when a use
     * case is already bound to another owner.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        owner = lifecycleOwner;
        bound.addAll(Arrays.asList(useCases));
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void unbindAll() {
        bound.clear();
        handler.removeCallbacks(tick);
    }
}
