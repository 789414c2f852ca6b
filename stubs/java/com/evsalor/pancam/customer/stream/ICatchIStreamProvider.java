// Stand-in for the DVR camera SDK's stream provider (com.evsalor SDK: not served): each frame is one JPEG got by HTTP from http://<address>/preview.jpg.
package com.evsalor.pancam.customer.stream;

import com.evsalor.reliant.customer.exception.IchTransportException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ICatchIStreamProvider {
    private final String address;

    public ICatchIStreamProvider(String address) {
        this.address = address;
    }

    /** The next live-view frame as JPEG bytes; blocks on the network, so call it off the UI thread. */
    public byte[] getNextVideoFrame() throws IchTransportException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + address + "/preview.jpg").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IchTransportException(address + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IchTransportException(address + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
