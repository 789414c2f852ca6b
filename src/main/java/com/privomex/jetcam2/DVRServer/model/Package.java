/*
 * Mutable description of a package: id, type, version, description, newest release and package id.
 * Its simple name hides java.lang.Package for every class in this package, and it is this type
 * that the lists in the other models hold.
 */
package com.privomex.jetcam2.DVRServer.model;

public class Package {
    private String id;
    private String type;
    private String version;
    private String description;
    private String newest_released;
    private String package_id;

    /**
     * Fills id, description, newest_released and package_id with empty strings but leaves type and
     * version null.
     */
    public Package(){
        this.id="";
        this.description="";
        this.newest_released="";
        this.package_id="";
    }

    public Package(String id, String type,String version,String description,String newest_release){
        this.id=id;
        this.type=type;
        this.version=version;
        this.description=description;
        this.newest_released=newest_release;
        // package_id starts equal to id and only diverges through setPackage_id; id and
        // description have no setter.
        this.package_id=id;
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
    public String getNewest_released(){
        return this.newest_released;
    }
    public String getPackage_id(){
        return  this.package_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNewest_released(String newest_released) {
        this.newest_released = newest_released;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }
}
