/*
 * Read-only result holding a code, a key string and a list of Download entries, all fixed at
 * construction. getDownloads returns the stored list itself, not a copy.
 */
package com.privomex.jetcam2.DVRServer.model;

import java.util.ArrayList;

public class UpdateFile {
    private int code;
    private String key;
    private ArrayList<Download> downloads;

    public UpdateFile(int code, String key, ArrayList<Download> downloads){
        this.code=code;
        this.key=key;
        this.downloads=downloads;
    }
    public int getCode(){
        return this.code;
    }
    public String getKey(){
        return this.key;
    }
    public ArrayList<Download> getDownloads(){
        return this.downloads;
    }
}
