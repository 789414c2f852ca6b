// Stand-in for libVLC's LibVLC (org.videolan:libvlc-all): its native core can't load on the JVM host.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
