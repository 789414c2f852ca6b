/*
 * Immutable description of one downloadable item: a bin string, version, type, description, a
 * checksum and two MD5 strings. The constructor fixes the values, and getters only read them back.
 */
package com.privomex.jetcam2.DVRServer.model;

public class Download {
    private String bin;
    private String version;
    private String type;
    private String description;
    private String checksum;
    private String encFileMd5;
    private String srcFileMd5;

    /**
     * Takes checksum, encFileMd5 and srcFileMd5 in that order as plain strings. Nothing here
     * computes or compares them, so any verification must happen in the caller.
     */
    public Download(String bin, String version, String type, String description,String checksum, String encFileMd5, String srcFileMd5){
        this.bin=bin;
        this.version=version;
        this.type=type;
        this.description=description;
        this.checksum=checksum;
        this.encFileMd5=encFileMd5;
        this.srcFileMd5=srcFileMd5;
    }
    public String getBin(){
        return  this.bin;
    }
    public String getVersion(){
        return  this.version;
    }
    public String getDescription(){
        return this.description;
    }
    public String getType(){
        return this.type;
    }
    public String getChecksum() {
        return checksum;
    }
    public String getEncFileMd5() {
        return encFileMd5;
    }
    public String getSrcFileMd5() {
        return srcFileMd5;
    }
}
