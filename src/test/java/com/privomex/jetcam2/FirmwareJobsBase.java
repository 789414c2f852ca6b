package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRServer.RetrofitManager;
import com.privomex.jetcam2.DVRServer.model.DVRInformation;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.host.AppRun;
import com.privomex.jetcam2.host.HostRunner;
import com.privomex.jetcam2.host.Phone;
import com.privomex.jetcam2.host.ShadowPhoneConnectivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import standin.CloudStandIn;
import standin.DvrStandIn;

/** What the firmware and device job tests share: the DVR and cloud stand-ins, and the user's way from the launcher. */
@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class)
abstract class FirmwareJobsBase {
    static final String MAC = Phone.BSSID;
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    CloudStandIn cloud;
    DvrStandIn dvr;
    AppRun run;
    /** Files seen at the DVR's card root since the app went to MainActivity. */
    final Set<String> uploaded = new ConcurrentSkipListSet<>();
    volatile boolean done;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn(18443).start();
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", cloud.trustStorePassword());
    }

    /** Closes the app, so no screen of this test (nor its countdown thread) shows anything in the next. */
    @After
    public void stop() {
        done = true;
        for (int i = 0; run != null && run.front() != null && i < 10; i++) {
            run.front().finish();
            run.step();
        }
        if (run != null) run.phone.setDvr(null);
        cloud.stop();
    }

    void start(DvrStandIn.Model model) throws Exception {
        dvr = model == null ? null : new DvrStandIn(model, card.newFolder()).start();
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
        // AppRun puts back the statics it first saw, which may be another test's singletons: these start anew
        ReflectionHelpers.setStaticField(DVRServerDataManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(RetrofitManager.class, "mInstance", null);
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE).edit()
                .putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
    }

    /** In the connection dialog: taps the DVR's network and connects with its password. */
    void join() {
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog && run.findText(dvr.ssid()) != null, 20));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
    }

    /** From the launcher to MainActivity; a new RY24's first-use setup is skipped. */
    void toMain() {
        Thread watch = new Thread(() -> {
            while (!done) {
                File[] files = dvr.folder().listFiles(File::isFile);
                for (File f : files == null ? new File[0] : files) uploaded.add(f.getName());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        run.launch();
        join();
        if (dvr.model() == DvrStandIn.Model.RY24 && !DVRServerDataManager.getInstance(run.app).checkDeviceInDB()) {
            run.expect(FirstUsedSettingActivity.class, 30);
            run.click(R.id.btn_cancel);
            run.press(DialogInterface.BUTTON_POSITIVE);
        }
        run.expect(MainActivity.class, 30);
    }

    /** The phone has met this RY24 before and its first-use setup is done. */
    void knownDvr(String ssid, String mac) {
        DVRInformation info = new DVRInformation();
        info.setSsid(ssid);
        info.setMac(mac);
        info.setModel("RY24");
        info.setSwFrontVersion("1.1.14.2");
        info.setSwCGIVersion("1.0.3");
        info.setSwRearVersion("1.1.14.2");
        info.setMapVersion("20240101");
        info.setPublicKey("DVR-" + mac);
        DVRServerDataManager m = DVRServerDataManager.getInstance(run.app);
        m.setCurrentDevice(info);
        m.insertDevice(ssid);
        m.updateFirstUsed();
    }

    /** A command to the DVR from outside the app. */
    void send(String hex) throws Exception {
        String path = dvr.model() == DvrStandIn.Model.R600 ? "/do/JET_DVR_CMD_LIST/" : "/cgi-bin/Config.cgi?action=set&";
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + DvrStandIn.HOST + path + hex).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** An R600 running firmware older than the app's copy (01.01.15), as its owner updated it before. */
    void olderR600() throws Exception {
        start(DvrStandIn.Model.R600);
        Files.write(new File(dvr.folder(), "SPHOST.BRN").toPath(), "R600 01.01.15".getBytes());
        send("810900");
        assertTrue(run.waitFor(() -> "01.01.15".equals(dvr.firmwareVersion()), 5));
        Thread.sleep(500);
    }

    String text(int id) {
        return run.app.getString(id);
    }

    String shown(int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    boolean says(String part) {
        String m = run.message();
        return m != null && m.contains(part);
    }

    void settingsPage() {
        ((ViewPager) run.view(R.id.main_viewPager)).setCurrentItem(MainActivity.PAGE_SETTNGS_POSITION);
        run.waitFor(() -> false, 1);
        run.click(R.id.image_info);
    }
}
