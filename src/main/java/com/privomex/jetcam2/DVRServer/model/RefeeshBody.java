package com.privomex.jetcam2.DVRServer.model;

/**
 * Answer to api/sessions/refresh: the new access token.
 */
public class RefeeshBody {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
