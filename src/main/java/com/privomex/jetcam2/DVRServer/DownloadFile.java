/*
 * Immutable description of one download: the remote path to fetch, the local file to write and the
 * checksum string supplied with it.
 */
package com.privomex.jetcam2.DVRServer;

import java.io.File;

public class DownloadFile {
    private String remotePath;
    private File targetFile;
    private String checksum;
    public DownloadFile(String remotePath, File targetFile, String checksum)
    {
        this.remotePath = remotePath;
        this.targetFile = targetFile;
        this.checksum = checksum;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public String getChecksum() {
        return checksum;
    }
}
