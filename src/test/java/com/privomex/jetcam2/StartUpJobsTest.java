/*
 * Runs the app's start-up paths end to end under HostRunner. Each test calls start() first,
 * because guide(), join() and the DVR accessors all read the run and dvr fields it sets. It then
 * launches from the launcher and drives screens, dialogs and the DvrStandIn, asserting which
 * activity or dialog is in front. The guide flag in shared preferences decides whether a launch
 * opens GuideActivity or goes straight to the connection dialog over LogoActivity. Handshake tests
 * also read the static model and finish flags of DVRInitialCommunication and DVRService once the
 * flow ends.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.View.Activity.LogoActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.DvrStandIn;

/** Start-up jobs, each run from the launcher against the DVR stand-in and the phone host. */
@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class)
public class StartUpJobsTest {
    /**
     * Fresh folder per test, removed after it; start() takes a new subfolder from it as the DVR's
     * card.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Null when a test starts with no DVR model; stopDvr() checks for that.
     */
    private DvrStandIn dvr;
    private AppRun run;

    /**
     * A null model creates no DVR, so the phone has no DVR network to offer. The guide flag is
     * written through run.app, so run must be built before the last line. A false guideDone sends
     * the launch to GuideActivity; true goes straight to the connection dialog.
     */
    private void start(DvrStandIn.Model model, boolean guideDone) throws Exception {
        dvr = model == null ? null : new DvrStandIn(model, card.newFolder()).start();
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
        guide().edit().putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, guideDone).commit();
    }

    @After
    public void stopDvr() {
        // Null-checked because the offline test starts without a DVR.
        if (dvr != null) dvr.stop();
    }

    private SharedPreferences guide() {
        return run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return run.app.getString(id);
    }

    private void connectionDialog() {
        // run.state() is the failure message, so a timeout reports what was on screen instead of a
        // bare false.
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog, 20));
    }

    /** In the connection dialog: taps the DVR's network and connects with this password. */
    private void join(String password) {
        connectionDialog();
        // The network list may fill in after the dialog appears, so the SSID is awaited before
        // findText is clicked; clicking earlier would hit a null.
        assertTrue(run.state(), run.waitFor(() -> run.findText(dvr.ssid()) != null, 10));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, password);
        run.click(R.id.btn_dialog_connect);
    }

    @Test
    public void introGuideSwipedToStartIsNotShownAgain() throws Exception {
        start(DvrStandIn.Model.R600, false);
        run.launch();
        GuideActivity guide = run.expect(GuideActivity.class, 20);
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        // Moves through pages 1, 2 and 3 in turn, ending on the last page, where the next button
        // must read the start label.
        for (int page = 1; page <= 3; page++) pager.setCurrentItem(page);
        assertEquals(text(R.string.guide_start), ((TextView) guide.findViewById(R.id.guide_next_btn)).getText().toString());
        run.click(R.id.guide_next_btn);
        run.expect(LogoActivity.class, 10);
        // Leaving the guide by its start button writes the completed flag, so a later launch would
        // skip the guide.
        assertTrue(guide().getBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, false));
        connectionDialog();
        // The connection dialog shows over LogoActivity, with no new activity in front.
        assertTrue(run.front() instanceof LogoActivity);
    }

    @Test
    public void introGuideSkipped() throws Exception {
        start(DvrStandIn.Model.R600, false);
        run.launch();
        run.expect(GuideActivity.class, 20);
        run.click(R.id.guide_complete_btn);
        run.expect(LogoActivity.class, 10);
        assertTrue(guide().getBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, false));
        connectionDialog();
    }

    @Test
    public void introGuideTurnedSidewaysKeepsShowingItsPage() throws Exception {
        start(DvrStandIn.Model.R600, false);
        run.launch();
        run.expect(GuideActivity.class, 20);
        // After turning to landscape, expect fetches the GuideActivity in front again, and its
        // page background must still hold a drawable.
        run.turn("land");
        GuideActivity guide = run.expect(GuideActivity.class, 5);
        assertNotNull(((ImageView) guide.findViewById(R.id.fragment_guide_bg)).getDrawable());
    }

    @Test
    public void startUpGateRefusedSaysSoAndOffersSettingsGrantedGoesOn() throws Exception {
        start(DvrStandIn.Model.R600, false);
        // With grant off the permission request is refused, so the launch stops at the location
        // permission message.
        run.grant = false;
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> run.message() != null && run.message().contains(text(R.string.app_need_loaction_permission)), 10));
        // Saved so the same permissions can be granted later, as if granted in the system
        // settings.
        String[] asked = shadowOf(run.front()).getLastRequestedPermission().requestedPermissions;
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.step();
        // run.outside holds intents sent out of the app; the last one must open this app's details
        // page in Settings, leaving none of the app's activities in front.
        Intent settings = run.outside.get(run.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + run.app.getPackageName(), settings.getDataString());
        assertNull(run.front());

        // granted in the settings, notifications left off: asked about those, "No" goes on
        shadowOf(run.app).grantPermissions(asked);
        // With notifications off, the next launch asks about them; the negative answer still leads
        // on to the guide.
        shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> text(R.string.permission_dialog_message_notitfication).equals(run.message()), 10));
        run.press(DialogInterface.BUTTON_NEGATIVE);
        run.expect(GuideActivity.class, 20);
    }

    @Test
    public void joinDvrWifiFromConnectionDialogRefusesWrongPassword() throws Exception {
        start(DvrStandIn.Model.R600, true);
        run.launch();
        join("wrongpass1");
        assertTrue(run.state(), run.waitFor(() -> text(R.string.dialog_wifi_pw_error).equals(run.message()), 10));
        // A refused password leaves the phone joined to no network.
        assertNull(run.phone.joined());
        run.press(DialogInterface.BUTTON_POSITIVE);
        // After the error is dismissed, the dialog stays open for a second try with the right
        // password.
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
        assertTrue(run.state(), run.waitFor(() -> dvr.ssid().equals(run.phone.joined()) && run.dialog() == null, 10));
    }

    @Test
    public void offlineFromConnectionDialogOpensOfflineScreen() throws Exception {
        // No DVR here; the dialog's offline area opens the error screen.
        start(null, true);
        run.launch();
        connectionDialog();
        run.click(R.id.offline_area);
        run.expect(DVRConnectionErrorActivity.class, 10);
    }

    @Test
    public void handshakeWithR600EndsInMainActivity() throws Exception {
        start(DvrStandIn.Model.R600, true);
        run.launch();
        join(dvr.password());
        run.expect(MainActivity.class, 30);
        // mDvrModel and DVR_INITIAL_COMMUNICATION_FINISH are static fields, read after the flow to
        // confirm that the handshake named the model and completed.
        assertEquals(DVRInitialCommunication.DVR_MODEL.R600, DVRInitialCommunication.mDvrModel);
        assertTrue(DVRService.DVR_INITIAL_COMMUNICATION_FINISH);
    }

    @Test
    public void handshakeWithNewRY24GoesToFirstUseThenMainActivity() throws Exception {
        start(DvrStandIn.Model.RY24, true);
        run.launch();
        join(dvr.password());
        // Unlike the R600 path, a new RY24 passes through the first-use screen; cancelling it and
        // confirming leads to MainActivity.
        run.expect(FirstUsedSettingActivity.class, 30);
        assertEquals(DVRInitialCommunication.DVR_MODEL.RY24, DVRInitialCommunication.mDvrModel);
        run.click(R.id.btn_cancel);
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.expect(MainActivity.class, 10);
    }

    @Test
    public void ry24RefusingThePhoneShowsRefusalThenErrorScreenAndRetryOnceAllowedGoesOn() throws Exception {
        start(DvrStandIn.Model.RY24, true);
        // The DVR refuses the phone until allowed, so the handshake ends in the allow message and
        // then the error screen.
        dvr.setWifiAllow(false);
        run.launch();
        join(dvr.password());
        assertTrue(run.state(), run.waitFor(() -> text(R.string.logo_dialog_wifi_allow_msg).equals(run.message()), 30));
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.expect(DVRConnectionErrorActivity.class, 10);

        // the DVR's owner allows the phone; Retry finds the DVR joined and offers the remind view
        dvr.setWifiAllow(true);
        run.click(R.id.retry_btn);
        run.expect(LogoActivity.class, 10);
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog
                && run.view(R.id.btn_dialog_skip).isShown(), 20));
        // Skip hands straight to the first-use screen; cancelling it with the negative answer must
        // still reach MainActivity.
        run.click(R.id.btn_dialog_skip);
        run.expect(FirstUsedSettingActivity.class, 30);
        run.click(R.id.btn_cancel);
        run.press(DialogInterface.BUTTON_NEGATIVE);
        run.expect(MainActivity.class, 10);
        // The condition is leaving MainActivity or leaving the DVR's network, so assertFalse
        // passes only if neither happens within the bound of 3.
        assertFalse(run.state(), run.waitFor(() -> !(run.front() instanceof MainActivity) || !dvr.ssid().equals(run.phone.joined()), 3));
        assertEquals(DVRInitialCommunication.DVR_MODEL.RY24, DVRInitialCommunication.mDvrModel);
        assertTrue(DVRService.DVR_INITIAL_COMMUNICATION_FINISH);
    }

    @Test
    public void handshakeWithoutAnswerTimesOutToErrorScreen() throws Exception {
        start(DvrStandIn.Model.R600, true);
        run.launch();
        join(dvr.password());
        // A closed dialog means the network is joined; removing the DVR from the phone then leaves
        // the handshake without a reply, which must time out to the error screen with the finish
        // flag still false.
        assertTrue(run.state(), run.waitFor(() -> run.dialog() == null, 10));
        run.phone.setDvr(null);
        run.expect(DVRConnectionErrorActivity.class, 20);
        assertFalse(DVRService.DVR_INITIAL_COMMUNICATION_FINISH);
    }

    @Test
    public void resetDvrWifiPasswordToFactoryFromConnectionDialog() throws Exception {
        start(DvrStandIn.Model.RY24, true);
        // Two commands go out before launch, from outside the app; the test waits until the DVR
        // reports "mypassword" before going on.
        send("83110A" + "6D7970617373776F7264");
        send("810C00");
        assertTrue(run.waitFor(() -> "mypassword".equals(dvr.password()), 5));
        // Joining before launch makes the dialog show its use button for the already joined DVR
        // instead of the network list.
        run.phone.joinDvr();
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog
                && run.view(R.id.btn_dialog_use).isShown(), 20));
        run.click(R.id.btn_dialog_use);
        run.click(R.id.btn_dialog_reset_pw);
        assertTrue(run.state(), run.waitFor(() -> text(R.string.dialog_title_initial_reset_sd_card_and_reboot).equals(run.message()), 10));
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.expect(DVRConnectionErrorActivity.class, 20);
        // After the reset the DVR's password must read "1234567890"; the wait lets the change land
        // after the error screen appears.
        assertTrue(run.waitFor(() -> "1234567890".equals(dvr.password()), 5));
    }

    @Test
    public void firstUseSetupOfRY24RefusesShortPasswordThenRebootsDvrAndComesBack() throws Exception {
        start(DvrStandIn.Model.RY24, true);
        run.launch();
        join(dvr.password());
        run.expect(FirstUsedSettingActivity.class, 30);
        run.type(R.id.edit_wifi_name, "WIFIDVR_CAR");
        // Seven characters are refused with the tips toast and no screen change; eight are
        // accepted on the next try.
        run.type(R.id.edit_new_pw_1, "pass123");
        run.type(R.id.edit_new_pw_2, "pass123");
        run.click(R.id.btn_ok);
        assertEquals(text(R.string.first_use_page_sup_tips), ShadowToast.getTextOfLatestToast());
        run.type(R.id.edit_new_pw_1, "pass1234");
        run.type(R.id.edit_new_pw_2, "pass1234");
        run.click(R.id.btn_ok);
        run.expect(LogoActivity.class, 10);
        // The new name and password reach the DVR, and the app returns through LogoActivity to
        // MainActivity with the phone on the new network.
        assertTrue(run.waitFor(() -> "WIFIDVR_CAR".equals(dvr.ssid()) && "pass1234".equals(dvr.password()), 10));
        run.expect(MainActivity.class, 40);
        assertEquals("WIFIDVR_CAR", run.phone.joined());
    }

    /** A command to the DVR from outside the app (as its owner did before). */
    private static void send(String hex) throws Exception {
        // The hex is appended to the query after action=set on the DVR's Config.cgi; any status
        // other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + DvrStandIn.HOST + "/cgi-bin/Config.cgi?action=set&" + hex).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
