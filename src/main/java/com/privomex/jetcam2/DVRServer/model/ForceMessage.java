/*
 * Holds three message strings and a platform string as a mutable bean. It is built either empty or
 * fully populated and then edited through one setter per field.
 */
package com.privomex.jetcam2.DVRServer.model;

public class ForceMessage {

    private String tw_msg;
    private String en_msg;
    private String cn_msg;
    private String platform;

    /**
     * Leaves all four fields null, so callers must set them or check for null before use.
     */
    public ForceMessage(){}

    public ForceMessage(String tw_msg, String en_msg, String cn_msg, String platform){
        this.tw_msg=tw_msg;
        this.en_msg=en_msg;
        this.cn_msg=cn_msg;
        this.platform=platform;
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

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

}
