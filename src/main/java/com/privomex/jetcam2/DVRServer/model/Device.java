/*
 * Read-only holder for a code, an expiry string and a package list, all set in the constructor.
 * code has no getter, and getPackages returns the stored list itself.
 */
package com.privomex.jetcam2.DVRServer.model;

import java.util.ArrayList;

public class Device {
    private int code;
    private String expired_at;
    private ArrayList<Package> packages;

    public Device(int code, String expired_at,ArrayList<Package> packages){
        this.code=code;
        this.expired_at=expired_at;
        this.packages=packages;
    }
    public String getExpired_at(){
        return  this.expired_at;
    }
    public ArrayList<Package> getPackages(){
        return  this.packages;
    }
}
