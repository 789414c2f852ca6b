/*
 * Holds one app package's id, version, force-update flag and three message strings as a mutable
 * value object with no logic of its own. The only constructor takes every field, so an empty
 * instance cannot be built, and each setter replaces one field afterwards.
 */
package com.privomex.jetcam2.DVRServer.model;

public class AppPackage {

    private String id;
    private String version;
    private boolean force_update;
    private String tw_msg;
    private String en_msg;
    private String cn_msg;
    /**
     * Stores each argument as given with no null or format checks, so a null passed here comes
     * back unchanged from the matching getter.
     */
    public AppPackage(String id, String version, boolean force_update, String tw_msg, String en_msg, String cn_msg){
        this.id=id;
        this.version=version;
        this.force_update=force_update;
        this.tw_msg=tw_msg;
        this.en_msg=en_msg;
        this.cn_msg=cn_msg;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isForce_update() {
        return force_update;
    }

    public void setForce_update(boolean force_update) {
        this.force_update = force_update;
    }

    public String getTw_msg() {
        return tw_msg;
    }

    public void setTw_msg(String tw_msg) {
        this.tw_msg = tw_msg;
    }

    public String getEn_msg() {
        return en_msg;
    }

    public void setEn_msg(String en_msg) {
        this.en_msg = en_msg;
    }

    public String getCn_msg() {
        return cn_msg;
    }

    public void setCn_msg(String cn_msg) {
        this.cn_msg = cn_msg;
    }

}
