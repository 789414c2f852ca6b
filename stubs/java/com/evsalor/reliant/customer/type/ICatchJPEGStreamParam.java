// Stand-in for the DVR camera SDK's JPEG stream parameters (com.evsalor SDK: not served).
package com.evsalor.reliant.customer.type;

public class ICatchJPEGStreamParam {
    public ICatchJPEGStreamParam(int width, int height, int frameRate, int bitRate) {
    }
}
