/*
 * Carries an email and password set once in the constructor; with no getters or setters, neither
 * field can be read through this class.
 */
package com.privomex.jetcam2.DVRServer.model;

public class CreateSession {
    private String email;
    private String password;
    public CreateSession(String email, String password){

        this.email=email;
        this.password=password;
    }
}
