package com.privomex.jetcam2.Tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils {

    /**
     * Test if a host is reachable.
     * 
     * @param hostname host name or address to ping
     * @return true if the host answered within 5 seconds
     */
    public static boolean isReachable(String hostname) {

        InetAddress inet = null;

        try {
            inet = InetAddress.getByName(hostname);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        System.out.println("Sending Ping Request to " + hostname);

        boolean isReachable = false;

        try {
            if (inet != null) {
                isReachable = inet.isReachable(5000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println(isReachable ? "Host is reachable" : "Host is NOT reachable");

        return isReachable;
    }
}
