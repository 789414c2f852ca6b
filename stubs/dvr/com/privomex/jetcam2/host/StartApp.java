// The start command (README): runs the app from the manifest's launcher under Robolectric against the DVR stand-in and
// the Phone host, with the user acknowledging the notice and granting permissions, then prints the activity in front
// and writes a PNG of it. With the guide done the user also skips the RY24's first-use settings.
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Djetcam2.model=RY24|R600]
//       [-Djetcam2.guide=done] [-Djetcam2.join=dvr|<password>] [-Djetcam2.seconds=20] [-Djetcam2.png=target/front.png]
//       [-Djetcam2.log=true] (the app's log)
package com.privomex.jetcam2.host;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import standin.DvrStandIn;

@RunWith(HostRunner.class)
@Config(sdk = 35, shadows = ShadowPhoneConnectivity.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        DvrStandIn.Model model = DvrStandIn.Model.valueOf(System.getProperty("jetcam2.model", "RY24").toUpperCase());
        String join = System.getProperty("jetcam2.join");
        int seconds = Integer.getInteger("jetcam2.seconds", 20);
        DvrStandIn dvr = new DvrStandIn(model, Files.createTempDirectory("jetcam2-dvr").toFile()).start();
        try {
            AppRun run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
            run.log = System.out;
            if (Boolean.getBoolean("jetcam2.log")) ShadowLog.stream = System.out;
            run.tell("dvr: " + model + " on " + DvrStandIn.HOST + ", Wi-Fi " + dvr.ssid());
            boolean skip = "done".equals(System.getProperty("jetcam2.guide"));
            if (skip) {
                run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Activity.MODE_PRIVATE).edit().putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
            }
            run.launch();
            boolean joined = join == null;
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
            }
            System.out.println("front: " + (run.front() == null ? "none (the app left the screen)" : run.front().getClass().getName()));
            if (run.front() != null) System.out.println("png: " + run.png(new File(System.getProperty("jetcam2.png", "target/jetcam2-front.png"))).getAbsolutePath());
        } finally {
            dvr.stop();
        }
    }
}
