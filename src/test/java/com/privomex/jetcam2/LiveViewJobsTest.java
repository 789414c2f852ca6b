/*
 * Drives whole live-view jobs on MainActivity's first tab. start() gives a DVR model a fresh card
 * folder, launches the app, joins the DVR's Wi-Fi through the connection dialog and waits for the
 * recording indicator. Helpers read the live fragment's views, the frames its preview screen has
 * drawn, the RY24 player view and the photo files on the card, and ask() sends hex commands over
 * HTTP to see what the DVR reports. Tests tap buttons, turn the screen or change the DVR's mode,
 * busy flag or issue values, then wait for the app to react. leave() tears down in a fixed order
 * after each test.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.NewView.NewPortraitPreview;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Fragment.PortraitPreviewFragment;
import com.privomex.jetcam2.host.AppRun;
import com.privomex.jetcam2.host.HostRunner;
import com.privomex.jetcam2.host.Phone;
import com.privomex.jetcam2.host.ShadowPhoneConnectivity;
import com.privomex.jetcam2.host.ShadowScreen;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.DvrStandIn;

/** Live view jobs (MainActivity tab 0), each run from the launcher against the DVR stand-in. */
@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewJobsTest {
    /**
     * A new folder per test, removed by the rule afterwards; start() hands a subfolder of it to
     * the DVR as its card, so photos() starts from this test's files.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Set by start(); leave() checks run and main for null because start() can fail before either
     * exists.
     */
    private DvrStandIn dvr;
    private AppRun run;
    private MainActivity main;

    /** The user leaves the app before the DVR goes off (PortraitPreview ends the process if its DVR is gone). */
    @After
    public void leave() {
        // Skips the screen teardown when start() failed before MainActivity came up.
        if (main != null) {
            run.step();
            main.finish();
            run.step();
            // The preview is stopped only after finish() has been stepped through, and the DVR is
            // taken off the phone last.
            main.mPortraitPreviewFragment.stopMPreview();
        }
        if (run != null) run.phone.setDvr(null);
    }

    /** From the launcher through the DVR's Wi-Fi to MainActivity's live tab; earlier: commands the DVR got before. */
    private void start(DvrStandIn.Model model, String... earlier) throws Exception {
        dvr = new DvrStandIn(model, card.newFolder()).start();
        // Commands sent here reach the DVR before the app exists, so its state is already set when
        // the app first connects; the last test uses this to open on the rear camera.
        for (String hex : earlier) ask(hex);
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
        // Stores the guide-complete flag before launch, so the run starts with the guide already
        // done.
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE).edit().putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
        run.launch();
        // run.state() is the failure message, so a timeout shows where the app got stuck.
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog && run.findText(dvr.ssid()) != null, 20));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
        // Only the RY24 path passes through FirstUsedSettingActivity: it is cancelled and the
        // dialog that follows is confirmed with its positive button.
        if (model == DvrStandIn.Model.RY24) {
            run.expect(FirstUsedSettingActivity.class, 30);
            run.click(R.id.btn_cancel);
            run.press(DialogInterface.BUTTON_POSITIVE);
        }
        main = run.expect(MainActivity.class, 30);
        assertEquals(0, MainActivity.getViewPageCurrentPosition());
        // The shown recording indicator is taken as the sign that the live tab is up.
        assertTrue(run.waitFor(() -> live(R.id.recording).isShown(), 5));
    }

    private View live(int id) {
        // Looks ids up in the live fragment's own view tree, not the activity's.
        return main.mPortraitPreviewFragment.getView().findViewById(id);
    }

    private void tap(int id) {
        live(id).performClick();
    }

    /** Taps the camera switch: the loading view shows while the preview restarts on the other camera. */
    private void switchCamera() {
        tap(R.id.camera_change);
        // Both waits are needed: the first proves a restart began, the second that it ended;
        // waiting only for the hidden loader could pass before the tap takes effect.
        assertTrue(run.waitFor(() -> live(R.id.loading_layout).isShown(), 2));
        assertTrue(run.waitFor(() -> !live(R.id.loading_layout).isShown(), 5));
    }

    private ShadowScreen screen() {
        // The preview view's shadow records the frames drawn to it.
        return Shadow.extract(live(R.id.camera_preview));
    }

    /** The last frame shows the DVR's picture (its two-colour checks), not a blank surface. */
    private boolean showsPicture() {
        Bitmap shown = screen().frame();
        // Compares the pixel at (4,4) with one a twentieth of the width further right, for a
        // 640-wide frame x = 36; equal colours, or no frame yet, count as no picture.
        return shown != null && shown.getPixel(4, 4) != shown.getPixel(4 + shown.getWidth() / 20, 4);
    }

    /** The RY24 live view in the preview area, or null. */
    private NewPortraitPreview ry24View() {
        ViewGroup layout = (ViewGroup) live(R.id.new_preview);
        // Only direct children are searched, and the first match is returned.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof NewPortraitPreview) return (NewPortraitPreview) layout.getChildAt(i);
        }
        return null;
    }

    private static boolean playing(NewPortraitPreview view) {
        // Reads the view's private player by reflection; null means playback was not set up yet.
        MediaPlayer player = ReflectionHelpers.getField(view, "mediaPlayer");
        return player != null && player.isPlaying();
    }

    /** The photos on the DVR's card, as paths under PHOTO. */
    private Set<String> photos() {
        Path root = dvr.folder().toPath().resolve("PHOTO");
        // Files.walk also returns the root and folders, so only regular files are kept, as paths
        // relative to PHOTO such as A/name.jpg; the stream is closed by the try block.
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The one photo taken since then, or null while there is none. */
    private String newPhoto(Set<String> before) {
        Set<String> now = photos();
        // photos() builds a new set, so removing the earlier names leaves the caller's set
        // unchanged.
        now.removeAll(before);
        // Null for zero or for more than one new file, so a waitFor keeps polling until exactly
        // one appears.
        return now.size() == 1 ? now.iterator().next() : null;
    }

    private String text(int id) {
        return run.app.getString(id);
    }

    /** A command to the R600 from outside the app; returns its answer. */
    private static String ask(String hex) throws Exception {
        // Goes to the DVR's host directly, not through the app, and reads the answer as ISO-8859-1
        // so each byte becomes one char.
        try (InputStream in = new URL("http://" + DvrStandIn.HOST + "/do/JET_DVR_CMD_LIST/" + hex).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    // job 8: watch live, switch camera, full screen

    @Test
    public void r600LiveShowsDvrFramesSwitchesToRearAndGoesFullScreen() throws Exception {
        start(DvrStandIn.Model.R600);
        // frames() > 0 alone could pass on a blank surface, so showsPicture() must also hold.
        assertTrue(run.waitFor(() -> screen().frames() > 0 && showsPicture(), 10));
        // The front camera's pixel is kept so the wait after the switch can see the picture
        // change.
        int front = screen().frame().getPixel(4, 4);
        switchCamera();
        // After switching to the rear camera the DVR's answer to 820C00 ends in 01; the last test
        // sees 00 after switching back to front.
        assertTrue(ask("820C00").endsWith("01"));
        assertTrue(run.waitFor(() -> screen().frame().getPixel(4, 4) != front, 5));

        run.turn("land");
        assertFalse(live(R.id.capture_button).isShown());
        assertFalse(live(R.id.camera_change).isShown());
        assertFalse(main.findViewById(R.id.main_tabLayout).isShown());
        // In landscape the controls and tabs are hidden and the preview area fills its parent's
        // height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, live(R.id.new_preview).getLayoutParams().height);
        // Counting from the turn makes the wait need new frames drawn after rotation, not the
        // frame already held.
        int turned = screen().frames();
        assertTrue(run.waitFor(() -> screen().frames() > turned && showsPicture(), 5));
        run.turn("port");
        assertTrue(run.waitFor(() -> live(R.id.capture_button).isShown() && live(R.id.shutter).isShown(), 5));
    }

    @Test
    public void ry24LivePlaysSwitchesToMirroredRearAndRebuildsOnRotation() throws Exception {
        start(DvrStandIn.Model.RY24);
        assertTrue(run.waitFor(() -> ry24View() != null && playing(ry24View()), 5));
        NewPortraitPreview front = ry24View();
        // The front view is drawn unmirrored with scaleX 1; the switch replaces it with a new view
        // at scaleX -1, a horizontal mirror.
        assertEquals(1f, front.getScaleX(), 0f);
        switchCamera();
        assertEquals(PortraitPreviewFragment.RY24_REAR_CAM, PortraitPreviewFragment.RY24_CURRENT_CAM);
        NewPortraitPreview rear = ry24View();
        assertNotEquals(front, rear);
        assertEquals(-1f, rear.getScaleX(), 0f);
        assertTrue(playing(rear));

        run.turn("land");
        assertFalse(live(R.id.capture_button).isShown());
        assertFalse(main.findViewById(R.id.main_tabLayout).isShown());
        // Rotation builds yet another view, and the rear camera's mirror is kept on it.
        assertTrue(run.waitFor(() -> ry24View() != null && ry24View() != rear && playing(ry24View()), 5));
        assertEquals(-1f, ry24View().getScaleX(), 0f);
        run.turn("port");
        assertTrue(run.waitFor(() -> live(R.id.capture_button).isShown(), 5));
    }

    // job 9: start/stop recording

    @Test
    public void recordButtonStopsThenStartsDvrRecording() throws Exception {
        start(DvrStandIn.Model.R600);
        // The DVR starts in mode 11 with the recording indicator on; a tap moves it to 01 and
        // hides the indicator and shutter, and a second tap restores all three.
        assertEquals("11", dvr.mode());
        tap(R.id.capture_button);
        assertTrue(run.waitFor(() -> "01".equals(dvr.mode()) && !live(R.id.recording).isShown(), 5));
        assertFalse(live(R.id.shutter).isShown());
        // The condition never holds, so this wait just runs out its full limit as a pause.
        run.waitFor(() -> false, 2);
        tap(R.id.capture_button);
        assertTrue(run.waitFor(() -> "11".equals(dvr.mode()) && live(R.id.recording).isShown(), 5));
        assertTrue(live(R.id.shutter).isShown());
    }

    // job 10: snapshot from live

    @Test
    public void r600ShutterAddsPhotoOfFrontCameraAndReenablesAfterASecond() throws Exception {
        start(DvrStandIn.Model.R600);
        Set<String> before = photos();
        tap(R.id.shutter);
        assertFalse(live(R.id.shutter).isEnabled());
        // The start beep is a private MediaPlayer read by reflection; it must be playing right
        // after the tap.
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(main.mPortraitPreviewFragment, "stillCaptureStartBeep")).isPlaying());
        assertTrue(run.waitFor(() -> newPhoto(before) != null, 5));
        // The new photo's name ends in RM.JPG when the front camera is shown.
        assertTrue(newPhoto(before).endsWith("RM.JPG"));
        assertTrue(run.waitFor(() -> live(R.id.shutter).isEnabled(), 3));
    }

    @Test
    public void ry24ShutterAddsPhotoAndWaitsForTheDvrsAnswer() throws Exception {
        start(DvrStandIn.Model.RY24);
        Set<String> before = photos();
        tap(R.id.shutter);
        assertFalse(live(R.id.shutter).isEnabled());
        assertTrue(run.waitFor(() -> newPhoto(before) != null, 5));
        // The RY24 photo lands in subfolder A, named with a PIC_ prefix and an _SM.jpg ending.
        assertTrue(newPhoto(before).matches("A/PIC_.*_SM\\.jpg"));
        assertTrue(run.waitFor(() -> live(R.id.shutter).isEnabled(), 3));
    }

    // rules and error paths

    @Test
    public void snapshotRefusedByBusyDvrHoldsShutterTwoSecondsAndWithoutCardSaysSo() throws Exception {
        start(DvrStandIn.Model.R600);
        Set<String> before = photos();
        dvr.setBusy(true);
        tap(R.id.shutter);
        assertTrue(run.waitFor(() -> text(R.string.snapshot_busy).equals(ShadowToast.getTextOfLatestToast()), 5));
        // After a pause of one the shutter is still off, and it turns back on within three more.
        run.waitFor(() -> false, 1);
        assertFalse(live(R.id.shutter).isEnabled());
        assertTrue(run.waitFor(() -> live(R.id.shutter).isEnabled(), 3));
        dvr.setBusy(false);
        // With these issue values the snapshot is refused with the not-ready toast, and the card's
        // photo set stays as before.
        dvr.setIssues("01", "01", "00", "00");
        tap(R.id.shutter);
        assertTrue(run.waitFor(() -> text(R.string.sd_is_not_ready).equals(ShadowToast.getTextOfLatestToast()), 5));
        assertEquals(before, photos());
    }

    @Test
    public void recordingCannotStartWithSdCardIssue() throws Exception {
        start(DvrStandIn.Model.RY24);
        tap(R.id.capture_button);
        // Recording is stopped first, so the DVR is in mode 01 when the card issue appears.
        assertTrue(run.waitFor(() -> "01".equals(dvr.mode()) && !live(R.id.recording).isShown(), 5));
        dvr.setIssues("01", "01", "00", "00");
        // An issue appearing while stopped makes the app show the abnormal-card dialog on its own.
        assertTrue(run.waitFor(() -> text(R.string.dialog_sd_abnormal).equals(run.message()), 5));
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(() -> false, 2);
        tap(R.id.capture_button);
        // A new tap only shows the no-card message; after the pause the DVR is still in mode 01,
        // so recording did not start.
        assertEquals(text(R.string.dialog_card_not_exist), run.message());
        run.waitFor(() -> false, 1);
        assertEquals("01", dvr.mode());
    }

    @Test
    public void cameraIssueTurnsLiveButtonsIntoTheQuitNotice() throws Exception {
        start(DvrStandIn.Model.R600);
        // These values make the service flag a camera issue without a dialog; the record tap then
        // shows the reconnect-failed message and leaves mode 11 untouched.
        dvr.setIssues("00", "01", "01", "00");
        assertTrue(run.waitFor(() -> DVRService.CURRENT_DVR_HAS_CAMERA_ISSUE, 5));
        assertNull(run.dialog());
        tap(R.id.capture_button);
        assertEquals(text(R.string.message_reconnect_failed), run.message());
        run.waitFor(() -> false, 1);
        assertEquals("11", dvr.mode());
    }

    @Test
    public void r600OpensOnTheCameraTheDvrShowsAndSwitchesBackToFront() throws Exception {
        start(DvrStandIn.Model.R600, "820A0101");
        // The command sent before launch makes the app open with the rear button checked and the
        // rear camera current.
        assertTrue(((RadioButton) live(R.id.back)).isChecked());
        assertEquals(PortraitPreviewFragment.RY24_REAR_CAM, PortraitPreviewFragment.RY24_CURRENT_CAM);
        switchCamera();
        assertTrue(ask("820C00").endsWith("00"));
    }
}
