/*
 * Describes one available package: id, type, version, description, release time, package id, a
 * force-update flag and three message strings. Instances come from one of two constructors.
 * Afterwards only type, version, release time and package id can change; the rest are read-only.
 */
package com.privomex.jetcam2.DVRServer.model;

public class LatestPackage {
    private String id;
    private String type;
    private String version;
    private String description;
    private String released_at;
    private String package_id;
    private boolean force_update;
    private String tw_msg;
    private String en_msg;
    private String cn_msg;

    /**
     * Sets every String except type and version to an empty string, so those two stay null and
     * force_update stays false until setType and setVersion run.
     */
    public LatestPackage(){
        this.id="";
        this.description="";
        this.released_at="";
        this.package_id="";
        this.tw_msg="";
        this.en_msg="";
        this.cn_msg="";
    }

    public LatestPackage(String id, String type,String version,String description,String released_at,
                         boolean force_update, String tw_msg, String en_msg, String cn_msg){
        this.id=id;
        this.type=type;
        this.version=version;
        this.description=description;
        this.released_at=released_at;
        // Copies id into package_id, so the two match until setPackage_id gives package_id a
        // separate value.
        this.package_id=id;
        this.force_update=force_update;
        this.tw_msg=tw_msg;
        this.en_msg=en_msg;
        this.cn_msg=cn_msg;
    }
    public String getId(){
        return id;
    }
    public String getType(){
        return type;
    }
    public String getVersion(){
        return version;
    }
    public String getDescription(){
        return description;
    }
    /**
     * Named getRelease_at but returns the released_at field set by setReleased_at.
     */
    public String getRelease_at(){
        return this.released_at;
    }
    public String getPackage_id(){
        return  this.package_id;
    }
    public String getTw_msg() {
        return tw_msg;
    }
    public String getEn_msg() {
        return en_msg;
    }
    public String getCn_msg() {
        return cn_msg;
    }
    public boolean isForce_update(){
        return force_update;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public void setReleased_at(String released_at) {
        this.released_at = released_at;
    }
    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }
}
