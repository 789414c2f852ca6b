/*
 * Groups two ForceMessage values under app and dvr. The no-argument constructor leaves both null,
 * and the other stores the given references without copying.
 */
package com.privomex.jetcam2.DVRServer.model;

public class ForcedMessages {

    private ForceMessage app;
    private ForceMessage dvr;

    public ForcedMessages(){}

    public ForcedMessages(ForceMessage app, ForceMessage dvr){
        this.app=app;
        this.dvr=dvr;
    }

    public ForceMessage getApp() {
        return app;
    }
    public ForceMessage getDvr() {
        return dvr;
    }
    public void setDvr(ForceMessage dvr) {
        this.dvr = dvr;
    }
    public void setApp(ForceMessage app) {
        this.app = app;
    }
}
