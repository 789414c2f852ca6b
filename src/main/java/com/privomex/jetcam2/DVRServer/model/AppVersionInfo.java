/*
 * Pairs two AppPackage references, one under forced and one under latest. It stores them as
 * passed, so either may be null or both may be the same object, and the setters can swap either
 * one later.
 */
package com.privomex.jetcam2.DVRServer.model;

public class AppVersionInfo {

    private AppPackage forced;
    private AppPackage latest;
    public AppVersionInfo(AppPackage forced, AppPackage latest){
        this.forced=forced;
        this.latest=latest;
    }

    public AppPackage getForced() {
        return forced;
    }

    public void setForced(AppPackage forced) {
        this.forced = forced;
    }

    public AppPackage getLatest() {
        return latest;
    }

    public void setLatest(AppPackage latest) {
        this.latest = latest;
    }
}
