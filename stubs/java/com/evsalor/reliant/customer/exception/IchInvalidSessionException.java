// Stand-in for the DVR camera SDK's IchInvalidSessionException (com.evsalor SDK: not served); a checked exception.
package com.evsalor.reliant.customer.exception;

public class IchInvalidSessionException extends Exception {
    public IchInvalidSessionException() {
    }
}
