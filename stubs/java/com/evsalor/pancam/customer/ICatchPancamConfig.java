// Stand-in for the DVR camera SDK's global settings (com.evsalor SDK: not served); the stand-in keeps no preview cache.
package com.evsalor.pancam.customer;

public class ICatchPancamConfig {
    private static final ICatchPancamConfig instance = new ICatchPancamConfig();

    public static ICatchPancamConfig getInstance() {
        return instance;
    }

    public void setPreviewCacheParam(int cacheTime, int param) {
    }
}
