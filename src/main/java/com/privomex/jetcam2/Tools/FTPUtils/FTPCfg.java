package com.privomex.jetcam2.Tools.FTPUtils;

/**
 * Server settings of the DVR's FTP service, filled by MainActivity.setFTPConfig.
 */
public class FTPCfg {
    public String address;
    public int port;
    public String user;
    public String pass;
    public int bufferSize;
}
