// Stand-in for the DVR camera SDK's IchListenerExistsException (com.evsalor SDK: not served); a checked exception.
package com.evsalor.reliant.customer.exception;

public class IchListenerExistsException extends Exception {
    public IchListenerExistsException() {
    }
}
