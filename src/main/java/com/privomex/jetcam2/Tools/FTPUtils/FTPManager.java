/*
 * Downloads and uploads single files over FTP with commons-net, using connection settings from the
 * static sFTPCfg shared by every instance. Each downloadFile or uploadFileToRoot call goes through
 * connect, which opens a connection, logs in and sets passive binary mode; after the transfer, the
 * connection is closed in finally. A download streams the remote file into the target, reports
 * whole-percent progress to the callback held on the instance, and checks stopDownload between
 * reads. Both kinds of transfer report failure as false instead of throwing.
 */
package com.privomex.jetcam2.Tools.FTPUtils;

import com.privomex.jetcam2.Log.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FTP client to the DVR, the FTP twin of HttpDownloadManager. Every instance uses the config set
 * by setFTPCfg; each transfer opens its own connection.
 */
public class FTPManager {
    /**
     * connect reads this afresh on each call, so a new config takes effect from the next transfer.
     */
    private static FTPCfg sFTPCfg = new FTPCfg();
    private String TAG = getClass().getSimpleName();
    private CallbackToReportDLProgress mCallback;
    /**
     * volatile, so a value set from another thread is seen by the read loop.
     */
    private volatile boolean stopDownload = false;

    public FTPManager() {

    }

    public static void setFTPCfg(FTPCfg cfg) {
        sFTPCfg = cfg;
    }

    public boolean downloadFile(String remotePath, File targetFile, CallbackToReportDLProgress callback) {
        mCallback = callback;
        return download(remotePath, targetFile);
    }

    public boolean downloadFile(String remotePath, File targetFile) {
        // Clears any callback left by an earlier call, so that listener gets no reports from this
        // download.
        mCallback = null;
        return download(remotePath, targetFile);
    }

    /**
     * Stays set: a stopped manager cuts short the transfer in progress and every later download.
     */
    public void setStopDownload(boolean set) {
        stopDownload = set;
    }

    private FTPClient connect() throws IOException {
        FTPCfg cfg = sFTPCfg;
        FTPClient client = new FTPClient();
        // Timeouts in ms: 3 s to connect, 10 s for control replies and for each data read.
        client.setConnectTimeout(1000 * 3);
        client.setDefaultTimeout(1000 * 10);
        client.setDataTimeout(1000 * 10);
        try {
            client.connect(cfg.address, cfg.port);
            // Both the greeting reply and the login must succeed; a refusal becomes an
            // IOException, so the catch below disconnects before rethrowing.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(cfg.user, cfg.pass)) {
                throw new IOException("ftp login refused: " + client.getReplyString());
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            if (cfg.bufferSize > 0) {
                client.setBufferSize(cfg.bufferSize);
            }
        } catch (IOException e) {
            close(client);
            throw e;
        }
        return client;
    }

    private void close(FTPClient client) {
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports 0..100 for this file, each value once and 100 only when the whole file is written.
     * A stopped or failed transfer returns false and leaves no partial file behind.
     */
    private boolean download(String remotePath, File targetFile) {
        Log.d(TAG, "ftp download, remotePath = " + remotePath + ", targetFile = " + targetFile.getAbsolutePath());
        boolean isDownload = false;
        boolean opened = false;
        FTPClient client = null;
        try {
            client = connect();
            String sizeReply = client.getSize(remotePath);
            // A missing SIZE reply gives -1, which makes every progress value 0; a non-numeric
            // reply throws, and the download returns false.
            long size = sizeReply == null ? -1 : Long.parseLong(sizeReply.trim());
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream inStream = client.retrieveFileStream(remotePath);
            if (inStream == null) {
                throw new IOException("ftp RETR refused: " + client.getReplyString());
            }
            long totalCount = 0;
            int lastProgress = -1;
            boolean stopped = false;
            byte[] buffer = new byte[sFTPCfg.bufferSize > 0 ? sFTPCfg.bufferSize : 8192];
            int count;
            // Set just before the target file is created, so a failure before this point deletes
            // nothing.
            opened = true;
            try (InputStream dataStream = inStream; OutputStream outStream = new FileOutputStream(targetFile)) {
                while ((count = inStream.read(buffer)) != -1) {
                    if (stopDownload) {
                        Log.d(TAG, "stopDownload");
                        stopped = true;
                        break;
                    }
                    outStream.write(buffer, 0, count);
                    totalCount += count;
                    // Capped at 99, so 100 comes only after the server confirms. E.g. size 200000
                    // after one 8192-byte read gives 8192*100/200000 = 4.
                    int progress = size > 0 ? (int) Math.min(99, totalCount * 100 / size) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        reportProgress(progress);
                    }
                }
            }
            inStream.close();
            // completePendingCommand reads the server's final reply to RETR; it is skipped when
            // stopped, so a stopped transfer yields false.
            isDownload = !stopped && client.completePendingCommand();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                close(client);
            }
        }
        if (isDownload) {
            reportProgress(100);
        } else if (opened) {
            targetFile.delete();
        }
        Log.d(TAG, "download finish, result = " + isDownload);
        return isDownload;
    }

    private void reportProgress(int progress) {
        if (mCallback != null) {
            mCallback.updateProgress(progress);
        }
    }

    /**
     * Stores the stream under fileName in the FTP root. The caller keeps and closes the stream.
     */
    public boolean uploadFileToRoot(InputStream in, String fileName) {
        Log.d(TAG, "ftp upload, fileName = " + fileName);
        boolean isUpload = false;
        FTPClient client = null;
        try {
            client = connect();
            // changeWorkingDirectory runs first, and if it fails storeFile is skipped; fileName is
            // then relative to the root.
            isUpload = client.changeWorkingDirectory("/") && client.storeFile(fileName, in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                close(client);
            }
        }
        Log.d(TAG, "upload finish, result = " + isUpload);
        return isUpload;
    }

    public interface CallbackToReportDLProgress {
        void updateProgress(int progress);
    }
}
