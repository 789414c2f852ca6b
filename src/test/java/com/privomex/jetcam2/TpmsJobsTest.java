/*
 * Drives the TPMS screens from the launcher with no DVR joined, through the connection dialog's
 * offline area and the error screen's TPMS button. TyreSensors, set on the phone in setUp,
 * supplies the tyre readings. car() seeds tpmsData.db and preferences before launch, and sense()
 * changes a reading and lets time pass. Tests assert on displayed values, notifications, spoken
 * text, and rows read straight from the database with rows(). One test instead joins a DvrStandIn
 * to reach MainActivity, and QR scans read a bitmap set as ProcessCameraProvider's frame source.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.NewView.StorageUtil;
import com.privomex.jetcam2.NewView.TPMSActivity;
import com.privomex.jetcam2.Tpms.TpmsDatabaseHelper;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.host.AppRun;
import com.privomex.jetcam2.host.HostRunner;
import com.privomex.jetcam2.host.Phone;
import com.privomex.jetcam2.host.ShadowPhoneConnectivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.DvrStandIn;
import standin.TyreSensors;

/** TPMS jobs (jobs.md F, 29-34), each from the launcher through the offline screen to TPMSActivity; the tyre sensors stand-in sends the readings. */
@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class)
public class TpmsJobsTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppRun run;
    /**
     * One set of tyre sensors per test instance; tests change readings only through sense().
     */
    private final TyreSensors tyres = new TyreSensors();

    @Before
    public void setUp() {
        // A Phone without a DVR, so launches reach the connection dialog with nothing to join.
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), null));
        // Marking the guide complete skips GuideActivity, so launch goes straight to the
        // connection dialog.
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, 0).edit().putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
        run.phone.setTyres(tyres);
    }

    @After
    public void tearDown() {
        // The frame source is set statically, so it is cleared here to keep one test's QR code out
        // of the next; the DVR from the online test is removed from the phone too.
        ProcessCameraProvider.setFrameSource(null);
        run.phone.setDvr(null);
    }

    /** A car the user set up before: vehicle 1 with sensors by position (null: none), location granted, welcome page seen. */
    private void car(String... sensors) {
        // Sensors are written for vehicle id 1, which assumes the vehicle just inserted into a
        // fresh database gets that id; the default vehicle is stored as the string "1".
        TpmsDatabaseHelper db = new TpmsDatabaseHelper(run.app);
        db.insertVehicle("My Car");
        // The varargs index is the tyre position: the tests' rows show 0 on view_tire_fl and 1 on
        // view_tire_fr, and a null leaves that position empty.
        for (int pos = 0; pos < sensors.length; pos++) if (sensors[pos] != null) db.insertOrUpdateSensorData(1, "", sensors[pos], pos);
        db.close();
        run.app.getSharedPreferences(TpmsManagerService.PREF_TPMS_VEHICLE, 0).edit().putString(TpmsManagerService.KEY_DEFAULT_VEHICLE, "1").commit();
        // Marking the welcome page as seen keeps it from covering the TPMS screen on open.
        run.app.getSharedPreferences(TpmsManagerService.PREF_TPMS_WELCOME, 0).edit().putBoolean(TpmsManagerService.TPMS_WELCOME_FIRST_PAGE, false).commit();
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Launcher → connection dialog → Offline → TPMS; past the welcome page when it shows. */
    private TPMSActivity openTpms() {
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog, 20));
        run.click(R.id.offline_area);
        run.expect(DVRConnectionErrorActivity.class, 10);
        run.click(R.id.tpms_btn);
        TPMSActivity tpms = run.expect(TPMSActivity.class, 10);
        // One step lets the activity lay out before the welcome page's visibility is read; without
        // car() the page shows, and its OK button dismisses it.
        run.step();
        if (run.view(R.id.welcome_page).isShown()) run.click(R.id.btn_welcome_ok);
        // The condition is never true, so this waits out the full bound and its result is ignored,
        // giving the screen time to settle.
        run.waitFor(() -> false, 1);
        return tpms;
    }

    /** A sensor's new reading, sent by the stand-in and ranged by AltBeacon within a scan cycle. */
    private void sense(String id, double kPa, Integer celsius) {
        tyres.set(id, kPa, celsius);
        // Same never-true wait as in openTpms, giving the reading time to be picked up and acted
        // on before the caller asserts.
        run.waitFor(() -> false, 2);
    }

    private String text(int card, int id) {
        // Looks the text view up inside the given tyre card, because every card reuses the same
        // child ids.
        return ((TextView) run.front().findViewById(card).findViewById(id)).getText().toString();
    }

    private NotificationManager notifications() {
        return run.app.getSystemService(NotificationManager.class);
    }

    /** The text of the notification posted under this id (1 tyre alert, 2 lost sensor), or null. */
    private String says(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        // EXTRA_TEXT passes through String.valueOf, so a notification without text yields "null"
        // rather than null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("tpmsData.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            // One array is reused for every row: each moveToNext refills it, and the update clause
            // joins it with "|". A row with id 1 and name My Car becomes "1|My Car", and a NULL
            // column joins as "null".
            for (String[] row = new String[c.getColumnCount()]; c.moveToNext(); rows.add(String.join("|", row))) {
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
            }
        }
        return rows;
    }

    private static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[240 * 240];
        // Pixels are laid out row by row: index i maps to x = i % 240 and y = i / 240, so i = 241
        // is the module at (1, 1); set modules become black.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void registerSensorsByTypedIdAndByQrCodeRefusingOtherCodes() throws Exception {
        openTpms();
        run.click(R.id.view_tire_fl);
        // A touch on the ID field readies the front left tyre for typed entry before the text is
        // typed and confirmed with Done.
        run.view(R.id.edit_sensor_id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run.type(R.id.edit_sensor_id, "00B60");
        ((TextView) run.view(R.id.edit_sensor_id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        run.click(R.id.tpms_main_layout);
        run.click(R.id.view_tire_fr);
        // "1F2B3" must be refused with the format error toast, leaving only the typed sensor in
        // the database.
        ProcessCameraProvider.setFrameSource(qr("1F2B3"));
        run.click(R.id.image_qrcode_btn);
        run.step();
        run.click(R.id.image_qrcode_btn);
        assertTrue(run.waitFor(() -> run.app.getString(R.string.tpms_sensor_qrcode_format_error).equals(ShadowToast.getTextOfLatestToast()), 5));
        assertEquals(List.of("00B60"), rows("SELECT sensor_id FROM sensor"));
        // Switching the frame source while the scanner is still open lets it read the second code
        // without another tap; success fills the front right card and hides the camera preview.
        ProcessCameraProvider.setFrameSource(qr("1A2B3"));
        assertTrue(run.waitFor(() -> "1A2B3".equals(text(R.id.view_tire_fr, R.id.txt_sensor_id)), 10));
        assertEquals("00B60", text(R.id.view_tire_fl, R.id.txt_sensor_id));
        assertEquals(View.GONE, run.view(R.id.previewView).getVisibility());
        assertEquals(List.of("1|00B60|0", "1|1A2B3|1"), rows("SELECT veh_id, sensor_id, sensor_pos FROM sensor ORDER BY sensor_pos"));
    }

    @Test
    public void qrCodeForAnotherTyreLeavesTheSensorOfTheTyreTouchedBefore() throws Exception {
        car("00B60");
        openTpms();
        run.click(R.id.view_tire_fl);
        // The front left field is only touched, not typed into; the scanned code must still go to
        // front right, the tyre tapped last, while front left keeps its sensor.
        run.view(R.id.edit_sensor_id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run.click(R.id.tpms_main_layout);
        run.click(R.id.view_tire_fr);
        ProcessCameraProvider.setFrameSource(qr("1A2B3"));
        run.click(R.id.image_qrcode_btn);
        run.step();
        run.click(R.id.image_qrcode_btn);
        assertTrue(run.waitFor(() -> "1A2B3".equals(text(R.id.view_tire_fr, R.id.txt_sensor_id)), 10));
        assertEquals("00B60", text(R.id.view_tire_fl, R.id.txt_sensor_id));
        assertEquals(List.of("1|00B60|0", "1|1A2B3|1"), rows("SELECT veh_id, sensor_id, sensor_pos FROM sensor ORDER BY sensor_pos"));
    }

    @Test
    public void monitorTyresLiveFromBeacons() {
        car("00B60");
        openTpms();
        sense("00B60", 220, 34);
        // 220 kPa shows as 32, matching its value in psi (about 31.9, rounded). The report row
        // keeps the raw 220.0 and 34.0, and the sensor is marked working.
        assertTrue(run.waitFor(() -> "32".equals(text(R.id.view_tire_fl, R.id.txt_pressure_value)), 5));
        assertEquals("34", text(R.id.view_tire_fl, R.id.txt_temp_value));
        assertEquals(List.of("00B60|34.0|220.0|Normal"), rows("SELECT sensor_id, sensor_temp, sensor_pressure, sensor_battery FROM report"));
        assertEquals(List.of("1"), rows("SELECT sensor_working FROM sensor"));
        sense("00B60", 220, null); // a low battery: no temperature
        // A reading without temperature is stored with 0.0 and battery "Low", as the second report
        // row.
        assertEquals("00B60|0.0|220.0|Low", rows("SELECT sensor_id, sensor_temp, sensor_pressure, sensor_battery FROM report").get(1));
    }

    @Test
    public void alertOnLowPressureIsPostedAndSpokenMutedOnlyPosted() {
        car("00B60");
        openTpms();
        // 160 kPa raises alert id 1, with the vehicle name in its title; the alert is also spoken,
        // and the pressure is drawn in red.
        sense("00B60", 160, 34);
        String alert = "Front left tyre pressure abnormal";
        assertEquals(alert, says(1));
        assertEquals("My Car tyre alert", String.valueOf(shadowOf(notifications()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(alert, spoken());
        assertEquals(Color.RED, ((TextView) run.front().findViewById(R.id.view_tire_fl).findViewById(R.id.txt_pressure_value)).getCurrentTextColor());
        // After muting, the spoken text and notifications are cleared so the next check sees only
        // what the new reading causes; 360 kPa is posted again but not spoken.
        run.click(R.id.image_mute);
        assertEquals(TpmsManagerService.MUTE_SOUND_OFF, TpmsManagerService.sInstance.getMuteType());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        notifications().cancelAll();
        sense("00B60", 360, 34);
        assertEquals(alert, says(1));
        assertNull(spoken());
    }

    @Test
    public void onlineTyreAlertTapOpensTpmsTabWithPauseDialog() throws Exception {
        car("00B60");
        DvrStandIn dvr = new DvrStandIn(DvrStandIn.Model.R600, card.newFolder()).start();
        run.phone.setDvr(dvr);
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog && run.findText(dvr.ssid()) != null, 20));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
        MainActivity main = run.expect(MainActivity.class, 30);
        sense("00B60", 160, 34);
        assertEquals("Front left tyre pressure abnormal", says(1));
        // MainActivity shows 160 kPa as 23 (about 23.2 psi). Sending the alert's content intent
        // moves the pager to page 2 and shows the pause dialog on the TPMS page.
        assertEquals("23", ((TextView) main.findViewById(R.id.tv_fl_tire)).getText().toString());
        shadowOf(notifications()).getNotification(1).contentIntent.send();
        run.step();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewPager)).getCurrentItem());
        assertEquals(run.app.getString(R.string.tpms_notification_pause_dialog_title), run.message());
        assertEquals("23", text(R.id.view_tire_fl, R.id.txt_pressure_value));
    }

    @Test
    public void manageUnitsVehiclesAndTyreRotation() {
        car("00B60", "0BBBB");
        openTpms();
        sense("00B60", 220, 34);
        run.click(R.id.image_tpms_setting);
        run.step();
        run.findText(run.app.getString(R.string.tpms_unit_setting)).performClick();
        run.click(R.id.btn_unit_kpa);
        run.step();
        // After switching to kPa, the same reading shows as 220, and vehicle 1 stores unit 1.
        assertEquals("220", text(R.id.view_tire_fl, R.id.txt_pressure_value));
        assertEquals(List.of("1"), rows("SELECT pressure_unit FROM vehicle WHERE id=1"));
        run.click(R.id.tpms_main_layout);
        // A new vehicle starts as "My Volvo Car" until renamed with Done, and is stored as id 2
        // beside the seeded vehicle.
        run.click(R.id.image_add_vehicle);
        run.click(R.id.image_add_btn);
        assertEquals("My Volvo Car", text(R.id.tpms_main_layout, R.id.text_vehicle_name));
        run.type(R.id.edit_vehicle_name, "Van");
        ((TextView) run.view(R.id.edit_vehicle_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Van", text(R.id.tpms_main_layout, R.id.text_vehicle_name));
        assertEquals(List.of("1|My Car", "2|Van"), rows("SELECT id, veh_name FROM vehicle"));
        run.click(R.id.image_delete_btn);
        assertEquals("Delete vehicle Van?", run.message());
        // Deleting the selected vehicle falls back to My Car and leaves the default vehicle
        // preference at "1".
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("My Car", text(R.id.tpms_main_layout, R.id.text_vehicle_name));
        assertEquals(List.of("1|My Car"), rows("SELECT id, veh_name FROM vehicle"));
        assertEquals("1", run.app.getSharedPreferences(TpmsManagerService.PREF_TPMS_VEHICLE, 0).getString(TpmsManagerService.KEY_DEFAULT_VEHICLE, null));
        run.click(R.id.tpms_main_layout);
        run.click(R.id.image_tpms_setting);
        run.step();
        run.findText(run.app.getString(R.string.tpms_fornt_tire)).performClick();
        // The exchange swaps the front pair: the sensors trade positions 0 and 1, so 0BBBB now
        // shows front left.
        run.click(R.id.change_tire_layout);
        run.click(R.id.view_tire_fr);
        run.click(R.id.image_tire_exchange_top);
        assertEquals("0BBBB", text(R.id.view_tire_fl, R.id.txt_sensor_id));
        assertEquals(List.of("0BBBB|0", "00B60|1"), rows("SELECT sensor_id, sensor_pos FROM sensor ORDER BY sensor_pos"));
    }

    @Test
    public void exportTpmsLogAsCsvAndShareIt() throws Exception {
        car("00B60");
        openTpms();
        sense("00B60", 220, 34);
        run.click(R.id.image_tpms_setting);
        run.step();
        run.findText(run.app.getString(R.string.tpms_more_setting)).performClick();
        run.click(R.id.btn_export_report);
        run.step();
        // The share leaves the app as a chooser wrapping ACTION_SEND, whose stream is a content
        // URI for Log.csv; the file itself is read from the cache folder StorageUtil returns.
        Intent chooser = run.outside.get(run.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.privomex.jetcam2.provider/temp/Log.csv", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        List<String> csv = Files.readAllLines(new File(StorageUtil.getCachePathByFilter(run.app, 5), "Log.csv").toPath());
        // Every field is quoted; there is one header plus one report row, whose timestamp is
        // matched loosely as digits, dashes, colons and spaces.
        assertEquals("\"id\",\"veh_id\",\"sensor_id\",\"report_time\",\"sensor_temp\",\"sensor_pressure\",\"sensor_battery\"", csv.get(0));
        assertEquals(2, csv.size());
        assertTrue(csv.get(1), csv.get(1).matches("\"1\",\"1\",\"00B60\",\"[-0-9: ]+\",\"34.0\",\"220.0\",\"Normal\""));
    }

    @Test
    public void readTpmsGuidePdfAndCloseItWithBack() {
        TPMSActivity tpms = openTpms();
        run.click(R.id.image_tpms_info);
        assertEquals(run.app.getString(R.string.tpms_user_guide), text(R.id.tpms_main_layout, R.id.txt_tpms_title));
        assertTrue(run.view(R.id.layout_pdf).isShown());
        assertNotNull(((PDFView) run.view(R.id.pdf_view)).getDrawable());
        // onKeyDown is called directly with Back, which must close the PDF layout and restore the
        // TPMS title.
        tpms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, run.view(R.id.layout_pdf).getVisibility());
        assertEquals(run.app.getString(R.string.tpms_title), text(R.id.tpms_main_layout, R.id.txt_tpms_title));
    }

    @Test
    public void pressureLimitsAreStrictAndRearTyresUseRearLimits() {
        // Positions 0 and 2 get sensors and position 1 none; only the front bounds are changed, to
        // 200 and 250.
        car("00B60", null, "1BBBB");
        TpmsDatabaseHelper db = new TpmsDatabaseHelper(run.app);
        db.updateFrontTirePressureLowerBound(1, 200);
        db.updateFrontTirePressureUpperBound(1, 250);
        openTpms();
        // A reading of exactly 200 raises nothing, so the limits are strict; 252.5 on the rear
        // tyre passes under the rear limits. The front tyre then alerts at 197.5 and at 252.5, and
        // all four readings are logged.
        sense("00B60", 200, 34);
        sense("1BBBB", 252.5, 34);
        assertNull(says(1));
        sense("00B60", 197.5, 34);
        assertEquals("Front left tyre pressure abnormal", says(1));
        notifications().cancelAll();
        sense("00B60", 252.5, 34);
        assertEquals("Front left tyre pressure abnormal", says(1));
        assertEquals(List.of("200.0", "252.5", "197.5", "252.5"), rows("SELECT sensor_pressure FROM report"));
    }

    @Test
    public void sensorSilentForThreeMinutesRaisesLostSensorAlert() {
        car("00B60", "0BBBB");
        openTpms();
        sense("00B60", 220, 34);
        // 170 seconds of idle main looper is under three minutes, so no lost alert yet; 15 more
        // makes 185, past 180, and alert id 2 is posted and spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        assertNull(says(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Tyre sensor signal lost.", says(2));
        assertEquals("Tyre sensor signal lost.", spoken());
    }

    @Test
    public void rapidPressureLossWarnsOnce() {
        car("00B60");
        openTpms();
        sense("00B60", 230, 34);
        // A 17.5 kPa drop, from 230 to 212.5, raises the rapid loss alert; a further 17.5 kPa drop
        // to 195 raises nothing, so the warning comes once.
        sense("00B60", 212.5, 34);
        assertEquals("Front left tyre rapid pressure loss abnormal", says(1));
        notifications().cancelAll();
        sense("00B60", 195, 34);
        assertNull(says(1));
    }

    @Test
    public void tappedAlertPausesThatTyresPressureAlertsOnly() throws Exception {
        car("00B60");
        openTpms();
        sense("00B60", 160, 34);
        // Sending the content intent stands for a tap on the alert; confirming the pause dialog
        // stops the same low pressure alert from being posted again.
        shadowOf(notifications()).getNotification(1).contentIntent.send();
        run.step();
        assertEquals(run.app.getString(R.string.tpms_notification_pause_dialog_title), run.message());
        run.press(DialogInterface.BUTTON_POSITIVE);
        notifications().cancelAll();
        sense("00B60", 160, 34);
        assertNull(says(1));
        // 81 degrees still raises a temperature alert, so the pause covers only this tyre's
        // pressure alerts.
        sense("00B60", 160, 81);
        assertEquals("Front left tyre temperature abnormal", says(1));
    }
}
