/*
 * Drives the real app through Robolectric from its launcher to the playback tab, against a
 * simulated DVR of one model, and checks both what the screens show and what changes on the DVR's
 * card or the phone's folders. Each test reaches the tab through the base's toPlayback or toMain.
 * It then taps list rows, entries of the "more" dialog and player buttons, and polls with waitFor
 * until the views or files reach the expected state. Rows are found by the file name text they
 * show. Views are looked up inside the playback fragment, so each assertion reads the live view
 * tree.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.host.AppRun;
import com.privomex.jetcam2.host.HostRunner;
import com.privomex.jetcam2.host.Phone;
import com.privomex.jetcam2.host.ShadowPhoneConnectivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.DvrStandIn;

/** Playback jobs (browse, play, snapshot, phone-side files), each from the launcher against the DVR stand-in. */
@RunWith(HostRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h760dp", shadows = ShadowPhoneConnectivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest extends PlaybackTestBase {
    /**
     * Both R600 names share one timestamp and differ only in the two letters before the extension,
     * so each appears as its own row. The playing test uses the second one as the clip to switch
     * to next.
     */
    private static final String R600_FRONT = "20240101_120000RM.MP4", R600_REAR = "20240101_120000RS.MP4";

    /**
     * True only when the row's thumbnail holds a BitmapDrawable exactly 160 pixels wide; any other
     * drawable or width counts as not shown. The row must already be laid out, because rowOf
     * returns null otherwise.
     */
    private boolean thumbnailShown(String name) {
        ListView list = main.findViewById(R.id.multi_pb_video_list_view);
        ImageView thumb = rowOf(list, name).findViewById(R.id.pb_photo_thumbnail);
        return thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 160;
    }

    /**
     * Returns -1 when the photo view holds no bitmap. So "> 0" accepts any decoded photo, while an
     * exact width such as 320 tells which image was loaded.
     */
    private int photoWidth() {
        Drawable d = ((ImageView) pb(R.id.show_photo)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void browseR600RecordingsWithFtpThumbnailsFiltersAndGrid() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        assertTrue(shows(R600_FRONT) && shows(R600_REAR));
        // Thumbnails load after the rows appear, so both are polled together for up to 20 seconds
        // rather than checked at once.
        assertTrue(waitFor(() -> thumbnailShown(R600_FRONT) && thumbnailShown(R600_REAR), 20));
        more(R.id.event_record_btn);
        // The event filter must replace the list: the regular front recording has to disappear, so
        // a list that only appended rows would fail.
        assertTrue(waitFor(() -> shows("20240101_121500RM.MP4") && !shows(R600_FRONT), 10));
        more(R.id.parking_record_btn);
        assertTrue(waitFor(() -> shows("20240101_030000RM.MP4"), 10));
        more(R.id.photo_btn);
        // Tapping a JPG row under the photo filter opens the full photo view instead of the
        // player.
        tapRow(R.id.multi_pb_video_list_view, "20240101_121600RM.JPG");
        assertTrue(waitFor(() -> visible(R.id.show_photo) && photoWidth() > 0, 10));
        // Leaving the photo first is needed because more() waits for the "more" button of the
        // playback tab to be shown.
        run.click(R.id.back_arrow);
        more(R.id.view_mode_btn);
        assertTrue(visible(R.id.multi_pb_video_grid_view));
        // Grid mode hides the whole list layout rather than just emptying it.
        assertFalse(visible(R.id.multi_pb_video_list_layout));
        more(R.id.edit_btn);
        assertTrue(visible(R.id.edit_layout));
    }

    @Test
    public void browseRY24RecordingsWithHttpThumbnailsAndPhotos() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        assertTrue(shows("REC_20240101_1200_1_RM.mp4") && shows("REC_20240101_1200_1_RS.mp4"));
        assertTrue(waitFor(() -> thumbnailShown("REC_20240101_1200_1_RM.mp4") && thumbnailShown("REC_20240101_1200_1_RS.mp4"), 20));
        more(R.id.view_mode_btn);
        // The grid cells show the date and time taken from the names: 20240101_1200 appears as
        // "01/01 12:00".
        assertTrue(waitFor(() -> run.findText("01/01 12:00") != null, 10));
        // Switching back to list mode is needed because tapRow below searches the list view, not
        // the grid.
        more(R.id.view_mode_btn);
        more(R.id.photo_btn);
        tapRow(R.id.multi_pb_video_list_view, "PIC_20240101_1202_3_SM.jpg");
        // Exactly 320 pixels proves that the full photo was loaded, not a 160-pixel thumbnail.
        assertTrue(waitFor(() -> visible(R.id.show_photo) && photoWidth() == 320, 10));
    }

    @Test
    public void playR600ClipWithGSensorSeekAndNext() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        // R600 clips are streamed over RTSP from the DVR's DCIM folder on the loopback host.
        String url = "rtsp://127.0.0.1/DCIM/" + R600_FRONT;
        tapRow(R.id.multi_pb_video_list_view, R600_FRONT);
        assertTrue(waitFor(() -> player().isPlaying(), 10));
        assertEquals(url, player().getPlayingVideoUrl());
        assertTrue(waitFor(() -> visible(R.id.g_meter_bg) && visible(R.id.g_meter_point), 5));
        // The clip must have played up to a seek bar progress of 20 or more, so the rewind below
        // has something to undo.
        assertTrue(waitFor(() -> ((SeekBar) pb(R.id.seekBar)).getProgress() >= 20, 10));
        run.click(R.id.playback_control_rewind10s);
        // This is read at once, without polling, so the rewind takes effect on the click.
        assertTrue(player().getTime() < 1000);
        run.click(R.id.playback_control_forward10s);
        // Jumping forward past the end stops playback and sets the end flag, rather than leaving
        // the player running.
        assertTrue(waitFor(() -> !player().isPlaying() && player().isVideoEnd(), 5));
        String next = "rtsp://127.0.0.1/DCIM/" + R600_REAR;
        // file_list_view is the list shown beside the player, not the browse list; tapping another
        // clip there switches the stream without leaving playback.
        tapRow(R.id.file_list_view, R600_REAR);
        assertTrue(waitFor(() -> next.equals(player().getPlayingVideoUrl()) && player().isPlaying(), 10));
    }

    @Test
    public void playRY24ClipOverFtp() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        tapRow(R.id.multi_pb_video_list_view, "REC_20240101_1200_1_RS.mp4");
        assertTrue(waitFor(() -> player().isPlaying(), 10));
        // Unlike R600, RY24 clips are fetched over FTP, and this rear clip comes from the B
        // subfolder of DCIM.
        assertEquals("ftp://127.0.0.1/DCIM/B/REC_20240101_1200_1_RS.mp4", player().getPlayingVideoUrl());
        assertTrue(waitFor(() -> visible(R.id.g_meter_bg), 5));
    }

    @Test
    public void snapshotWhilePlayingR600IsTakenByTheDvr() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        tapRow(R.id.multi_pb_video_list_view, R600_FRONT);
        assertTrue(waitFor(() -> player().isPlaying() && visible(R.id.shutter), 10));
        pb(R.id.shutter).performClick();
        assertTrue(waitFor(() -> new File(dvr.folder(), "PHOTO").list().length == 2, 10));
    }

    @Test
    public void snapshotWhilePlayingRY24IsSavedOnThePhone() throws Exception {
        toPlayback(DvrStandIn.Model.RY24);
        tapRow(R.id.multi_pb_video_list_view, "REC_20240101_1200_1_RM.mp4");
        assertTrue(waitFor(() -> player().isPlaying() && visible(R.id.shutter), 10));
        pb(R.id.shutter).performClick();
        // Download folder 3 is polled for null first, because list() returns null until the app
        // has created it.
        assertTrue(waitFor(() -> phoneFolder(3).list() != null && phoneFolder(3).list().length == 1, 10));
        // The saved name is the clip's name without extension, then an underscore, digits and
        // ".jpg".
        assertTrue(phoneFolder(3).list()[0].matches("REC_20240101_1200_1_RM_\\d+\\.jpg"));
        assertEquals(run.app.getString(R.string.toast_playback_snap_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneTabListsAndPlaysDownloadedRecordings() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        onPhone(R600_FRONT);
        TabLayout tabs = main.findViewById(R.id.storage_device_tabLayout);
        // Tab 1 is the phone page; phoneList finds its list through the local-files fragment.
        tabs.getTabAt(1).select();
        tapRow(phoneList(), R600_FRONT);
        assertTrue(waitFor(() -> player().isPlaying(), 10));
    }

    @Test
    public void offlineLocalPlaybackPlaysAndSharesPhoneFilesAndOnlyTipsOnDelete() throws Exception {
        onPhone(R600_FRONT);
        // A phone with a null DVR has nothing to join, so launching leads to the connection dialog
        // and its offline path.
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), null));
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE).edit()
                .putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog, 20));
        run.click(R.id.offline_area);
        run.expect(DVRConnectionErrorActivity.class, 10);
        run.click(R.id.local_playback_btn);
        // main must be set here, because toMain is skipped and every helper reads views through
        // main.
        main = run.expect(MainActivity.class, 10);
        tapRow(phoneList(), R600_FRONT);
        assertTrue(waitFor(() -> player().isPlaying(), 10));
        run.click(R.id.btn_video_share);
        // The share button ends in a chooser intent that leaves the app; it is collected in
        // run.outside, and only the last entry is checked.
        assertTrue(waitFor(() -> !run.outside.isEmpty() && Intent.ACTION_CHOOSER.equals(run.outside.get(run.outside.size() - 1).getAction()), 5));
        Intent send = run.outside.get(run.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // The path of the shared stream URI must point at the copied clip under the phone's
        // downloads.
        assertEquals("/downloads/DCIM/" + R600_FRONT, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        run.click(R.id.btn_video_delete);
        // For a phone file the delete dialog shows the local-only message. Confirming it must
        // leave the file on disk, as the next lines check.
        assertEquals(run.app.getString(R.string.playback_delete_dialog_message_for_local), run.message());
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(phoneFolder(0), R600_FRONT).isFile());
    }

    // rules the jobs rest on

    @Test
    public void busyDvrListIsAskedAgainUntilItAnswers() throws Exception {
        // toMain is used rather than toPlayback, because toPlayback waits for list rows that a
        // busy DVR does not send.
        toMain(DvrStandIn.Model.R600);
        dvr.setBusy(true);
        openPlaybackTab();
        TextView noContent = (TextView) pb(R.id.no_content_txv);
        assertTrue(waitFor(() -> noContent.isShown() && run.app.getString(R.string.no_content_syncing_busy).contentEquals(noContent.getText()), 10));
        dvr.setBusy(false);
        // Once the DVR is no longer busy, the app asks again by itself, with no further tap; the
        // list appears and the busy text hides.
        assertTrue(waitFor(() -> shows(R600_FRONT) && !noContent.isShown(), 10));
    }

    @Test
    public void sdCardTakenOutWhileBrowsingHidesTheListAndSaysThereIsNoContent() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        // The issue is reported while the list is already on screen, so the tab has to react to a
        // status change, not to a fresh load.
        dvr.setIssues("01", "00", "00", "00");
        TextView noContent = (TextView) pb(R.id.no_content_txv);
        assertTrue(waitFor(() -> noContent.isShown() && !pb(R.id.multi_pb_video_list_view).isShown(), 10));
        // The generic no-content text is shown, not the busy text used while syncing.
        assertEquals(run.app.getString(R.string.no_content), noContent.getText().toString());
    }

    @Test
    public void snapshotWhileDvrIsBusySaysSoAndTakesNothing() throws Exception {
        toPlayback(DvrStandIn.Model.R600);
        tapRow(R.id.multi_pb_video_list_view, R600_FRONT);
        assertTrue(waitFor(() -> player().isPlaying() && visible(R.id.shutter), 10));
        // Busy is set only after playback starts, so the player and shutter are already up when
        // the DVR refuses.
        dvr.setBusy(true);
        pb(R.id.shutter).performClick();
        assertTrue(waitFor(() -> run.app.getString(R.string.snapshot_busy).equals(ShadowToast.getTextOfLatestToast()), 10));
        // The PHOTO folder still holds only its single starting file.
        assertEquals(1, new File(dvr.folder(), "PHOTO").list().length);
    }
}
