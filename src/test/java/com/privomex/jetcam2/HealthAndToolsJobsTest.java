/*
 * End-to-end Robolectric tests of DVR health reporting while connected, the hidden engineer and
 * SQA modes, and the HTTP API test screens, each driven from the launcher. Unlike
 * FirmwareJobsBase, start also launches the app at once. connect always goes through RY24's
 * first-use page, and offline reaches DVRConnectionErrorActivity without a DVR. Health tests
 * change the DVR's four issue fields with setIssues and watch the notifications, dialogs and the
 * recording mark. notice, shown and shownText read the app's notification text and the front
 * screen's views.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.HttpApiValidation.HttpApiValidationActivity;
import com.privomex.jetcam2.HttpApiValidation.HttpApiValidationCategoryActivity;
import com.privomex.jetcam2.HttpApiValidation.SetDeviceOperationModeActivity;
import com.privomex.jetcam2.HttpApiValidation.SystemRegularQueryActivity;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.host.AppRun;
import com.privomex.jetcam2.host.HostRunner;
import com.privomex.jetcam2.host.Phone;
import com.privomex.jetcam2.host.ShadowPhoneConnectivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import standin.DvrStandIn;

/** DVR health while connected, the hidden engineer/SQA mode and the HTTP API test screens, run from the launcher. */
@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class)
public class HealthAndToolsJobsTest {
    /**
     * Each DVR created here gets a fresh temporary folder as its card.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private DvrStandIn dvr;
    private AppRun run;

    @After
    public void stopDvr() {
        // Detaches the DVR from the phone so nothing stays connected into the next test.
        if (run != null) run.phone.setDvr(null);
    }

    private void start(DvrStandIn dvr) {
        this.dvr = dvr;
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
        // Marks the guide as done so the launcher goes straight to the connection dialog.
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE).edit()
                .putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
        run.launch();
    }

    /** From the launcher through the connection dialog (and RY24's first-use page) to the live page. */
    private MainActivity connect(DvrStandIn.Model model) throws Exception {
        return connect(new DvrStandIn(model, card.newFolder()).start());
    }

