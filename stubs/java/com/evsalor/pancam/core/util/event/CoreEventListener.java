// Stand-in for the DVR camera SDK's event listener type that SDKEventHandleAPI keeps (com.evsalor SDK: not served).
package com.evsalor.pancam.core.util.event;

public interface CoreEventListener {
    int getOriginalHashCode();
}
