/*
 * Exercises FTPManager against an embedded Apache FtpServer on the loopback address. Each test
 * gets a fresh server whose user home holds a DCIM folder with one 200 KiB clip of seeded random
 * bytes, and FTPManager is pointed at it through the static setFTPCfg. The tests check download
 * contents and progress, stopping mid-transfer, a missing remote file, upload to the root and a
 * refused login.
 */
package com.privomex.jetcam2.Tools.FTPUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FTPManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private File root;
    private byte[] clip;
    private int port;

    @Before
    public void startServer() throws Exception {
        // newFolder gives each test an empty home directory, so a file uploaded in one test is
        // never seen by another.
        root = tmp.newFolder("dvr");
        new File(root, "DCIM").mkdirs();
        clip = new byte[200 * 1024];
        // Seed 1 gives the same bytes on every run; 200 * 1024 = 204800 bytes.
        new Random(1).nextBytes(clip);
        Files.write(new File(root, "DCIM/20240101_120000RM.MP4").toPath(), clip);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftp");
        user.setPassword("ftp");
        user.setHomeDirectory(root.getAbsolutePath());
        // Without write permission the upload test could not store its file.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();

        FTPCfg cfg = new FTPCfg();
        cfg.address = "127.0.0.1";
        cfg.port = port;
        cfg.user = "ftp";
        cfg.pass = "ftp";
        // The clip is 50 times this buffer size (204800 / 4096).
        cfg.bufferSize = 4096;
        // The config is static, so it is set again before every test; wrongPasswordFails replaces
        // it only for its own run.
        FTPManager.setFTPCfg(cfg);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadReportsRisingProgressAndOneHundredOnceAtTheEnd() throws Exception {
        final List<Integer> progress = new ArrayList<>();
        File local = new File(tmp.getRoot(), "phone/DCIM/20240101_120000RM.MP4");

        boolean ok = new FTPManager().downloadFile("DCIM/20240101_120000RM.MP4", local, new FTPManager.CallbackToReportDLProgress() {
            @Override
            public void updateProgress(int p) {
                progress.add(p);
            }
        });

        assertTrue(ok);
        assertArrayEquals(clip, Files.readAllBytes(local.toPath()));
        // The last report must be 100, and 100 must appear once. The loop then requires each
        // report to be strictly above the one before, so no value repeats, and more than ten
        // reports must arrive.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(1, Collections.frequency(progress, 100));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertTrue(progress.size() > 10);
    }

    @Test
    public void stopCutsTheTransferShortAndLeavesNoFile() {
        final FTPManager manager = new FTPManager();
        final List<Integer> progress = new ArrayList<>();
        File local = new File(tmp.getRoot(), "phone/20240101_120000RM.MP4");

        boolean ok = manager.downloadFile("DCIM/20240101_120000RM.MP4", local, new FTPManager.CallbackToReportDLProgress() {
            @Override
            public void updateProgress(int p) {
                progress.add(p);
                // The stop flag is set from inside the progress callback once 20 or more is
                // reported, so the transfer stops partway.
                if (p >= 20) {
                    manager.setStopDownload(true);
                }
            }
        });

        assertFalse(ok);
        assertFalse(local.exists());
        assertFalse(progress.contains(100));
        // The flag is not cleared by the failed run, so a second download with the same manager
        // also fails.
        assertFalse(manager.downloadFile("DCIM/20240101_120000RM.MP4", local));
    }

    @Test
    public void missingRemoteFileFails() {
        File local = new File(tmp.getRoot(), "phone/Thumbnail.JPG");
        // A path absent on the server must fail without creating the local file.
        assertFalse(new FTPManager().downloadFile("Thumbnail/none.JPG", local));
        assertFalse(local.exists());
    }

    @Test
    public void uploadStoresTheStreamInTheRoot() throws Exception {
        byte[] firmware = "firmware image".getBytes("US-ASCII");
        assertTrue(new FTPManager().uploadFileToRoot(new ByteArrayInputStream(firmware), "SPHOST.BRN"));
        assertArrayEquals(firmware, Files.readAllBytes(new File(root, "SPHOST.BRN").toPath()));
    }

    @Test
    public void wrongPasswordFails() {
        // bufferSize stays at the FTPCfg default here; only the password differs from the config
        // set in startServer.
        FTPCfg cfg = new FTPCfg();
        cfg.address = "127.0.0.1";
        cfg.port = port;
        cfg.user = "ftp";
        cfg.pass = "wrong";
        FTPManager.setFTPCfg(cfg);
        assertFalse(new FTPManager().uploadFileToRoot(new ByteArrayInputStream(new byte[1]), "SPHOST.BRN"));
        assertFalse(new File(root, "SPHOST.BRN").exists());
    }
}
