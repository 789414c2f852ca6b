/*
 * End-to-end Robolectric tests of the device manager screen, built on FirmwareJobsBase's start,
 * toMain, knownDvr and settingsPage helpers. offlineDeviceManager goes from the launcher through
 * the connection dialog's offline area and DVRConnectionErrorActivity to DeviceManagerActivity.
 * row finds a list row by the SSID it shows, and swipe fires ItemTouchHelper's left-swipe callback
 * on that row. stored lists the MACs DVRServerDataManager keeps, so the assertions can check what
 * a delete really removed.
 */
package com.privomex.jetcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRServer.model.DVRDevice;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.DeviceManagerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import standin.DvrStandIn;

/** The device manager, online in MainActivity's page-4 slot and offline, against the DVR and cloud stand-ins. */
public class DevicesJobsTest extends FirmwareJobsBase {
    /**
     * Two MACs for the two known DVRs of the offline test.
     */
    static final String CAR_A = "00:11:22:33:44:0A", CAR_B = "00:11:22:33:44:0B";

    /** From the launcher, with no DVR around, to the offline device manager. */
    void offlineDeviceManager() {
        run.launch();
        // run.state() becomes the failure message, so a timeout reports where the app was stuck.
        assertTrue(run.state(), run.waitFor(() -> run.dialog() instanceof ConnectionDialog, 20));
        run.click(R.id.offline_area);
        run.expect(DVRConnectionErrorActivity.class, 10);
        run.click(R.id.devices_btn);
        run.expect(DeviceManagerActivity.class, 5);
        run.step();
    }

    /** Swipes the device list's row with this SSID to the left, as ItemTouchHelper reports it. */
    void swipe(String ssid) {
        run.step();
        RecyclerView list = (RecyclerView) run.view(R.id.rv_device_list);
        // ItemTouchHelper adds itself as an item decoration when it is attached. The cast assumes
        // it is the list's first decoration.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // ItemTouchHelper keeps its callback in a private field, so reflection is the only way to
        // call onSwiped directly without simulating touch events.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(list.getChildViewHolder(row(ssid)), ItemTouchHelper.LEFT);
        run.step();
    }

    /** The device list's row showing this SSID. */
    View row(String ssid) {
        RecyclerView list = (RecyclerView) run.view(R.id.rv_device_list);
        // Only attached child views are searched, so the row has to be laid out on screen already.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_device);
            // contentEquals compares against the CharSequence without needing toString.
            if (ssid.contentEquals(name.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + ssid);
    }

    ArrayList<String> stored() {
        ArrayList<String> macs = new ArrayList<>();
        for (DVRDevice d : DVRServerDataManager.getInstance(run.app).getDevices()) macs.add(d.getMac());
        return macs;
    }

    @Test
    public void deviceManagerRefreshesFromTheCloudAndOffersTheSubscriptionOnceExpired() throws Exception {
        cloud.setExpiry(MAC, "2020-01-31T00:00:00");
        start(DvrStandIn.Model.RY24);
        toMain();
        settingsPage();
        run.click(R.id.devices_btn);
        run.step();
        assertEquals(dvr.ssid(), shown(R.id.tv_ssid));
        assertEquals(MAC, shown(R.id.tv_dvr_mac));
        // The RY24 reports three comma-joined versions in place of the $1$ placeholder.
        assertEquals(text(R.string.devices_manager_dvr_version).replace("$1$", "1.1.14.2,1.1.14.2,1.0.3"), shown(R.id.tv_fw_version));
        // Before any cloud refresh, the expiry shows NA.
        assertEquals(text(R.string.devices_dvr_speed_expiry_date).replace("$1$", "NA"), shown(R.id.tv_expiry_date));
        run.click(R.id.btn_refresh);
        run.click(R.id.btn_ok);
        // Refreshing leaves the DVR's network, which is why the app moves to
        // DVRConnectionErrorActivity while it syncs.
        run.expect(DVRConnectionErrorActivity.class, 10);
        assertTrue(run.state(), run.waitFor(() -> run.findText(text(R.string.devices_dvr_sync_dialog_msg_complete)) != null, 20));
        run.click(R.id.btn_ok);
        // The stored value keeps the full timestamp, while the screen below shows only its date
        // part.
        assertEquals("2020-01-31T00:00:00", DVRServerDataManager.getInstance(run.app).getDevices().get(0).getExpired_at());
        run.click(R.id.devices_btn);
        run.expect(DeviceManagerActivity.class, 5);
        assertEquals(text(R.string.devices_dvr_speed_expiry_date).replace("$1$", "2020-01-31"), shown(R.id.tv_expiry_date));
        run.click(R.id.btn_subscription);
        run.click(R.id.btn_ok);
        run.step();
        // The last intent sent outside the app must be the store page for this app's package.
        Intent store = run.outside.get(run.outside.size() - 1);
        assertEquals("market://details?id=" + run.app.getPackageName(), store.getDataString());
    }

    @Test
    public void offlineManagerPicksTheDefaultAndDeletesAllButTheLastDvr() throws Exception {
        start(null);
        knownDvr("CarA", CAR_A);
        knownDvr("CarB", CAR_B);
        offlineDeviceManager();
        // With two known DVRs, the manager first shows the one stored last.
        assertEquals("CarB", shown(R.id.tv_ssid));
        run.click(R.id.btn_other_device);
        run.step();
        row("CarA").performClick();
        run.click(R.id.btn_ok);
        run.step();
        assertEquals("CarA", shown(R.id.tv_ssid));
        // Choosing CarA in the other-device list is persisted as the default DVR's MAC.
        assertEquals(CAR_A, DVRServerDataManager.getInstance(run.app).getDefaultDVR());

        run.click(R.id.btn_other_device);
        swipe("CarB");
        run.click(R.id.btn_ok);
        run.step();
        assertEquals("[" + CAR_A + "]", stored().toString());
        swipe("CarA");
        run.click(R.id.btn_ok);
        // Deleting the only remaining DVR is refused with a toast, and the stored list stays the
        // same.
        assertEquals(text(R.string.devices_dialog_delete_only_one_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("[" + CAR_A + "]", stored().toString());
    }

    @Test
    public void offlineManagerDownloadsANewerMapForTheNextConnection() throws Exception {
        cloud.setPackage("RY24", "map", "20250101", false);
        start(null);
        knownDvr("CarA", CAR_A);
        offlineDeviceManager();
        assertEquals(text(R.string.devices_manager_dvr_fw_update), shown(R.id.btn_fw_update));
        run.click(R.id.btn_fw_update);
        // The offer dialog names the package as its type followed by its version.
        assertTrue(run.state(), run.waitFor(() -> says("map 20250101"), 5));
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.expect(DVRConnectionErrorActivity.class, 5);
        assertTrue(run.state(), run.waitFor(() -> says(text(R.string.new_ota_text_offline_download_finish)), 30));
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.step();
        assertTrue(run.front() instanceof DVRConnectionErrorActivity);
        // The download lands under the cache directory as OTA_ plus the MAC without colons, then
        // type/version/map.bin.
        assertTrue(new File(run.app.getCacheDir(), "OTA_" + CAR_A.replace(":", "") + "/map/20250101/map.bin").isFile());
        // The MAC-taking check confirms the folder is ready for the next connection to that DVR.
        assertTrue(DVRServerDataManager.getInstance(run.app).checkOTAFolderExist(CAR_A));
    }
}
