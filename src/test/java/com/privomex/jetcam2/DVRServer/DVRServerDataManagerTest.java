/*
 * Robolectric unit tests of DVRServerDataManager's device records and its cache folder of OTA
 * packages, run on the real singleton from getInstance. dvr() builds a DVRInformation for one MAC
 * with fixed front and CGI versions. versions() flattens a package list into a type-to-version
 * map. put() creates empty package files at folder/type/version/file. Each test works on its own
 * MAC, and the second test follows a download through the need-install check, the old-version
 * cleanup and the removal of the folder once the DVR has caught up.
 */
package com.privomex.jetcam2.DVRServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privomex.jetcam2.DVRServer.model.DVRDevice;
import com.privomex.jetcam2.DVRServer.model.DVRInformation;
import com.privomex.jetcam2.DVRServer.model.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class DVRServerDataManagerTest {

    private static DVRInformation dvr(String mac, String rear, String map) {
        DVRInformation info = new DVRInformation();
        // Takes the last two characters of the 17-character MAC, so a MAC ending in 01 gives the
        // SSID "DVR-01".
        info.setSsid("DVR-" + mac.substring(15));
        info.setMac(mac);
        info.setModel("RY24");
        info.setSwFrontVersion("1.1.0");
        info.setSwCGIVersion("1.0.3");
        info.setSwRearVersion(rear);
        info.setMapVersion(map);
        info.setPublicKey("PK");
        return info;
    }

    private static Map<String, String> versions(ArrayList<Package> packages) {
        Map<String, String> map = new HashMap<>();
        // If two packages share a type, the later one overwrites the earlier in the map.
        for (Package p : packages) map.put(p.getType(), p.getVersion());
        return map;
    }

    private static void put(String folder, String type, String version, String file) throws Exception {
        File f = new File(folder + "/" + type + "/" + version + "/" + file);
        // Creates the type/version directories first. The assertTrue below fails if the same file
        // is put twice in one test.
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
    }

    @Test
    public void connectedDVRIsStoredOnceAndFirstUseEndsOnlyWhenSet() {
        DVRServerDataManager m = DVRServerDataManager.getInstance(RuntimeEnvironment.getApplication());
        String mac = "00:11:22:33:44:01";
        m.setCurrentDevice(dvr(mac, "2.0", "20240101"));
        // Setting the current device does not store it. Only insertDevice does.
        assertFalse(m.checkDeviceInDB());

        m.insertDevice(m.getCurrentDeviceSSID());
        assertTrue(m.checkDeviceInDB());
        assertTrue(m.isOnceConnectedToRy24Device());
        // A freshly inserted device has not finished first-use setup until updateFirstUsed is
        // called.
        assertFalse(m.isFinishFirstSetByMac());
        m.updateFirstUsed();
        assertTrue(m.isFinishFirstSetByMac());

        // next connection reports a newer map: the stored package is updated in place
        m.setCurrentDevice(dvr(mac, "2.0", "20240601"));
        // The rename uses the stored device id, and updatePackages then copies the current
        // device's newer versions into that same record.
        m.updateDeviceSSID(m.getCurrentDeviceId(), "MyCar");
        m.updatePackages();
        DVRDevice stored = null;
        for (DVRDevice d : m.getDevices()) if (mac.equals(d.getMac())) stored = d;
        assertEquals("MyCar", stored.getSsid());
        assertEquals("PK", stored.getPbKey());
        // Three package types: the front and CGI versions joined with "+", the rear version, and
        // the map version.
        assertEquals(3, stored.getFromInfoPackages().size());
        Map<String, String> v = versions(stored.getFromInfoPackages());
        assertEquals("1.1.0+1.0.3", v.get(DVRServerDataManager.PACKAGE_TYPE_FRONT_CGI));
        assertEquals("2.0", v.get(DVRServerDataManager.PACKAGE_TYPE_REAR));
        assertEquals("20240601", v.get(DVRServerDataManager.PACKAGE_TYPE_MAP));
    }

    @Test
    public void downloadedPackagesNeedInstallOnlyWhileNewerThanTheDVR() throws Exception {
        DVRServerDataManager m = DVRServerDataManager.getInstance(RuntimeEnvironment.getApplication());
        String mac = "00:11:22:33:44:02";
        m.setCurrentDevice(dvr(mac, "2.9", "20240101"));
        m.insertDevice(m.getCurrentDeviceSSID());
        String folder = m.getCachePackageFolder();
        put(folder, DVRServerDataManager.PACKAGE_TYPE_FRONT_CGI, "1.1.0+1.0.3", DVRServerDataManager.OTA_BIN_FRONT_CAM);
        put(folder, DVRServerDataManager.PACKAGE_TYPE_REAR, "2.10", DVRServerDataManager.OTA_BIN_REAR_CAM);
        put(folder, DVRServerDataManager.PACKAGE_TYPE_MAP, "20240301", DVRServerDataManager.OTA_FILE_MAP);
        put(folder, DVRServerDataManager.PACKAGE_TYPE_MAP, "20240601", DVRServerDataManager.OTA_FILE_MAP);

        // the front package equals the DVR's; 2.10 is newer than 2.9; only the newest map counts
        Map<String, String> need = versions(m.getNeedUpdatePackage());
        // Front 1.1.0+1.0.3 equals what the DVR runs, so it is left out. Rear 2.10 beats 2.9, so
        // the comparison must be numeric per component and not plain text. Of the two maps, only
        // the later one is returned.
        assertEquals(2, need.size());
        assertEquals("2.10", need.get(DVRServerDataManager.PACKAGE_TYPE_REAR));
        assertEquals("20240601", need.get(DVRServerDataManager.PACKAGE_TYPE_MAP));
        assertTrue(m.checkNewVersionFromServerAndFolderFile(mac, "RY24"));

        // an unfinished download is no OTA folder
        assertFalse(m.checkOTAFileVersionIsNeedUpgrade());
        // Writing the check-version file is what turns the download folder into an OTA folder for
        // the two checks below.
        m.createNewFileForOTACheckVersionFile();
        assertTrue(m.checkOTAFolderExist(mac));
        assertTrue(m.checkOTAFileVersionIsNeedUpgrade());

        // Removes every map version folder except the newest one.
        m.checkOldPackageAndDelete();
        assertFalse(new File(folder + "/" + DVRServerDataManager.PACKAGE_TYPE_MAP + "/20240301").exists());
        assertTrue(new File(folder + "/" + DVRServerDataManager.PACKAGE_TYPE_MAP + "/20240601").exists());

        // the DVR now runs what was downloaded: nothing to install, and the folder goes
        m.setCurrentDevice(dvr(mac, "2.10", "20240601"));
        assertFalse(m.checkOTAFileVersionIsNeedUpgrade());
        // With every package now matching the DVR, the whole cache package folder is deleted, not
        // just its contents.
        m.checkNewVersionFromDVRAndFolderFileToDelete();
        assertFalse(new File(folder).exists());
        assertFalse(m.checkOTAFolderExist());
    }
}
