/*
 * Mutable record of one device: identifiers, model, a first-setting flag, an expiry string, two
 * package lists, an offline-download flag and a key string. Fields get defaults at construction
 * and are then changed through setters, and the class never checks or derives anything itself.
 */
package com.privomex.jetcam2.DVRServer.model;

import java.util.ArrayList;

public class DVRDevice {
    private String id;
    private String ssid;
    private String mac;
    private String model;
    private int isFirstSetting;
    /**
     * Starts as an empty string rather than null, so callers reading it before setExpired_at get
     * "".
     */
    private String expired_at = "";
    /**
     * Both package lists stay null until their setters run, so callers must null-check what the
     * getters return.
     */
    private ArrayList<Package> mFromInfoPackage;
    private ArrayList<Package> mFromSeverPackage;
    /**
     * Defaults to 1 until setCanOfflineDownload stores another value.
     */
    private int canOfflineDownload = 1;
    private String pbKey = "";

    /**
     * Sets isFirstSetting to 0, which matches the int default; id, ssid, mac and model stay null.
     */
    public DVRDevice(){
        isFirstSetting = 0;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getSsid() {
        return ssid;
    }
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    public String getMac() {
        return mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }
    public String getModel() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public int getIsFirstSetting() {
        return isFirstSetting;
    }
    public void setIsFirstSetting(int isFirstSetting) {
        this.isFirstSetting = isFirstSetting;
    }
    /**
     * Returns the stored list itself, so adding to or removing from it changes this device's
     * state.
     */
    public ArrayList<Package> getFromInfoPackages(){
        return mFromInfoPackage;
    }
    public ArrayList<Package> getFromServerPackages(){
        return mFromSeverPackage;
    }
    public void setFromInfoPackage(ArrayList<Package> pg){
        this.mFromInfoPackage = pg;
    }
    public void setFromServerPackage(ArrayList<Package> pg){
        this.mFromSeverPackage = pg;
    }

    public void setCanOfflineDownload(int canOfflineDownload) {
        this.canOfflineDownload = canOfflineDownload;
    }
    public int getCanOfflineDownload() {
        return canOfflineDownload;
    }

    public String getExpired_at() {
        return expired_at;
    }
    public void setExpired_at(String expired_at) {
        this.expired_at = expired_at;
    }

    public String getPbKey() {
        return pbKey;
    }

    public void setPbKey(String pbKey) {
        this.pbKey = pbKey;
    }

}
