// Stand-in for the DVR camera SDK's IchListenerNotExistsException (com.evsalor SDK: not served); a checked exception.
package com.evsalor.reliant.customer.exception;

public class IchListenerNotExistsException extends Exception {
    public IchListenerNotExistsException() {
    }
}
