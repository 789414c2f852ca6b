package com.privomex.jetcam2.DVRServer.model;

/**
 * Answer to api/sessions. The access token goes into the Authorization header of later calls, and
 * the refresh token into x-refresh when a new access token is asked for.
 */
public class SessionBody {
    private int code;
    private String accessToken;
    private String refreshToken;

    public int getCode() {
        return code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
