// Stand-in for the DVR camera SDK's display density value (com.evsalor SDK: not served).
package com.evsalor.pancam.customer.type;

public class ICatchGLDisplayPPI {
    public ICatchGLDisplayPPI(float xdpi, float ydpi) {
    }
}
