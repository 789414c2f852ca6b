// Stand-in for the DVR camera SDK's IchTransportException (com.evsalor SDK: not served); a checked exception.
package com.evsalor.reliant.customer.exception;

public class IchTransportException extends Exception {
    public IchTransportException(String message) {
        super(message);
    }
}
