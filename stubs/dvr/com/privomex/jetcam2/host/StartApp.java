// The start command (README): runs the app from the manifest's launcher under Robolectric against the DVR stand-in and
// the Phone host, with the user acknowledging the notice and granting permissions, then prints the activity in front
// and writes a PNG of it. With the guide done the user also skips the RY24's first-use settings. With jetcam2.tyres the
// tyre sensors stand-in sends those readings, and once the app is online the user types the sensors' IDs on its TPMS tab
// (front left, front right, rear left, rear right) and goes back to live view.
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Djetcam2.model=RY24|RY24_THAI|R600]
//       [-Djetcam2.guide=done] [-Djetcam2.join=dvr|<password>] [-Djetcam2.tyres=<id>:<kPa>:<°C|low>,…]
//       [-Djetcam2.seconds=20] [-Djetcam2.png=target/front.png] [-Djetcam2.log=true] (the app's log)
package com.privomex.jetcam2.host;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import standin.DvrStandIn;
import standin.TyreSensors;

@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        DvrStandIn.Model model = DvrStandIn.Model.valueOf(System.getProperty("jetcam2.model", "RY24").toUpperCase());
        String join = System.getProperty("jetcam2.join");
        String tyres = System.getProperty("jetcam2.tyres");
        int seconds = Integer.getInteger("jetcam2.seconds", 20);
        DvrStandIn dvr = new DvrStandIn(model, Files.createTempDirectory("jetcam2-dvr").toFile()).start();
        try {
            AppRun run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
            run.log = System.out;
            if (Boolean.getBoolean("jetcam2.log")) ShadowLog.stream = System.out;
            run.tell("dvr: " + model + " on " + DvrStandIn.HOST + ", Wi-Fi " + dvr.ssid());
            if (tyres != null) {
                run.phone.setTyres(TyreSensors.parse(tyres));
                run.tell("tyre sensors: " + tyres);
            }
            boolean skip = "done".equals(System.getProperty("jetcam2.guide"));
            if (skip) {
                run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Activity.MODE_PRIVATE).edit().putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
            }
            run.launch();
            boolean joined = join == null, register = tyres != null;
            for (long t = 0; t < seconds * 1000L; t += AppRun.STEP_MS) {
                run.step();
                View row = joined || !(run.dialog() instanceof ConnectionDialog) ? null : run.findText(dvr.ssid());
                if (row != null) {
                    joined = true;
                    run.tell("user: joins " + dvr.ssid());
                    row.performClick();
                    run.type(R.id.edit_password, "dvr".equals(join) ? dvr.password() : join);
                    run.click(R.id.btn_dialog_connect);
                }
                if (skip && run.front() instanceof FirstUsedSettingActivity) {
                    skip = false;
                    run.tell("user: skips the first-use settings");
                    run.click(R.id.btn_cancel);
                    run.press(DialogInterface.BUTTON_POSITIVE);
                }
                if (register && run.front() instanceof MainActivity) {
                    register = false;
                    registerTyres(run, tyres);
                }
            }
            System.out.println("front: " + (run.front() == null ? "none (the app left the screen)" : run.front().getClass().getName()));
            if (run.front() != null) System.out.println("png: " + run.png(new File(System.getProperty("jetcam2.png", "target/jetcam2-front.png"))).getAbsolutePath());
        } finally {
            dvr.stop();
        }
    }

    /** The user types each sensor's ID on the TPMS tab, a tyre each, then touches the live tab. */
    private static void registerTyres(AppRun run, String tyres) {
        int[] positions = {R.id.view_tire_fl, R.id.view_tire_fr, R.id.view_tire_bl, R.id.view_tire_br};
        run.touchTab(2);
        run.step();
        run.waitFor(() -> run.view(R.id.welcome_page) != null && run.view(R.id.welcome_page).isShown(), 3);
        if (run.view(R.id.welcome_page).isShown()) run.click(R.id.btn_welcome_ok);
        String[] sensors = tyres.split(",");
        for (int i = 0; i < sensors.length && i < positions.length; i++) {
            String id = sensors[i].split(":")[0];
            run.tell("user: registers tyre sensor " + id);
            run.click(positions[i]);
            run.type(R.id.edit_sensor_id, id);
            ((TextView) run.view(R.id.edit_sensor_id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            run.click(R.id.tpms_main_layout);
        }
        run.touchTab(0);
        run.step();
    }
}
