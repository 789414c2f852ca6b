/*
 * Bundles a device's mac, model, software version, map version and package id, fixed at
 * construction with no getters or setters to read or change them.
 */
package com.privomex.jetcam2.DVRServer.model;

public class DeviceInfo {
    private String mac;
    private String model;
    private String software_version;
    private String map_version;
    private String package_id;
    public DeviceInfo(String mac, String model, String software_version, String map_version, String package_id){
        this.mac=mac;
        this.model=model;
        this.software_version=software_version;
        this.map_version=map_version;
        this.package_id=package_id;
    }
}
