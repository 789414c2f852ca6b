/*
 * End-to-end Robolectric tests of app-update, R600 firmware and RY24 OTA flows, each started from
 * the launcher with FirmwareJobsBase's helpers. The cloud object is set up with an app version or
 * packages before start. toMain or join then brings the app to a connected DVR, and the dialogs
 * are answered by button. Checks cover intents sent outside the app, files in the OTA cache
 * folder, the file names the base's watcher thread saw uploaded at the DVR's card root, the
 * versions the DVR reports afterwards, and the alarms and notifications that end an update.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.DVRUpdateReceiver;
import com.privomex.jetcam2.View.Activity.LogoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.DvrStandIn;

/** App update, R600 firmware and RY24 OTA jobs, each run from the launcher against the DVR and cloud stand-ins. */
public class FirmwareJobsTest extends FirmwareJobsBase {

    @Test
    public void forcedAppUpdateAtStartLeadsOnlyToTheStore() throws Exception {
        // true makes this app update forced, which is why the dialog below has no negative button.
        cloud.setApp("R1.4.66", true);
        start(DvrStandIn.Model.R600);
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> says("app R1.4.66"), 20));
        // With the put-off choice hidden, the positive button is the only way out.
        assertEquals(View.GONE, ((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.step();
        assertEquals("market://details?id=" + run.app.getPackageName(), run.outside.get(run.outside.size() - 1).getDataString());
    }

    @Test
    public void r600FirmwareFromTheAppIsUploadedThenCountdownAndCompleteNotification() throws Exception {
        olderR600();
        toMain();
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.dvr_need_upgrade)), 10));
        // On the need-upgrade dialog the negative button is the accepting one. It leads on to the
        // firmware button.
        run.press(DialogInterface.BUTTON_NEGATIVE);
        run.click(R.id.update_dvr_firmware_btn);
        assertTrue(run.state(), run.waitFor(() -> says("01.01.15"), 10));
        // Confirming the version dialog starts the upload, and the app moves to the update screen.
        run.press(DialogInterface.BUTTON_NEGATIVE);
        DVRConnectionErrorActivity error = run.expect(DVRConnectionErrorActivity.class, 20);
        assertEquals(DVRConnectionErrorActivity.ACTION_SHOW_DVR_UPDATE_DIALOG, error.getIntent().getAction());
        // The success text, with its placeholder filled with 3.
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.dvr_update_success).replace("$1$", "3")), 5));
        // uploaded is filled by the watcher thread started in toMain, so this proves the firmware
        // file reached the card root.
        assertTrue(uploaded.contains("SPHOST.BRN"));
        assertTrue(run.waitFor(() -> "01.01.16".equals(dvr.firmwareVersion()), 5));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The complete alarm is set for the exact time held in
        // DVRConnectionErrorActivity.TIME_UPDATING_COMPLETE.
        assertEquals(DVRConnectionErrorActivity.TIME_UPDATING_COMPLETE, alarm.triggerAtTime);
        // Firing the alarm by hand runs the receiver now, instead of waiting for real time to
        // pass.
        alarms.fireAlarm(alarm);
        run.step();
        Notification done = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DVRUpdateReceiver.NOTIFICATION_ID_DVR_UPDATE_COMPLETE);
        assertEquals(text(R.string.dvr_update_success_final_dialog_msg), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void ry24UpdateIsDownloadedFromTheCloudAfterTheWarning() throws Exception {
        // Two packages are offered: a map flagged true and a rear package flagged false. The test
        // expects the first to make the dialog's positive button disappear.
        cloud.setPackage("RY24", "map", "20250101", true);
        cloud.setPackage("RY24", "rear", "1.1.15.0", false);
        start(DvrStandIn.Model.RY24);
        toMain();
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.new_ota_text_has_new_version)) && says("map 20250101"), 10));
        assertEquals(View.GONE, ((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // With the positive button hidden, the negative one starts the download.
        run.press(DialogInterface.BUTTON_NEGATIVE);
        run.expect(DVRConnectionErrorActivity.class, 10);
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.new_ota_text_download_finish)), 30));
        File ota = new File(run.app.getCacheDir(), "OTA_" + MAC.replace(":", ""));
        assertTrue(new File(ota, "map/20250101/map.bin").isFile());
        assertTrue(new File(ota, "rear/1.1.15.0/rear_cam.bin").isFile());
        // A non-empty key file is saved next to the packages.
        assertTrue(new File(ota, "key/ota.key").length() > 0);
        // The cloud offered no front_cgi package, so no folder exists for it.
        assertFalse(new File(ota, "front_cgi").exists());
    }

    @Test
    public void ry24UpdateFromDeviceManagerIsInstalledAfterTheDownload() throws Exception {
        cloud.setPackage("RY24", "front_cgi", "1.1.15.0+1.0.4", false);
        start(DvrStandIn.Model.RY24);
        toMain();
        assertTrue(run.state(), run.waitFor(() -> says("front_cgi 1.1.15.0+1.0.4"), 10));
        run.press(DialogInterface.BUTTON_POSITIVE);
        settingsPage();
        run.click(R.id.devices_btn);
        run.step();
        run.click(R.id.btn_fw_update);
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.ota_dialog_message)), 5));
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.new_ota_text_download_finish)), 30));
        run.press(DialogInterface.BUTTON_POSITIVE);
        // After the download is confirmed the app goes back to LogoActivity before the install
        // shows up on the update screen.
        run.expect(LogoActivity.class, 5);
        assertTrue(run.state(), run.waitFor(() -> run.front() instanceof DVRConnectionErrorActivity
                && DVRConnectionErrorActivity.ACTION_SHOW_DVR_UPDATE_DIALOG.equals(run.front().getIntent().getAction()), 60));
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.dvr_update_success).replace("$1$", "2")), 5));
        // uploaded is a sorted set, so its toString lists names in alphabetical order. Only the
        // front binary and the key went up, not the rear or map files.
        assertEquals("[front_cam.bin, ota.key]", uploaded.toString());
        // Pins this constant's value after the install.
        assertEquals(1013, DVRService.WITCH_CAM_NEED_UPGRADE);
        assertTrue(run.waitFor(() -> dvr.information().contains("\"sw_front_version\":\"1.1.15.0\",\"sw_rear_version\":\"1.1.14.2\",\"sw_cgi_version\":\"1.0.4\""), 5));
        // The DVR's firmware version pairs the new front version with the unchanged rear version.
        assertEquals("1.1.15.0,1.1.14.2", dvr.firmwareVersion());
    }

    @Test
    public void updateCountdownResumedAfterRestartEndsInUpdateComplete() throws Exception {
        start(DvrStandIn.Model.RY24);
        knownDvr(dvr.ssid(), MAC);
        // A stored update time 20 seconds ahead makes the app resume an update countdown as soon
        // as it connects.
        run.app.getSharedPreferences(DVRConnectionErrorActivity.PREF_OTA_UPDATE_NAME, Context.MODE_PRIVATE).edit()
                .putLong(DVRConnectionErrorActivity.PREF_OTA_UPDATE_TIME_KEY, System.currentTimeMillis() + 20000).commit();
        run.launch();
        join();
        DVRConnectionErrorActivity error = run.expect(DVRConnectionErrorActivity.class, 30);
        assertEquals(DVRConnectionErrorActivity.ACTION_SHOW_DVR_IS_UPDATING, error.getIntent().getAction());
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.dvr_update_success).replace("$1$", "3")), 5));
        // Waits up to 25, longer than the 20-second countdown, for the final message.
        assertTrue(run.state(), run.waitFor(() -> text(R.string.dvr_update_success_final_dialog_msg).equals(run.message()), 25));
        run.press(DialogInterface.BUTTON_POSITIVE);
        // Once the countdown is done, the stored complete time is reset to 0.
        assertEquals(0, DVRConnectionErrorActivity.TIME_UPDATING_COMPLETE);
    }

    @Test
    public void appUpdateNotForcedCanBePutOffAndTheAppGoesOn() throws Exception {
        // false makes the update optional, so the negative button puts it off.
        cloud.setApp("R1.4.66", false);
        start(DvrStandIn.Model.R600);
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> says("app R1.4.66"), 20));
        run.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog, 10));
        // String.valueOf turns a null data string into "null", so intents without data do not
        // throw here.
        assertTrue(run.outside.stream().noneMatch(i -> String.valueOf(i.getDataString()).startsWith("market:")));
    }

    @Test
    public void r600UpdateIsRefusedWhileTheSdCardIsMissing() throws Exception {
        olderR600();
        toMain();
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.dvr_need_upgrade)), 10));
        run.press(DialogInterface.BUTTON_NEGATIVE);
        // The test expects a first field of 01 to mean no SD card, as the message checked below
        // shows.
        dvr.setIssues("01", "01", "00", "00");
        run.click(R.id.update_dvr_firmware_btn);
        assertTrue(run.state(), run.waitFor(() -> text(R.string.sd_error_no_sd).equals(run.message()), 10));
        run.waitFor(() -> false, 2);
        // Nothing was uploaded and the firmware version is unchanged.
        assertFalse(new File(dvr.folder(), "SPHOST.BRN").exists());
        assertEquals("01.01.15", dvr.firmwareVersion());
    }

    @Test
    public void otaDownloadWithoutInternetSaysSoAndKeepsNothing() throws Exception {
        cloud.setPackage("RY24", "map", "20250101", false);
        start(DvrStandIn.Model.RY24);
        toMain();
        assertTrue(run.state(), run.waitFor(() -> says("map 20250101"), 10));
        // The cloud stops after the offer dialog is shown but before it is accepted, so the
        // download itself fails.
        cloud.stop();
        run.press(DialogInterface.BUTTON_NEGATIVE);
        run.expect(DVRConnectionErrorActivity.class, 10);
        assertTrue(run.state(), run.waitFor(() -> text(R.string.ota_dialog_download_no_network).equals(ShadowToast.getTextOfLatestToast()), 25));
        // A failed download leaves no partial OTA folder behind.
        assertFalse(new File(run.app.getCacheDir(), "OTA_" + MAC.replace(":", "")).exists());
        assertTrue(run.dialog() == null);
    }
}
