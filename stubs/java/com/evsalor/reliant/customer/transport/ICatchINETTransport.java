// Stand-in for the DVR camera SDK's network transport (com.evsalor SDK: not served): a TCP connect to "host[:port]", port 80 by default.
package com.evsalor.reliant.customer.transport;

import com.evsalor.reliant.customer.exception.IchTransportException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ICatchINETTransport implements ICatchITransport {
    private final String address;

    public ICatchINETTransport(String address) {
        this.address = address;
    }

    @Override
    public void prepareTransport() throws IchTransportException {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException e) {
            throw new IchTransportException(address + ": " + e.getMessage());
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    /** prepareTransport keeps no connection open, so there is nothing to close. */
    @Override
    public void destroyTransport() {
    }
}
