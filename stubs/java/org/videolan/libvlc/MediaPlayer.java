// Stand-in for libVLC's MediaPlayer (org.videolan:libvlc-all): native core can't load on the JVM host; a clock-driven player (no decoding) that posts its events on the main thread.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Simulates playback with a clock: time is baseTime plus uptime since play, capped at a known
 * length, and a delayed runnable posts EndReached; every event goes through the main-thread
 * Handler, so listeners get it later, never during the call.
 */
public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 1;
        public static final int Opening = 2;
        public static final int Buffering = 3;
        public static final int Playing = 4;
        public static final int Paused = 5;
        public static final int Stopped = 6;
        public static final int EndReached = 7;
        public static final int EncounteredError = 8;
        public static final int Vout = 9;

        public final int type;
        private final float value;

        Event(int type, float value) {
            this.type = type;
            this.value = value;
        }

        public float getBuffering() {
            return value;
        }

        public int getVoutCount() {
            return (int) value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout();
    private final Runnable endReached = this::reachEnd;
    private volatile EventListener listener;
    private Media media;
    private volatile boolean playing;
    private boolean started;
    private long baseTime;
    private long startedAt;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        this.media = media;
        playing = false;
        started = false;
        baseTime = 0;
        handler.removeCallbacks(endReached);
        post(Event.MediaChanged, 0);
    }

    /**
     * Ignored here.
     */
    public void setScale(float scale) {
    }

    /**
     * Ignored here.
     */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    public synchronized void play() {
        if (media == null || playing) {
            return;
        }
        if (media.length > 0 && baseTime >= media.length) {
            baseTime = 0;
        }
        if (!started) {
            post(Event.Opening, 0);
        }
        started = true;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        post(Event.Buffering, 100f);
        post(Event.Playing, 0);
        if (vout.areViewsAttached()) {
            // Vout is posted only here, so views attached after play() never raise it.
            post(Event.Vout, 1);
        }
        scheduleEnd();
    }

    public synchronized void pause() {
        if (!playing) {
            return;
        }
        baseTime = getTime();
        playing = false;
        handler.removeCallbacks(endReached);
        post(Event.Paused, 0);
    }

    public synchronized void stop() {
        handler.removeCallbacks(endReached);
        playing = false;
        baseTime = 0;
        if (started) {
            started = false;
            post(Event.Stopped, 0);
        }
    }

    public synchronized void release() {
        handler.removeCallbacks(endReached);
        playing = false;
        started = false;
        listener = null;
    }

    public void detachViews() {
        vout.detachViews();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return getLength() > 0;
    }

    public long getLength() {
        return media == null ? 0 : media.length;
    }

    public synchronized long getTime() {
        if (!playing) {
            return baseTime;
        }
        long time = baseTime + SystemClock.uptimeMillis() - startedAt;
        return getLength() > 0 ? Math.min(time, getLength()) : time;
    }

    public synchronized void setTime(long time) {
        baseTime = Math.max(0, getLength() > 0 ? Math.min(time, getLength()) : time);
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public float getPosition() {
        return getLength() > 0 ? getTime() / (float) getLength() : 0f;
    }

    public void setPosition(float position) {
        if (getLength() > 0) {
            setTime((long) (position * getLength()));
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        if (playing && getLength() > 0) {
            // With length 10000 ms and baseTime 4000, EndReached is due 6000 ms later.
            handler.postDelayed(endReached, getLength() - baseTime);
        }
    }

    private synchronized void reachEnd() {
        baseTime = getLength();
        playing = false;
        post(Event.EndReached, 0);
    }

    private void post(int type, float value) {
        Event event = new Event(type, value);
        handler.post(() -> {
            EventListener current = listener;
            if (current != null) {
                current.onEvent(event);
            }
        });
    }
}
