/*
 * Bundles a mac, an int array pk and a package list with no accessors; the array and the list are
 * stored by reference.
 */
package com.privomex.jetcam2.DVRServer.model;

import java.util.ArrayList;

public class UpdateQuery {
    private String mac;
    private int[] pk;
    private ArrayList<Package> packages;

    public UpdateQuery(String mac, int[] pk, ArrayList<Package> packages){
        this.mac=mac;
        this.pk=pk;
        this.packages=packages;
    }
}
