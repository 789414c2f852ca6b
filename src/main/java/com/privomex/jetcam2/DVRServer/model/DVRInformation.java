/*
 * Describes a device's identity, software and map versions, a key string, a wifi permission flag
 * and a speed-limit-zone version as mutable fields. The constructor fills every field, so a fresh
 * instance holds no nulls. Paired setters and getters then read and replace single values without
 * validation.
 */
package com.privomex.jetcam2.DVRServer.model;

public class DVRInformation {

    private String ssid;
    private String mac;
    private String model;
    private String swFrontVersion;
    private String swRearVersion;
    private String swCGIVersion;
    private String mapVersion;
    private String publicKey;
    private int wifiAllow;
    private String speedLimitZoneVersion;

    /**
     * Each String starts as an empty string, so getters return "" rather than null until a setter
     * runs; only passing null to a setter can make a getter return null.
     */
    public DVRInformation(){
        ssid = "";
        mac = "";
        model = "";
        swFrontVersion = "";
        swRearVersion = "";
        swCGIVersion = "";
        mapVersion = "";
        publicKey = "";
        // wifiAllow is the one non-string field and starts at 1 rather than the int default of 0.
        wifiAllow = 1;
        speedLimitZoneVersion = "";
    }

    public void setSsid(String ssid) { this.ssid = ssid; }

    public void setMac(String mac) { this.mac = mac; }

    public void setModel(String model) { this.model = model; }

    public void setSwFrontVersion(String swFrontVersion) { this.swFrontVersion = swFrontVersion; }

    public void setSwRearVersion(String swRearVersion) { this.swRearVersion = swRearVersion; }

    public void setSwCGIVersion(String swCGIVersion) { this.swCGIVersion = swCGIVersion; }

    public void setMapVersion(String mapVersion) { this.mapVersion = mapVersion; }

    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }

    public void setWifiAllow(int wifiAllow) { this.wifiAllow = wifiAllow; }

    public void setSpeedLimitZoneVersion(String speedLimitZoneVersion) { this.speedLimitZoneVersion = speedLimitZoneVersion; }

    public String getSsid() { return ssid; }

    public String getMac() { return mac; }

    public String getModel() { return model; }

    public String getSwFrontVersion() { return swFrontVersion; }

    public String getSwRearVersion() { return swRearVersion; }

    public String getSwCGIVersion() { return swCGIVersion; }

    public String getMapVersion() { return mapVersion; }

    public String getPublicKey() { return publicKey; }

    public int getWifiAllow() { return wifiAllow; }

    public String getSpeedLimitZoneVersion() { return speedLimitZoneVersion; }



}
