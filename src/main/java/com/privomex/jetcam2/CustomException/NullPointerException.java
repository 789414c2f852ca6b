/*
 * Checked exception that, in files importing it, hides java.lang.NullPointerException by name; its
 * three-argument constructor uses only the second argument as the message.
 */
package com.privomex.jetcam2.CustomException;

public class NullPointerException extends Exception{
    private String exceptionType = "NullPointerException!";
    public NullPointerException()
    {
    }

    public NullPointerException(String message, String param1, String param2)
    {
        super(param1);
    }
}
