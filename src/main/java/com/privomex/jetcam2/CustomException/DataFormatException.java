/*
 * Checked exception whose two-argument constructor keeps only the second argument as its message
 * and ignores the first.
 */
package com.privomex.jetcam2.CustomException;

public class DataFormatException extends Exception{
    public DataFormatException()
    {

    }

    public DataFormatException(String message, String param)
    {
        super(param);
    }
}
