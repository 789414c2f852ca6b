/*
 * Runs download, delete, protect, trim and share jobs on DVR recordings from the playback screen,
 * each test reaching it through toPlayback() with an R600 or RY24 model. Helpers select rows in
 * edit mode, play a row, map card-relative paths to files in the DVR's folder and read the intent
 * handed to the share chooser from run.outside. Tests then check files on the card and in the
 * phone folder, the list rows, dialogs and toasts. The recordings sit under DCIM for the R600 and
 * under DCIM/A for front and DCIM/B for rear on the RY24, as the paths in the tests show.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.host.HostRunner;
import com.privomex.jetcam2.host.ShadowPhoneConnectivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.DvrStandIn;

/** Jobs on DVR files (download, delete, protect, trim, share), each from the launcher against the DVR stand-in. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h760dp", shadows = ShadowPhoneConnectivity.class)
public class PlaybackEditJobsTest extends PlaybackTestBase {
    /**
     * One recording per camera with the same timestamp, RM for front and RS for rear.
     */
    private static final String R600_FRONT = "20240101_120000RM.MP4", R600_REAR = "20240101_120000RS.MP4";
    private static final String RY24_FRONT = "REC_20240101_1200_1_RM.mp4", RY24_REAR = "REC_20240101_1200_1_RS.mp4";

    private void select(String... names) {
        // Opens edit mode from the more menu, then taps each named row in the given order.
        more(R.id.edit_btn);
        for (String name : names) tapRow(R.id.multi_pb_video_list_view, name);
    }

    private File onDvr(String rel) {
        return new File(dvr.folder(), rel);
    }

    private void play(String name) {
        tapRow(R.id.multi_pb_video_list_view, name);
        // Waits until the player reports playing, so the buttons that follow act on an open clip.
        assertTrue(waitFor(() -> player().isPlaying(), 10));
    }

    /** What the app handed to the share sheet. */
    private Intent shared() {
        // Waits for the latest intent sent outside the app to be a chooser, then returns the
        // intent wrapped in its EXTRA_INTENT.
        assertTrue(waitFor(() -> !run.outside.isEmpty() && Intent.ACTION_CHOOSER.equals(run.outside.get(run.outside.size() - 1).getAction()), 20));
        return run.outside.get(run.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void downloadSelectedR600RecordingsToPhone() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        select(R600_FRONT, R600_REAR);
        run.click(R.id.action_download);
        // Done once both phone copies match their card files in length and the progress dialog has
        // closed.
        assertTrue(waitFor(() -> new File(phoneFolder(0), R600_REAR).length() == onDvr("DCIM/" + R600_REAR).length()
                && new File(phoneFolder(0), R600_FRONT).length() == onDvr("DCIM/" + R600_FRONT).length() && !MyProgressDialog.isShowing(), 20));
        // The download also brings the JPG with the front recording's base name.
        assertTrue(new File(phoneFolder(0), "20240101_120000RM.JPG").isFile());
    }

    @Test
    public void downloadPlayingRY24ClipToPhone() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        play(RY24_REAR);
        run.click(R.id.btn_video_download);
        assertTrue(waitFor(() -> new File(phoneFolder(0), RY24_REAR).length() == onDvr("DCIM/B/" + RY24_REAR).length()
                && !MyProgressDialog.isShowing(), 20));
    }

    @Test
    public void downloadAfterSharingAnotherR600ClipOnlyDownloads() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        play(R600_FRONT);
        run.click(R.id.btn_video_share);
        // Sharing the front clip first hands a chooser outside; the count is kept so the later
        // download can be shown to hand nothing more.
        shared();
        int handed = run.outside.size();
        run.click(R.id.back_arrow);
        play(R600_REAR);
        run.click(R.id.btn_video_download);
        assertTrue(waitFor(() -> new File(phoneFolder(0), R600_REAR).length() == onDvr("DCIM/" + R600_REAR).length()
                && !MyProgressDialog.isShowing(), 20));
        // A pause of one lets any late handoff arrive before the count is compared.
        run.waitFor(() -> false, 1);
        assertEquals(handed, run.outside.size());
    }

    @Test
    public void deleteSelectedR600RecordingsAfterConfirm() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        select(R600_REAR, R600_FRONT);
        run.click(R.id.action_delete);
        // The confirm text gets the count 2 in place of $1$; here the negative button confirms,
        // while deleteCancelledKeepsTheFile shows the positive one cancels.
        assertEquals(run.app.getString(R.string.gallery_delete_des).replace("$1$", "2"), run.message());
        run.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> !onDvr("DCIM/" + R600_REAR).exists() && !onDvr("DCIM/" + R600_FRONT).exists()
                && !shows(R600_FRONT) && !shows(R600_REAR) && !MyProgressDialog.isShowing(), 20));
    }

    @Test
    public void deletePlayingRY24Clip() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        play(RY24_FRONT);
        run.click(R.id.btn_video_delete);
        run.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> !onDvr("DCIM/A/" + RY24_FRONT).exists() && shows(RY24_REAR) && !shows(RY24_FRONT), 20));
    }

    @Test
    public void protectR600RecordingMovesItToUserSave() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        select(R600_FRONT);
        run.click(R.id.action_user_save);
        run.press(DialogInterface.BUTTON_NEGATIVE);
        // Protecting moves the file from DCIM to USERSAVE, so its row leaves the list while the
        // rear row stays, and it reappears in the user-save list.
        assertTrue(waitFor(() -> onDvr("USERSAVE/" + R600_FRONT).isFile() && !shows(R600_FRONT) && shows(R600_REAR), 20));
        assertFalse(onDvr("DCIM/" + R600_FRONT).exists());
        more(R.id.user_save_record_btn);
        assertTrue(waitFor(() -> shows(R600_FRONT), 10));
    }

    @Test
    public void protectRY24RecordingMovesItToShare() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        select(RY24_REAR);
        run.click(R.id.action_user_save);
        run.press(DialogInterface.BUTTON_NEGATIVE);
        // On the RY24 the rear clip is moved under SHARE/B instead.
        assertTrue(waitFor(() -> onDvr("SHARE/B/" + RY24_REAR).isFile(), 20));
    }

    @Test
    public void trimR600ClipAndSaveTheCut() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        play(R600_FRONT);
        run.click(R.id.btn_video_edit);
        // The trim screen shows the clip's length, 00:10, once it has loaded.
        assertTrue(waitFor(() -> "00:10".contentEquals(((TextView) main.findViewById(R.id.text_trim_video_length)).getText()), 10));
        run.click(R.id.btn_start_trim);
        assertTrue(run.state(), waitFor(() -> visible(R.id.trim_complete_mode), 30));
        run.click(R.id.btn_trim_save);
        // Saving writes the cut to the phone folder under a cutter_ prefix.
        assertTrue(new File(phoneFolder(0), "cutter_" + R600_FRONT).length() > 0);
        run.click(R.id.btn_trim_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The cut is shared as ACTION_SEND with a stream URI ending in the cutter_ name.
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("cutter_" + R600_FRONT));
    }

    @Test
    public void shareRY24ClipThroughFileProvider() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        play(RY24_FRONT);
        run.click(R.id.btn_video_share);
        Intent send = shared();
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the app's package plus .provider as authority and path /temp/name, while
        // the copy sits in the cache's TEMP folder with the card file's length.
        assertEquals(run.app.getPackageName() + ".provider", uri.getAuthority());
        assertEquals("/temp/" + RY24_FRONT, uri.getPath());
        assertEquals(onDvr("DCIM/A/" + RY24_FRONT).length(), new File(run.app.getCacheDir(), "TEMP/" + RY24_FRONT).length());
    }

    // rules the jobs rest on

    @Test
    public void deleteCancelledKeepsTheFile() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        select(R600_REAR);
        run.click(R.id.action_delete);
        // The positive button cancels; after a pause the file and its row are both still there.
        run.press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> false, 2);
        assertTrue(onDvr("DCIM/" + R600_REAR).isFile() && shows(R600_REAR));
    }

    @Test
    public void downloadWithNothingSelectedSaysSo() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        more(R.id.edit_btn);
        run.click(R.id.action_download);
        // One step lets the toast appear; no progress dialog opens and the phone folder is missing
        // or empty.
        run.step();
        assertEquals(run.app.getString(R.string.gallery_no_file_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(MyProgressDialog.isShowing());
        assertFalse(phoneFolder(0).exists() && phoneFolder(0).list().length > 0);
    }

    @Test
    public void protectAFileAlreadySavedTellsWhichAndKeepsIt() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        // A copy is put in USERSAVE first, so the move finds the name taken; the message names the
        // file in place of $1$ and the original stays in DCIM.
        java.nio.file.Files.copy(onDvr("DCIM/" + R600_REAR).toPath(), onDvr("USERSAVE/" + R600_REAR).toPath());
        select(R600_REAR);
        run.click(R.id.action_user_save);
        run.press(DialogInterface.BUTTON_NEGATIVE);
        String exists = run.app.getString(R.string.dialog_moving_failed_cause_file_already_exist).replace("$1$", R600_REAR);
        assertTrue(run.state(), waitFor(() -> exists.equals(run.message()), 10));
        assertTrue(onDvr("DCIM/" + R600_REAR).isFile());
    }

    @Test
    public void protectWhileDvrStaysBusyGivesUp() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        select(RY24_FRONT);
        // Busy is set after selection and before the confirm, so the move ends in the
        // moving-failed toast and the file stays in DCIM/A.
        dvr.setBusy(true);
        run.click(R.id.action_user_save);
        run.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> run.app.getString(R.string.dialog_moving_failed).equals(ShadowToast.getTextOfLatestToast()), 20));
        assertTrue(onDvr("DCIM/A/" + RY24_FRONT).isFile());
    }
}
