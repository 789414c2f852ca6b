// Stand-in for the DVR camera SDK's live preview (com.evsalor SDK: not served); with rendering disabled the app pulls frames from the provider.
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchJPEGStreamParam;

public class ICatchIPancamPreview {
    private final ICatchIStreamProvider provider;
    private volatile boolean streaming;

    ICatchIPancamPreview(ICatchIStreamProvider provider) {
        this.provider = provider;
    }

    public ICatchIStreamProvider disableRender() {
        return provider;
    }

    public boolean start(ICatchJPEGStreamParam param) {
        streaming = true;
        return true;
    }

    public boolean isStreamingOn() throws IchInvalidSessionException, IchTransportException {
        return streaming;
    }

    public void stop() {
        streaming = false;
    }
}
