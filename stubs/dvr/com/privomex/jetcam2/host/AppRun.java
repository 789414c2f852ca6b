// Host for running the app under Robolectric as a phone runs it: starts the manifest's launcher activity, drives the
// main looper in small steps while the DVR stand-in answers on other threads, runs the activities and services the app
// starts (back stack, finish, NO_HISTORY / CLEAR_TOP / NEW_TASK with CLEAR_TASK) and the jobs it schedules, plays the
// user's part, and draws the screen to a PNG. As the phone does, it draws the window in front on the frames that lay it
// out after a change, shows and hides SurfaceViews' surfaces with their views, and plays the app's raw sounds for their
// length.
package com.privomex.jetcam2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.HttpApi.HttpRequest;
import com.privomex.jetcam2.R;

import org.altbeacon.beacon.BeaconManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class AppRun {
    public static final long STEP_MS = 50;
    private static Map<Field, Object> initialStatics;
    private static AppRun current;

    public final Application app;
    public final Phone phone;
    /** What the app opened outside itself (system settings, the store). */
    public final List<Intent> outside = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** When each scheduled job is next due (elapsed realtime), and the jobs running with their services. */
    private final Map<JobInfo, Long> due = new IdentityHashMap<>();
    private final Map<JobInfo, ServiceController<? extends JobService>> jobs = new IdentityHashMap<>();
    /** The user's part at start-up: OK on the notice; permissions granted (true), refused (false) or left open (null). */
    public boolean okNotice = true;
    public Boolean grant = true;
    /** Where the user's acts and screen changes are told, or null. */
    public PrintStream log;
    private ShadowActivity.PermissionsRequest answered;
    private String shown = "";
    private int startId;
    private Bitmap drawn;
    private final Set<View> drawing = Collections.newSetFromMap(new WeakHashMap<>());

    public AppRun(Phone phone) {
        if (!"127.0.0.1".equals(HttpRequest.DVR_ADDRESS)) {
            throw new IllegalStateException("the app's DVR address is " + HttpRequest.DVR_ADDRESS + ", not the stand-in's 127.0.0.1");
        }
        resetStatics();
        // paused, Robolectric's Choreographer gives a frame when the clock passes it, and the clock moves with the host's steps
        // only (unpaused, it moves the clock on by a frame at each frame asked for: an animation ran seconds within one step)
        ShadowChoreographer.setPaused(true);
        this.phone = phone;
        app = RuntimeEnvironment.getApplication();
        sounds();
        current = this;
    }

    /**
     * The app's process ends with the test (HostRunner): the services it left running go, so their threads (the DVR
     * polling loop) stop rather than post into later runs.
     */
    static void end() {
        if (current != null) new ArrayList<>(current.services.keySet()).forEach(current::stopService);
        current = null;
    }

    /** MediaPlayer.create(context, R.raw.x) plays each of the app's sounds for the length of its recording. */
    private void sounds() {
        for (Field f : R.raw.class.getFields()) {
            try (InputStream in = new BufferedInputStream(app.getResources().openRawResource(f.getInt(null)))) {
                AudioInputStream sound = AudioSystem.getAudioInputStream(in);
                int ms = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)),
                        new ShadowMediaPlayer.MediaInfo(ms, 0));
            } catch (Exception e) {
                throw new IllegalStateException(f.getName(), e);
            }
        }
    }

    /** Starts the activity the manifest names for MAIN/LAUNCHER, as the phone's launcher does. */
    public Activity launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The user turns the phone to this orientation ("port" or "land"); the activity in front gets the change. */
    public void turn(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        stack.peek().configurationChange();
    }

    /** The top-most dialog showing over the activity in front, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == front())) return d;
        }
        return null;
    }

    public void step() {
        phone.sync();
        if (front() != null) {
            View screen = front().getWindow().getDecorView();
            surfaces(screen);
            if (drawing.add(screen)) screen.getViewTreeObserver().addOnPreDrawListener(() -> draw(screen));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        follow();
        if (log != null && !state().equals(shown)) log.println("  " + (shown = state()));
        if (grant != null && answerPermissions(grant)) tell("user: " + (grant ? "grants" : "refuses") + " the permissions");
        if (okNotice && app.getString(R.string.dialog_app_highlight_remind_msg).equals(message())) {
            tell("user: OK on the notice");
            press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** As the phone does, the window in front is drawn on the frames that lay it out after a change, not between them. */
    private boolean draw(View screen) {
        if (front() != null && front().getWindow().getDecorView() == screen && screen.getWidth() > 0) {
            if (drawn == null || drawn.getWidth() != screen.getWidth() || drawn.getHeight() != screen.getHeight()) {
                drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            }
            screen.draw(new Canvas(drawn));
        }
        return true;
    }

    /** The phone makes a SurfaceView's surface when the view shows and drops it when it hides. */
    private static void surfaces(View v) {
        if (v instanceof SurfaceView) {
            ((ShadowScreen) Shadow.extract(v)).show(v.isShown());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    void tell(String s) {
        if (log != null) log.println(s);
    }

    public boolean waitFor(BooleanSupplier done, int seconds) {
        for (long t = 0; t < seconds * 1000L && !done.getAsBoolean(); t += STEP_MS) step();
        return done.getAsBoolean();
    }

    /** Runs until an activity of this class is in front, or fails saying what is in front. */
    public <T extends Activity> T expect(Class<T> cls, int seconds) {
        if (!waitFor(() -> cls.isInstance(front()), seconds)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " in front within " + seconds + " s; " + state());
        }
        return cls.cast(front());
    }

    public String state() {
        Dialog d = dialog();
        return "front: " + (front() == null ? "none" : front().getClass().getSimpleName())
                + (d == null ? "" : ", dialog: " + d.getClass().getSimpleName() + (message() == null ? "" : " '" + message() + "'"));
    }

    /** The user's answer to an open permission prompt: all granted or all refused. False when none is open. */
    public boolean answerPermissions(boolean grant) {
        Activity a = front();
        ShadowActivity.PermissionsRequest r = a == null ? null : shadowOf(a).getLastRequestedPermission();
        if (r == null || r == answered) return false;
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
        ActivityController<? extends Activity> c = stack.peek();
        c.pause();
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        c.resume();
        return true;
    }

    /** The message of the alert dialog in front, or null. */
    public String message() {
        Dialog d = dialog();
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog in front; the screen's next frame follows. */
    public void press(int which) {
        Dialog d = dialog();
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : null;
        if (b == null) throw new AssertionError("no alert button " + which + "; " + state());
        b.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** A view of the dialog in front, else of the activity in front. */
    public View view(int id) {
        Dialog d = dialog();
        View v = d == null ? null : d.findViewById(id);
        if (v == null && front() != null) v = front().findViewById(id);
        if (v == null) throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + "; " + state());
        return v;
    }

    public void click(int id) {
        view(id).performClick();
    }

    /** The user's finger on the main screen's tab at this index (down, then up). */
    public void touchTab(int index) {
        View tab = ((ViewGroup) ((TabLayout) front().findViewById(R.id.main_tabLayout)).getChildAt(0)).getChildAt(index);
        long t = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The shown view (dialog first) whose text is this, or null. */
    public View findText(String text) {
        Dialog d = dialog();
        View v = d == null ? null : findText(d.getWindow().getDecorView(), text);
        return v != null || front() == null ? v : findText(front().getWindow().getDecorView(), text);
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the activity in front, and the dialog over it, at the display's size. */
    public File png(File file) throws IOException {
        DisplayMetrics dm = front().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        draw(front().getWindow().getDecorView(), canvas, dm, View.MeasureSpec.EXACTLY);
        Dialog d = dialog();
        if (d != null) {
            canvas.drawColor(0x99000000);
            draw(d.getWindow().getDecorView(), canvas, dm, View.MeasureSpec.AT_MOST);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void draw(View v, Canvas canvas, DisplayMetrics dm, int mode) {
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, mode), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, mode));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        int saved = canvas.save();
        canvas.translate((dm.widthPixels - v.getMeasuredWidth()) / 2f, (dm.heightPixels - v.getMeasuredHeight()) / 2f);
        v.draw(canvas);
        frames(v, canvas);
        canvas.restoreToCount(saved);
    }

    /** Paints the frame last posted to each shown SurfaceView where the view sits. */
    private static void frames(View v, Canvas canvas) {
        if (v.getVisibility() != View.VISIBLE) return;
        Bitmap frame = v instanceof SurfaceView ? ((ShadowScreen) Shadow.extract(v)).frame() : null;
        if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, v.getWidth(), v.getHeight()), null);
        if (!(v instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            int saved = canvas.save();
            canvas.translate(c.getLeft() - v.getScrollX(), c.getTop() - v.getScrollY());
            frames(c, canvas);
            canvas.restoreToCount(saved);
        }
    }

    private void follow() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) startService(i);
        while ((i = shadowOf(app).getNextStoppedService()) != null) stopService(i.getComponent().getClassName());
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) stopService(e.getKey());
        }
        runJobs();
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) open(i);
            else outside.add(i);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) close(c);
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService(load(name, Service.class), intent).create();
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs each scheduled job once its latency (periodic: its interval) has passed, as the phone's job scheduler does; a
     * job's service goes when the job finishes, and is stopped first when the app cancels or schedules the job anew.
     */
    private void runJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (Map.Entry<JobInfo, ServiceController<? extends JobService>> e : new ArrayList<>(jobs.entrySet())) {
            JobInfo job = e.getKey(), pending = scheduler.getPendingJob(job.getId());
            boolean finished = shadowOf(e.getValue().get()).getIsJobFinished();
            if (!finished && pending == job) continue;
            if (!finished) e.getValue().get().onStopJob(params(job));
            else if (pending == job && !job.isPeriodic()) scheduler.cancel(job.getId());
            jobs.remove(job);
            e.getValue().destroy();
        }
        long now = SystemClock.elapsedRealtime();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (jobs.containsKey(job) || now < due.computeIfAbsent(job, j -> now + (j.isPeriodic() ? j.getIntervalMillis() : j.getMinLatencyMillis()))) continue;
            due.put(job, now + job.getIntervalMillis());
            ServiceController<? extends JobService> c = Robolectric.buildService(load(job.getService().getClassName(), JobService.class)).create();
            if (c.get().onStartJob(params(job))) {
                jobs.put(job, c);
            } else {
                c.destroy();
                if (!job.isPeriodic()) scheduler.cancel(job.getId());
            }
        }
    }

    private static JobParameters params(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) c.destroy();
    }

    private void open(Intent intent) {
        Class<? extends Activity> cls = load(intent.getComponent().getClassName(), Activity.class);
        int flags = intent.getFlags();
        ActivityController<? extends Activity> top = stack.peek();
        List<ActivityController<? extends Activity>> gone = new ArrayList<>();
        // as on a phone, CLEAR_TASK clears the task only together with NEW_TASK
        int clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        if ((flags & clearTask) == clearTask) {
            gone.addAll(stack);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                gone.add(c);
                if (c.get().getClass() == cls) break;
            }
            if (gone.isEmpty() || gone.get(gone.size() - 1).get().getClass() != cls) gone.clear();
        } else if (top != null && (top.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            gone.add(top);
        }
        if (top != null) top.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if (top != null) top.stop();
        for (ActivityController<? extends Activity> g : gone) {
            stack.remove(g);
            if (!g.get().isFinishing()) g.get().finish();
            g.destroy();
        }
        stack.push(c);
        // its window opens: a step's time of frames, as the phone's screen gives them
        Duration frame = ShadowChoreographer.getFrameDelay();
        for (long t = 0; t < STEP_MS; t += frame.toMillis()) shadowOf(Looper.getMainLooper()).idleFor(frame);
    }

    private void close(ActivityController<? extends Activity> c) {
        boolean top = stack.peek() == c;
        stack.remove(c);
        if (top) {
            c.pause();
            if (!stack.isEmpty()) stack.peek().restart().resume();
            c.stop();
        }
        c.destroy();
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sandbox, and with it the app's static fields, outlives one test: the first run notes every static field of
     * the app's classes, later runs put them back (the Application's own are set anew each test); singletons and
     * contexts, which an earlier test class in the sandbox may have made, start out empty; so does AltBeacon's
     * BeaconManager, whose earlier consumers would otherwise get this run's beacons.
     */
    private static void resetStatics() {
        if (initialStatics != null) {
            initialStatics.forEach((f, v) -> {
                try {
                    f.set(null, v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            return;
        }
        initialStatics = new HashMap<>();
        ClassLoader loader = AppRun.class.getClassLoader();
        String app = RuntimeEnvironment.getApplication().getClass().getName();
        try {
            Path root = Paths.get(loader.getResource(app.replace('.', '/') + ".class").toURI());
            for (int i = app.split("\\.").length; i > 0; i--) root = root.getParent();
            try (Stream<Path> files = Files.walk(root.resolve("com/privomex/jetcam2"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(p).toString().replace('/', '.');
                    if (!name.endsWith(".class") || name.equals(app + ".class")) continue;
                    Class<?> c;
                    try {
                        c = Class.forName(name.substring(0, name.length() - 6), true, loader);
                    } catch (Throwable e) {
                        continue;
                    }
                    for (Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                            f.setAccessible(true);
                            Object v = f.get(null);
                            initialStatics.put(f, f.getType() == c || v instanceof Context ? null : v);
                        }
                    }
                }
            }
            Field beacons = BeaconManager.class.getDeclaredField("sInstance");
            beacons.setAccessible(true);
            initialStatics.put(beacons, null);
            beacons.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
