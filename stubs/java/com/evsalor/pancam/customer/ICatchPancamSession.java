// Stand-in for the DVR camera SDK's session (com.evsalor SDK: not served): holds the transport and hands out its preview.
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.type.ICatchGLColor;
import com.evsalor.pancam.customer.type.ICatchGLDisplayPPI;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.transport.ICatchITransport;

public class ICatchPancamSession {
    private ICatchITransport transport;
    private ICatchIPancamPreview preview;

    public static ICatchPancamSession createSession() {
        return new ICatchPancamSession();
    }

    public void prepareSession(ICatchITransport transport, ICatchGLColor background, ICatchGLDisplayPPI ppi)
            throws IchTransportException {
        this.transport = transport;
    }

    /** Null until prepareSession has run. */
    public ICatchIPancamPreview getPreview() {
        if (preview == null && transport != null) {
            preview = new ICatchIPancamPreview(new ICatchIStreamProvider(transport.getAddress()));
        }
        return preview;
    }

    public void destroySession() {
        transport = null;
        preview = null;
    }
}
