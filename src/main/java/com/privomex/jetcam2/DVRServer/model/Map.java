/*
 * Immutable triple of package id, version and release time. Because it shares its simple name with
 * java.util.Map, code in this package must fully qualify or explicitly import the JDK type.
 */
package com.privomex.jetcam2.DVRServer.model;

public class Map {
    private String package_id;
    private String version;
    private String released_at;

    public Map(String package_id, String version, String released_at){
        this.package_id=package_id;
        this.version=version;
        this.released_at=released_at;
    }
    public String getPackage_id(){
        return  this.package_id;
    }
    public String getVersion(){
        return  this.version;
    }
    public String getReleased_at(){
        return  this.released_at;
    }
}
