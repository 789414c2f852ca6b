// Stand-in for the DVR camera SDK's render background colour (com.evsalor SDK: not served).
package com.evsalor.pancam.customer.type;

public class ICatchGLColor {
    public static final ICatchGLColor BLACK = new ICatchGLColor();
}