    private MainActivity connect(DvrStandIn standIn) {
        start(standIn);
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog && run.findText(dvr.ssid()) != null, 20));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
        // A newly created RY24 always opens the first-use page, which is cancelled and then
        // confirmed away.
        if (dvr.model() == DvrStandIn.Model.RY24) {
            run.expect(FirstUsedSettingActivity.class, 30);
            run.click(R.id.btn_cancel);
            run.press(DialogInterface.BUTTON_POSITIVE);
        }
        return run.expect(MainActivity.class, 30);
    }

    private DVRConnectionErrorActivity offline() {
        start(null);
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog, 20));
        run.click(R.id.offline_area);
        return run.expect(DVRConnectionErrorActivity.class, 10);
    }

    private String text(int id) {
        return run.app.getString(id);
    }

    /** The text of the app's notification with this id, or null. */
    private String notice(int id) {
        Notification n = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // String.valueOf turns a notification with no text into "null", not a null result.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean shown(int id) {
        // Throws if the front screen has no view with this id.
        return run.front().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String shownText(int id) {
        return ((TextView) run.front().findViewById(id)).getText().toString();
    }

    private void tap(int id, int times) {
        // All taps happen before a single step, so they count as one quick burst. The pause test
        // below relies on this.
        for (int i = 0; i < times; i++) run.click(id);
        run.step();
    }

    // ---- job 35: DVR health while connected ----

    @Test
    public void sdIssueWhileConnectedNotifiesAndStopsRecordingMarkThenLostDvrOpensErrorScreen() throws Exception {
        connect(DvrStandIn.Model.R600);
        assertTrue(run.state(), run.waitFor(() -> shown(R.id.recording), 10));
        // The test expects 04 in the first field to give the no-space SD notice and to hide the
        // recording mark.
        dvr.setIssues("04", "01", "00", "00");
        assertTrue(run.state(), run.waitFor(() -> text(R.string.sd_error_no_space).equals(notice(DVRService.NOTIFICATION_ID_SD_ERROR)), 10));
        assertTrue(run.waitFor(() -> !shown(R.id.recording), 5));
        // Putting the first field back to 00 clears the notice and brings the recording mark back.
        dvr.setIssues("00", "01", "00", "00");
        assertTrue(run.waitFor(() -> notice(DVRService.NOTIFICATION_ID_SD_ERROR) == null && shown(R.id.recording), 5));
        // Taking the DVR away must end on the error screen within 20.
        run.phone.setDvr(null);
        run.expect(DVRConnectionErrorActivity.class, 20);
    }

    @Test
    public void temperatureAndCameraIssuesEachGiveTheirOwnNoticeAndClearTogether() throws Exception {
        connect(DvrStandIn.Model.R600);
        dvr.setIssues("00", "02", "00", "00");
        assertTrue(run.state(), run.waitFor(() -> text(R.string.temp_error_over_heat).equals(notice(DVRService.NOTIFICATION_ID_TEMP_ERROR)), 10));
        // A temperature issue alone gives no camera notice.
        assertNull(notice(DVRService.NOTIFICATION_ID_CAMERA_ERROR));
        dvr.setIssues("00", "02", "01", "02");
        // Main and sub camera issues share one notification, joined by a newline.
        String both = text(R.string.main_camera_error_no_connected) + "\n" + text(R.string.sub_camera_error_over_heat);
        assertTrue(run.state(), run.waitFor(() -> both.equals(notice(DVRService.NOTIFICATION_ID_CAMERA_ERROR)), 10));
        assertNull(notice(DVRService.NOTIFICATION_ID_SD_ERROR));
        // Temperature and camera issues do not hide the recording mark, unlike the SD issues.
        assertTrue(shown(R.id.recording));
        dvr.setIssues("00", "01", "00", "00");
        assertTrue(run.waitFor(() -> notice(DVRService.NOTIFICATION_ID_TEMP_ERROR) == null
                && notice(DVRService.NOTIFICATION_ID_CAMERA_ERROR) == null, 5));
    }

    @Test
    public void sdSlotOutStopsRecordingMarkWithoutNoticeNoCardGivesOne() throws Exception {
        connect(DvrStandIn.Model.R600);
        assertTrue(run.state(), run.waitFor(() -> shown(R.id.recording), 10));
        dvr.setIssues("02", "01", "00", "00");
        assertTrue(run.state(), run.waitFor(() -> !shown(R.id.recording), 10));
        // Gives any SD notice one unit to show up before asserting that there is none.
        run.waitFor(() -> false, 1);
        assertNull(notice(DVRService.NOTIFICATION_ID_SD_ERROR));
        dvr.setIssues("01", "01", "00", "00");
        assertTrue(run.waitFor(() -> text(R.string.sd_error_no_sd).equals(notice(DVRService.NOTIFICATION_ID_SD_ERROR)), 5));
    }

    @Test
    public void ry24SdErrorShowsFormatOrReplaceAlertOnce() throws Exception {
        connect(DvrStandIn.Model.RY24);
        dvr.setIssues("06", "01", "00", "00");
        assertTrue(run.state(), run.waitFor(() -> text(R.string.dialog_sd_abnormal).equals(run.message()), 15));
        // Along with the alert, the mount-error notice is posted.
        assertEquals(text(R.string.sd_error_mount_error), notice(DVRService.NOTIFICATION_ID_SD_ERROR));
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(() -> false, 3);
        // After the alert is dismissed, it is not shown again for the same issue.
        assertNull(run.message());
    }

    @Test
    public void olderR600FirmwareAsksForUpgradeAtStartAndYesOpensInfo() throws Exception {
        DvrStandIn older = new DvrStandIn(DvrStandIn.Model.R600, card.newFolder()).start();
        // Sets up the older firmware before connecting: writes the firmware file, sends the DVR
        // command, then polls up to 100 times 50 ms for the version to change.
        Files.write(new File(older.folder(), "SPHOST.BRN").toPath(), "R600 01.01.10".getBytes());
        assertEquals(200, ((HttpURLConnection) new URL("http://" + DvrStandIn.HOST + "/do/JET_DVR_CMD_LIST/810900").openConnection()).getResponseCode());
        for (int i = 0; i < 100 && !"01.01.10".equals(older.firmwareVersion()); i++) Thread.sleep(50);
        Thread.sleep(600); // its reboot
        connect(older);
        assertTrue(run.state(), run.waitFor(() -> text(R.string.dvr_need_upgrade).equals(run.message()), 10));
        run.press(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        assertTrue(run.state(), run.waitFor(() -> run.front().findViewById(R.id.update_dvr_firmware_btn).isShown(), 10));
    }

    // ---- job 36: hidden engineer / SQA mode ----

    @Test
    public void eightTapsOnOfflineTitleTurnOnEngineerModeAndTheCloudMovesToDevelop() throws Exception {
        offline();
        // Before engineer mode is on, sessions go to the plain API path on port 18443.
        assertTrue(ShadowLog.getLogsForTag("RetrofitManager").stream().anyMatch(l -> l.msg.endsWith("18443/api/sessions")));
        assertFalse(shown(R.id.text_engineering_mode));
        // Eight quick taps on the offline title turn engineer mode on.
        tap(R.id.txt_pb_title, 8);
        assertTrue(shown(R.id.text_engineering_mode));
        assertEquals(text(R.string.engineer_mode_title), shownText(R.id.text_engineering_mode));
        assertEquals("Engineer mode enable.\nPlease reboot APP.", run.message());

        ShadowLog.clear();
        // A new offline start keeps the mode and moves the sessions URL under /develop.
        offline();
        assertEquals(text(R.string.engineer_mode_title), shownText(R.id.text_engineering_mode));
        assertTrue(ShadowLog.getLogsForTag("RetrofitManager").stream().anyMatch(l -> l.msg.endsWith("18443/develop/api/sessions")));
    }

    @Test
    public void tapsWithPausesDoNotCountSqaImageGivesSqaModeAndEightMoreTurnItOff() throws Exception {
        offline();
        // Seven taps, a 4-unit pause and one more tap make eight taps, but the pause resets the
        // count, so the mode stays off.
        tap(R.id.txt_pb_title, 7);
        run.waitFor(() -> false, 4);
        tap(R.id.txt_pb_title, 1);
        assertFalse(shown(R.id.text_engineering_mode));
        tap(R.id.img_sqa_engineer_btn, 8);
        assertEquals(text(R.string.engineer_sqa_mode_title), shownText(R.id.text_engineering_mode));
        // Eight more taps on the same image turn the mode off again.
        tap(R.id.img_sqa_engineer_btn, 8);
        assertFalse(shown(R.id.text_engineering_mode));
        assertEquals("Engineer mode disable.\nPlease reboot APP.", run.message());
    }

    // ---- job 37: HTTP API test screens ----

    private void openTestScreen(int group, String command) {
        // The validation button must be showing on the connected live page.
        assertTrue(shown(R.id.validation_activity_btn));
        run.click(R.id.validation_activity_btn);
        run.expect(HttpApiValidationCategoryActivity.class, 10);
        run.click(group);
        run.expect(HttpApiValidationActivity.class, 10);
        // The command list may fill in late, so the row is awaited before it is clicked.
        assertTrue(run.state(), run.waitFor(() -> run.findText(command) != null, 5));
        run.findText(command).performClick();
    }

    @Test
    public void systemRegularQueryScreenShowsModeAndIssues() throws Exception {
        connect(DvrStandIn.Model.R600);
        openTestScreen(R.id.system_btn, "System regular query");
        run.expect(SystemRegularQueryActivity.class, 10);
        run.click(R.id.system_regular_query_start_btn);
        assertTrue(run.state(), run.waitFor(() -> "Mode: Video On\nNo error".equals(shownText(R.id.result_txt)), 5));
        dvr.setIssues("01", "02", "00", "00");
        run.click(R.id.system_regular_query_start_btn);
        // With issues set, each error line ends with a newline, including the last one.
        assertTrue(run.waitFor(() -> "Mode: Video On\nSD card error\nTemperature error\n".equals(shownText(R.id.result_txt)), 5));
        run.click(R.id.clear_result_btn);
        // Clearing puts the result back to the empty-result string.
        assertEquals(text(R.string.validation_result_empty), shownText(R.id.result_txt));
    }

    @Test
    public void setOperationModeScreenPutsDvrInPreview() throws Exception {
        connect(DvrStandIn.Model.R600);
        openTestScreen(R.id.command_btn, "Set device operation mode");
        SetDeviceOperationModeActivity screen = run.expect(SetDeviceOperationModeActivity.class, 10);
        ((Spinner) screen.findViewById(R.id.mode_sp)).setSelection(1);
        run.step();
        run.click(R.id.system_regular_query_start_btn);
        assertTrue(run.state(), run.waitFor(() -> "Status: STATUS_PREVIEW".equals(shownText(R.id.result_txt)), 5));
        assertEquals("01", dvr.mode());
    }
}
