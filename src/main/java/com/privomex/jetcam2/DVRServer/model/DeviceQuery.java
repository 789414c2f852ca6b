/*
 * Gathers a mac, model, os, mobile model, app, package list and sync time at construction, with no
 * accessors. The list is kept by reference, so the caller's later changes to it show through.
 */
package com.privomex.jetcam2.DVRServer.model;

import java.util.ArrayList;

public class DeviceQuery {
    private String mac;
    private String model;
    private String os;
    private String mobile_model;
    private String app;
    private ArrayList<Package>packages;
    private String syncTime;

    public DeviceQuery(String mac, String model, String os, String mobile_model, String app, ArrayList<Package> packages,
                       String syncTime){
        this.mac=mac;
        this.model=model;
        this.os=os;
        this.mobile_model=mobile_model;
        this.app=app;
        this.packages=packages;
        this.syncTime=syncTime;
    }
}
