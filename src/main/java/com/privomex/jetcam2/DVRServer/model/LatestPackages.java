/*
 * Top-level container for a code, four separate lists of LatestPackage, an AppVersionInfo under
 * android and a ForcedMessages under forced_msg. The all-field constructor and the per-field
 * setters store references as given, so a list obtained from a getter is the live list inside this
 * object. Nothing links the four lists: a caller picks the one it needs by its getter, and any
 * field may be null if it was constructed that way.
 */
package com.privomex.jetcam2.DVRServer.model;

import java.util.ArrayList;

public class LatestPackages {
    private int code;
    private ArrayList<LatestPackage> ry24;
    private ArrayList<LatestPackage> ry24_thai;
    private ArrayList<LatestPackage> ry24_force;
    private ArrayList<LatestPackage> ry24_thai_force;
    private AppVersionInfo android;
    private ForcedMessages forced_msg ;

    /**
     * Arguments are assigned by position, so swapping any two of the four same-typed list
     * parameters still compiles but files the lists under the wrong names.
     */
    public LatestPackages(int code, ArrayList<LatestPackage> ry24, ArrayList<LatestPackage> ry24_thai, ArrayList<LatestPackage> ry24_force, ArrayList<LatestPackage> ry24_thai_force,
                          AppVersionInfo android, ForcedMessages forced_msg){
        this.code=code;
        this.ry24=ry24;
        this.ry24_thai=ry24_thai;
        this.ry24_force=ry24_force;
        this.ry24_thai_force=ry24_thai_force;
        this.android=android;
        this.forced_msg=forced_msg;
    }

    public void setCode(int code){
        this.code=code;
    }
    public int getCode(){
        return  this.code;
    }
    public void setRy24( ArrayList<LatestPackage> list){
        this.ry24=list;
    }
    public ArrayList<LatestPackage> getRy24(){
        return this.ry24;
    }
    public void setRy24_thai( ArrayList<LatestPackage> list){
        this.ry24_thai=list;
    }
    public ArrayList<LatestPackage> getRy24_thai(){
        return this.ry24_thai;
    }
    public void setRy24_force( ArrayList<LatestPackage> list){
        this.ry24_force=list;
    }
    public void setRy24_thai_force( ArrayList<LatestPackage> list){
        this.ry24_thai_force=list;
    }
    public void setAndroid(AppVersionInfo android){
        this.android=android;
    }
    public void setForced_msg(ForcedMessages forced_msg){
        this.forced_msg=forced_msg;
    }

    public ArrayList<LatestPackage> getRy24_force(){
        return this.ry24_force;
    }
    public ArrayList<LatestPackage> getRy24_thai_force(){
        return this.ry24_thai_force;
    }
    public AppVersionInfo getAndroid(){
        return this.android;
    }
    public ForcedMessages getForced_msg(){
        return this.forced_msg;
    }
}
