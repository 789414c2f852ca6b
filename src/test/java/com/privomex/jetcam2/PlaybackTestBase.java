package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.NewView.MultiPbLocalFragment;
import com.privomex.jetcam2.NewView.PlayBackFragment;
import com.privomex.jetcam2.NewView.StorageUtil;
import com.privomex.jetcam2.NewView.VideoPlayingView;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.host.AppRun;
import com.privomex.jetcam2.host.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.DvrStandIn;

/** Host part shared by the playback job tests: from the launcher to the playback tab. */
abstract class PlaybackTestBase {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    DvrStandIn dvr;
    AppRun run;
    MainActivity main;

    /** Closes the app's screens (the host ends its services after the test), then turns the DVR off. */
    @After
    public void closeApp() {
        if (run == null) return;
        try {
            for (int i = 0; i < 10 && run.front() != null; i++) {
                run.front().finish();
                run.step();
            }
        } finally {
            run.phone.setDvr(null);
        }
    }

    /** Launches the app joined to a DVR of this model, opens the playback tab and waits for the DVR's list. */
    void toPlayback(DvrStandIn.Model model) throws Exception {
        toMain(model);
        openPlaybackTab();
        ListView list = main.findViewById(R.id.multi_pb_video_list_view);
        assertTrue(run.state(), waitFor(() -> list.isShown() && list.getChildCount() > 0, 20));
    }

    void toMain(DvrStandIn.Model model) throws Exception {
        // androidx FileProvider keeps the paths of the first app data folder it saw; each test's phone has a new one
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        dvr = new DvrStandIn(model, card.newFolder()).start();
        run = new AppRun(new Phone(RuntimeEnvironment.getApplication(), dvr));
        run.app.getSharedPreferences(GuideActivity.PREF_GUIDE, Context.MODE_PRIVATE).edit()
                .putBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, true).commit();
        run.launch();
        assertTrue(run.state(), run.waitFor(() -> run.findText(dvr.ssid()) != null, 20));
        run.findText(dvr.ssid()).performClick();
        run.type(R.id.edit_password, dvr.password());
        run.click(R.id.btn_dialog_connect);
        assertTrue(run.state(), run.waitFor(() -> run.front() instanceof MainActivity || run.front() instanceof FirstUsedSettingActivity, 40));
        if (run.front() instanceof FirstUsedSettingActivity) {
            run.click(R.id.btn_cancel);
            run.press(DialogInterface.BUTTON_POSITIVE);
        }
        run.expect(MainActivity.class, 10);
    }

    /** Touches the playback tab and agrees to recording stopping. */
    void openPlaybackTab() {
        for (int i = 0; i < 10 && run.message() == null; i++) {
            main = (MainActivity) run.front();
            run.touchTab(1);
            run.waitFor(() -> run.message() != null, 2);
        }
        assertEquals(run.state(), run.app.getString(R.string.checkbox_dialog_msg_text), run.message());
        run.press(DialogInterface.BUTTON_NEGATIVE);
    }

    boolean waitFor(BooleanSupplier done, int seconds) {
        return run.waitFor(done, seconds);
    }

    /** Taps the row showing this file name in a list of the playback tab. */
    void tapRow(int listId, String name) {
        tapRow((AdapterView<?>) main.findViewById(listId), name);
    }

    void tapRow(AdapterView<?> list, String name) {
        assertTrue(name + " not shown", waitFor(() -> rowOf(list, name) != null, 10));
        View row = rowOf(list, name);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    static View rowOf(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.pb_photo_wall_list_file_name);
            if (t != null && name.contentEquals(t.getText()) && row.isShown()) return row;
        }
        return null;
    }

    boolean shows(String name) {
        return rowOf(main.findViewById(R.id.multi_pb_video_list_view), name) != null;
    }

    /** Opens the playback tab's "more" dialog and taps one of its entries. */
    void more(int entry) {
        assertTrue(waitFor(() -> pb(R.id.btn_pb_more).isShown(), 5));
        run.click(R.id.btn_pb_more);
        run.step();
        run.click(entry);
        run.step();
    }

    /** The list of the playback tab's "Phone" page. */
    ListView phoneList() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiPbLocalFragment) return f.getView().findViewById(R.id.multi_pb_video_list_view);
        }
        throw new AssertionError("no phone page");
    }

    VideoPlayingView player() {
        return main.findViewById(R.id.video_playing_view);
    }

    /** The phone's download folder for a filter (0 regular ... 4 parking). */
    File phoneFolder(int filter) {
        return new File(StorageUtil.getDownloadPathByFilter(run.app, filter));
    }

    /** A recording downloaded earlier: the file and its thumbnail in the phone's download folder, as the R600 stand-in records them. */
    void onPhone(String r600Name) throws Exception {
        File sample = dvr != null ? dvr.folder() : card.newFolder();
        if (dvr == null) new DvrStandIn(DvrStandIn.Model.R600, sample).start().stop();
        File to = new File(StorageUtil.getDownloadPathByFilter(RuntimeEnvironment.getApplication(), 0));
        to.mkdirs();
        String thumb = r600Name.substring(0, r600Name.length() - 4) + ".JPG";
        Files.copy(new File(sample, "DCIM/" + r600Name).toPath(), new File(to, r600Name).toPath());
        Files.copy(new File(sample, "Thumbnail/" + thumb).toPath(), new File(to, thumb).toPath());
    }

    /** A view of the playback tab (the live tab has a shutter too). */
    View pb(int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayBackFragment) return f.getView().findViewById(id);
        }
        throw new AssertionError("no playback tab");
    }

    boolean visible(int id) {
        return pb(id).getVisibility() == View.VISIBLE;
    }
}
