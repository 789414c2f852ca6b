package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseHelper;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.View.Activity.LedIntroduceActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Fragment.DevicesFragment;
import com.privomex.jetcam2.View.Fragment.LedFragment;
import com.privomex.jetcam2.View.Fragment.SettingsFragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Stream;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import standin.DvrStandIn;

/** DVR settings jobs (MainActivity tab 3, the LED guide), each run from the launcher against the DVR stand-in. */
@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class)
public class SettingsJobsTest {
    /**
     * Short aliases for the two DVR models that the tests compare.
     */
    private static final DvrStandIn.Model R600 = DvrStandIn.Model.R600, RY24 = DvrStandIn.Model.RY24;
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private DvrStandIn dvr;
    private AppRun run;
    private MainActivity main;

    /**
     * run is null when a test failed before start; otherwise the phone is detached from the DVR.
     */
    @After
    public void stopDvr() { if (run != null) run.phone.setDvr(null); }

    /**
     * A null DVR is allowed: the phone then has no DVR to join, which the offline LED test relies
     * on.
     */
    private void start(DvrStandIn dvr) {
        this.dvr = dvr;
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE).edit()
                .putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
        run.launch();
    }

    /** Launcher, the DVR's Wi-Fi, MainActivity, then the settings tab (confirmed). Preset: commands the DVR got earlier. */
    private void settingsTab(DvrStandIn.Model model, String... preset) throws Exception {
        dvr = new DvrStandIn(model, card.newFolder()).start();
        for (String hex : preset) ask(hex);
        start(dvr);
        assertTrue(run.state(), run.waitFor(() -> run.findText(dvr.ssid()) != null, 20));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
        // Only RY24 gets the first-use screen in these runs; it is declined, and then its confirm
        // dialog is accepted with the positive button.
        if (model == RY24) { // first use: not now
            run.expect(FirstUsedSettingActivity.class, 30);
            run.click(R.id.btn_cancel);
            run.press(DialogInterface.BUTTON_POSITIVE);
        }
        main = run.expect(MainActivity.class, 30);
        // The tab view is child 3 of the TabLayout's first child. Only an ACTION_DOWN event is
        // dispatched to it.
        View tab = ((ViewGroup) ((TabLayout) main.findViewById(R.id.main_tabLayout)).getChildAt(0)).getChildAt(3);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(run.state(), run.waitFor(() -> text(R.string.checkbox_dialog_msg_text).equals(run.message()), 5));
        run.press(DialogInterface.BUTTON_NEGATIVE);
        // Settings are taken as loaded once the fragment's static SSID matches the DVR's and no
        // dialog remains open.
        assertTrue(run.state(), run.waitFor(() -> dvr.ssid().equals(SettingsFragment.mWifiSsid) && run.dialog() == null, 10));
    }

    /** The DVR's answer to a command, over its own HTTP protocol. */
    private String ask(String hex) {
        // RY24 takes commands as CGI set actions, while R600 takes them as a path segment; the hex
        // string is appended unchanged in both cases.
        String base = dvr.model() == RY24 ? "/cgi-bin/Config.cgi?action=set&" : "/do/JET_DVR_CMD_LIST/";
        try (InputStream in = new URL("http://" + DvrStandIn.HOST + base + hex).openStream()) {
            // ISO-8859-1 maps each reply byte to exactly one character, so the reply comes back
            // unaltered for comparison.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            // Failures are rethrown unchecked so that ask can be called inside waitFor lambdas,
            // which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private long recordings() throws Exception {
        try (Stream<Path> files = Files.walk(dvr.folder().toPath())) {
            return files.filter(Files::isRegularFile).filter(f -> !f.toString().toLowerCase().contains("thumbnail")).count();
        }
    }

    private String text(int id) { return run.app.getString(id); }

    private boolean toast(int id) { return text(id).equals(ShadowToast.getTextOfLatestToast()); }

    /**
     * The condition is never true, so this always waits the full time, letting background work of
     * the app run.
     */
    private void settle(int seconds) { run.waitFor(() -> false, seconds); }

    /** The settings row with this label, as the list's adapter draws it. */
    private View row(int label) {
        // Rows are drawn fresh from the adapter rather than taken from the screen, so rows
        // scrolled out of view are still found. ticked and tap therefore see the adapter's state
        // at the moment of the call.
        ListAdapter a = ((ListView) main.findViewById(R.id.setting_list_view)).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, null), t = v.findViewById(R.id.item_text);
            // Some row layouts lack item_text; their first child is then taken as the label.
            if (t == null) t = ((ViewGroup) v).getChildAt(0);
            if (t.getVisibility() == View.VISIBLE && text(label).contentEquals(((TextView) t).getText())) return v;
        }
        // Throws when no visible label matches, rather than returning null.
        throw new AssertionError("no row " + text(label));
    }

    private void tap(int label) {
        row(label).findViewById(R.id.item_layout).performClick();
        run.step();
    }

    private boolean ticked(int label) { return row(label).findViewById(R.id.tick).getVisibility() == View.VISIBLE; }

    /** Answers "yes" to the confirm dialog with this message (the app puts "yes" on the negative button). */
    private void yes(int message) {
        // Waits up to 5 seconds for the dialog with this exact message before pressing.
        assertTrue(run.state(), run.waitFor(() -> text(message).equals(run.message()), 5));
        run.press(DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Fills the camera Wi-Fi dialog and presses its positive button directly. It returns the
     * dialog, so callers can check whether a refused dialog stayed attached and press again.
     */
    private AlertDialog cameraWifi(String name, String password, String confirm) {
        tap(R.string.setting_set_wifi_ssid_and_password);
        run.type(R.id.camera_name, name);
        run.type(R.id.wifi_password, password);
        run.type(R.id.wifi_password_confirmed, confirm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    /** A button of a dialog that run.dialog() no longer finds: the app keeps a refused dialog open by marking it not showing. */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        run.step();
    }

    private void back() {
        // Sends both down and up back key events, which is what the activity needs to treat them
        // as one back press.
        run.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run.step();
    }

    private <T> T fragment(Class<T> cls) {
        // Takes the first fragment of the class; get() throws when none is attached.
        return main.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).map(cls::cast).findFirst().get();
    }

    /** A view of the settings page, asserted shown (visibility VISIBLE) or gone. */
    private View page(int id, int visibility) {
        View v = fragment(SettingsFragment.class).getView().findViewById(id);
        // The resource entry name is the failure message, so a wrong visibility names the view.
        assertEquals(run.app.getResources().getResourceEntryName(id), visibility, v.getVisibility());
        return v;
    }

    private View info() {
        main.findViewById(R.id.image_info).performClick();
        page(R.id.settings_layout, View.GONE);
        assertEquals("DVR Version  " + dvr.firmwareVersion(), ((TextView) page(R.id.text_fw_version, View.VISIBLE)).getText().toString());
        return page(R.id.info_layout, View.VISIBLE);
    }

    /** The model's LED list shows under its title; a row with an animation plays it when tapped. */
    private void ledList(View page, int title) {
        assertEquals(text(title), ((TextView) page.findViewById(R.id.txt_led_introduce_title)).getText().toString());
        ListView list = page.findViewById(R.id.led_introduce_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 2 is used, so the model's LED list needs at least three rows; the drawn row gets a
        // GIF once clicked.
        View row = list.getAdapter().getView(2, null, list);
        list.performItemClick(row, 2, 2);
        assertTrue(((GifImageView) row.findViewById(R.id.led_introduce_image)).getDrawable() instanceof GifDrawable);
    }

    @Test
    public void recordingSettingsOnR600AreReadFromAndSentToTheDvr() throws Exception {
        settingsTab(R600, "83070102");
        tap(R.string.setting_loop_record_time);
        assertTrue(ticked(R.string.setting_two_min));
        tap(R.string.setting_three_min);
        ((CheckBox) row(R.string.setting_microphone).findViewById(R.id.switcher_microphone)).performClick();
        ((CheckBox) row(R.string.setting_parking_mode).findViewById(R.id.switcher_parking_mode)).performClick();
        // Polls the DVR's own answer until it holds the values the app sent, instead of trusting
        // what the app shows.
        assertTrue(run.waitFor(() -> "&02030401000003".equals(ask("820300")), 5));
        // parking off; its period (30 s) and bypass time (60 s) go back as the DVR reported them
        assertTrue(run.waitFor(() -> "&02010801000103001E003C".equals(ask("820100")), 5));
    }

    @Test
    public void speedCameraAlertOnRY24IsSentToTheDvr() throws Exception {
        settingsTab(RY24);
        assertEquals("01", dvr.mode());
        tap(R.string.setting_speed_camera_detection);
        // Turning detection on ticks the voice option by itself; choosing sound effects then
        // changes what the DVR reports.
        assertTrue(run.waitFor(() -> ticked(R.string.setting_speed_camera_detection_voice), 5));
        tap(R.string.setting_speed_camera_detection_sound_effects);
        assertTrue(run.waitFor(() -> "&0314020102".equals(ask("831400")), 5));
    }

    @Test
    public void dvrMaintenanceOnR600CalibratesFormatsAndResets() throws Exception {
        settingsTab(R600);
        tap(R.string.setting_gsensor_calibration);
        yes(R.string.setting_calibration_gsensor_msg);
        assertTrue(run.waitFor(() -> toast(R.string.dvr_gsensor_calibration_success), 5));
        // The card must hold recordings before the format, so the count of 0 afterwards proves
        // that the format emptied it.
        assertTrue(recordings() > 0);
        tap(R.string.setting_format);
        yes(R.string.setting_format_desc);
        assertTrue(run.waitFor(() -> toast(R.string.setting_format_sd_card_success), 10));
        assertEquals(0, recordings());
        tap(R.string.setting_loop_record_time);
        // Three minutes is chosen right before the reset, so the one-minute tick below shows the
        // reset undid it.
        tap(R.string.setting_three_min);
        tap(R.string.setting_factory_setting);
        yes(R.string.setting_default_setting_msg);
        assertTrue(run.state(), run.waitFor(() -> text(R.string.setting_default_setting_success_msg).equals(run.message()), 5));
        // Right after the reset the DVR already answers with its defaults, before the success
        // dialog is closed.
        assertEquals("&02030401000101", ask("820300"));
        run.press(DialogInterface.BUTTON_POSITIVE);
        tap(R.string.setting_loop_record_time);
        assertTrue(run.waitFor(() -> ticked(R.string.setting_one_min), 5));
    }

    @Test
    public void cameraWifiChangeOnR600RebootsTheDvr() throws Exception {
        settingsTab(R600);
        cameraWifi("WIFIDVR_CAR", "pass1234", "pass1234");
        assertTrue(run.waitFor(() -> toast(R.string.dvr_set_ssid_set_done), 5));
        run.expect(DVRConnectionErrorActivity.class, 30);
        assertEquals("WIFIDVR_CAR", dvr.ssid());
        assertEquals("pass1234", dvr.password());
    }

    @Test
    public void dvrMaintenanceOnRY24FormatsAndChangesCameraWifi() throws Exception {
        settingsTab(RY24);
        tap(R.string.setting_format);
        yes(R.string.setting_format_desc);
        assertTrue(run.waitFor(() -> toast(R.string.setting_format_sd_card_ry24_success), 5));
        assertEquals(0, recordings());
        cameraWifi("WIFIDVR_CAR", "pass1234", "pass1234");
        run.expect(DVRConnectionErrorActivity.class, 30);
        assertEquals("WIFIDVR_CAR", dvr.ssid());
        assertEquals("pass1234", dvr.password());
        // RY24 also stores the new password in the app's database, under the phone's BSSID.
        assertEquals("pass1234", new DVRDatabaseHelper(run.app)
                .getWifiPwByBssidList(new ArrayList<>(Collections.singletonList(Phone.BSSID))).get(Phone.BSSID));
    }

    @Test
    public void infoPageOnR600ShowsVersionsAndLicence() throws Exception {
        settingsTab(R600);
        info();
        assertEquals("App Version  " + BuildConfig.VERSION_NAME, ((TextView) page(R.id.text_app_version, View.VISIBLE)).getText().toString());
        // R600 shows firmware update but hides the device manager; RY24 does the opposite.
        page(R.id.update_fw_layout, View.VISIBLE);
        page(R.id.device_manger_layout, View.GONE);
        page(R.id.button_open_source, View.VISIBLE).performClick();
        // The open-source button loads the bundled licence page; the first back closes it, the
        // second returns to the settings list.
        assertEquals("file:///android_asset/license.html", shadowOf((WebView) page(R.id.web_view_license, View.VISIBLE)).getLastLoadedUrl());
        back();
        page(R.id.web_view_license, View.GONE);
        page(R.id.info_layout, View.VISIBLE);
        back();
        page(R.id.settings_layout, View.VISIBLE);
    }

    @Test
    public void infoPageOnRY24LeadsToTheDeviceManager() throws Exception {
        settingsTab(RY24);
        info();
        page(R.id.update_fw_layout, View.GONE);
        page(R.id.devices_btn, View.VISIBLE).performClick();
        // The step lets the fragment transaction run before checking that the device manager is
        // resumed and lists the DVR.
        run.step();
        assertTrue(fragment(DevicesFragment.class).isResumed());
        assertNotNull(run.findText(dvr.ssid()));
        back();
        page(R.id.info_layout, View.VISIBLE);
    }

    @Test
    public void ledGuideFromTheInfoPage() throws Exception {
        settingsTab(R600);
        info().findViewById(R.id.led_introduce_button).performClick();
        run.step();
        View led = fragment(LedFragment.class).getView();
        // Choosing the R600 image opens that model's list; one back returns to the LED options
        // title, and a second back returns to the info page.
        led.findViewById(R.id.image_r600_led_introduce).performClick();
        ledList(led, R.string.r600_led_introduction_title);
        back();
        assertEquals(text(R.string.led_introduction_title), ((TextView) led.findViewById(R.id.txt_led_introduce_title)).getText().toString());
        back();
        page(R.id.info_layout, View.VISIBLE);
    }

    @Test
    public void ledGuideOfflineFromTheErrorScreen() throws Exception {
        start(null);
        // With no DVR, the connection dialog offers the offline area, which leads to the error
        // screen's LED button.
        assertTrue(run.state(), run.waitFor(() -> run.dialog() != null && run.dialog().findViewById(R.id.offline_area) != null, 20));
        run.click(R.id.offline_area);
        run.expect(DVRConnectionErrorActivity.class, 10);
        run.click(R.id.led_introduce_button);
        LedIntroduceActivity guide = run.expect(LedIntroduceActivity.class, 5);
        guide.findViewById(R.id.image_ry24_led_introduce).performClick();
        ledList(guide.findViewById(android.R.id.content), R.string.ry24_led_introduction_title);
        // The first back closes the RY24 list and shows the model options again; the second leaves
        // the guide.
        guide.onBackPressed();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.led_option_layout).getVisibility());
        guide.onBackPressed();
        run.expect(DVRConnectionErrorActivity.class, 5);
    }

    @Test
    public void cameraWifiChangeOnR600RefusesBadPasswordsAndChangesTheNameAloneWithoutReboot() throws Exception {
        settingsTab(R600);
        AlertDialog dialog = cameraWifi("WIFIDVR_CAR", "pass123", "pass123");
        // The seven-character password draws the limit toast, and the dialog stays attached,
        // unlike after success.
        assertTrue(toast(R.string.password_limit));
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        // Only the password is retyped; the confirm field still holds "pass123", so the mismatch
        // toast follows.
        run.type(R.id.wifi_password, "pass1234");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(toast(R.string.dvr_set_ssid_pw_confirm_pw_not_match));
        assertTrue(ask("820E00").endsWith("574946494456525F31323334")); // still WIFIDVR_1234
        // Keeping the current password while changing only the name is accepted, and the dialog
        // closes.
        run.type(R.id.wifi_password, dvr.password());
        run.type(R.id.wifi_password_confirmed, dvr.password());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.waitFor(() -> toast(R.string.dvr_set_ssid_set_done), 5));
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
        settle(2);
        assertTrue(ask("820E00").endsWith("574946494456525F434152")); // WIFIDVR_CAR, taken at the next reboot
        // The phone stays joined to the factory SSID, because a name-only change does not reboot
        // the DVR.
        assertEquals(DvrStandIn.FACTORY_SSID, run.phone.joined());
        tap(R.string.setting_set_wifi_ssid_and_password);
        // Reopening the dialog shows the new name, read back from the DVR.
        assertEquals("WIFIDVR_CAR", ((TextView) run.view(R.id.camera_name)).getText().toString());
    }

    @Test
    public void cameraWifiChangeThatTheDvrDoesNotAnswerSaysItFailed() throws Exception {
        settingsTab(R600);
        tap(R.string.setting_set_wifi_ssid_and_password);
        run.type(R.id.camera_name, "WIFIDVR_CAR");
        run.type(R.id.wifi_password, dvr.password());
        run.type(R.id.wifi_password_confirmed, dvr.password());
        // The DVR stops after the fields are filled but before confirming, so the set request gets
        // no answer.
        dvr.stop();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.state(), run.waitFor(() -> toast(R.string.dvr_set_ssid_set_fail), 5));
    }

    @Test
    public void failedSettingsReadClosesLoadingAndSaysSo() throws Exception {
        settingsTab(R600);
        tap(R.string.setting_loop_record_time);
        dvr.stop();
        // Going back to the main list makes the app read settings again. With the DVR stopped this
        // fails, which must show the toast and close the progress dialog.
        main.findViewById(R.id.back_arrow).performClick();
        assertTrue(run.state(), run.waitFor(() -> toast(R.string.no_content_syncing_fail_dvr_is_invalid_init), 5));
        assertFalse(MyProgressDialog.isShowing());
    }

    @Test
    public void formatOnR600IsRefusedWhileTheCardHasAnIssue() throws Exception {
        settingsTab(R600);
        long before = recordings();
        // The issue is raised after sync, so the test waits for the service's static flag before
        // trying to format.
        dvr.setIssues("02", "01", "00", "00");
        assertTrue(run.waitFor(() -> DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE, 10));
        tap(R.string.setting_format);
        assertTrue(run.state(), run.waitFor(() -> text(R.string.dialog_no_sd).equals(run.message()), 5));
        run.press(DialogInterface.BUTTON_POSITIVE);
        settle(2);
        // After refusing, the card keeps every recording counted before.
        assertEquals(before, recordings());
    }
}
