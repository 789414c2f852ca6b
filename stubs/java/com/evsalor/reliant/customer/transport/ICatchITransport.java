// Stand-in for the DVR camera SDK's transport interface (com.evsalor SDK: not served).
package com.evsalor.reliant.customer.transport;

import com.evsalor.reliant.customer.exception.IchTransportException;

public interface ICatchITransport {
    void prepareTransport() throws IchTransportException;

    String getAddress();

    void destroyTransport() throws IchTransportException;
}
