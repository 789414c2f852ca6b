/*
 * Retrofit interface declaring the server's HTTP endpoints, with paths relative to the base URL
 * the Retrofit instance was built with. Retrofit generates the implementation, and each method
 * returns a Call that does nothing until it is executed or enqueued. Four of the six calls send an
 * access token in the Authorization header, refreshSession sends a token in the x-refresh header
 * instead, and createSession sends no header at all.
 */
package com.privomex.jetcam2.DVRServer;

import com.privomex.jetcam2.DVRServer.model.CreateSession;
import com.privomex.jetcam2.DVRServer.model.Device;
import com.privomex.jetcam2.DVRServer.model.DeviceInfo;
import com.privomex.jetcam2.DVRServer.model.DeviceQuery;
import com.privomex.jetcam2.DVRServer.model.LatestPackages;
import com.privomex.jetcam2.DVRServer.model.RefeeshBody;
import com.privomex.jetcam2.DVRServer.model.SessionBody;
import com.privomex.jetcam2.DVRServer.model.UpdateFile;
import com.privomex.jetcam2.DVRServer.model.UpdateQuery;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface DVRServer {
    @GET("api/packages")
    Call<LatestPackages> latestPackage(
            @Header("Authorization") String token
    );

    @POST("api/device")
    Call<Device> queryDevice(
            @Header("Authorization") String token,
            @Body DeviceQuery body
    );

    @POST("api/device/download")
    Call<UpdateFile> queryUpdate(
            @Header("Authorization") String token,
            @Body UpdateQuery body
    );

    /**
     * This is the only endpoint that authenticates through the x-refresh header rather than
     * Authorization.
     */
    @POST("api/sessions/refresh")
    Call<RefeeshBody> refreshSession(
            @Header("x-refresh") String refreshToken
    );

    /**
     * Sends no authentication header, only the serialized body.
     */
    @POST("api/sessions")
    Call<SessionBody> createSession(
            @Body CreateSession body
    );

    /**
     * Uses PUT where the other device calls use POST, and returns the same Device type as
     * queryDevice.
     */
    @PUT("api/device/update")
    Call<Device> updateDevice(
            @Header("Authorization") String token,
            @Body DeviceInfo body
    );
}
