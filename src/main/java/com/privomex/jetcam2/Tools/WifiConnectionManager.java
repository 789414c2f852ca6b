/*
 * Keeps a single shared instance that reads the current Wi-Fi connection's BSSID and IP through
 * WifiManager, compares the BSSID with one chosen by the user, and checks reachability by running
 * the system ping command. getInstance must run before any method that reads the stored context,
 * since they go through the static instance. setSelectBSSID must be called with a non-null value
 * before isConsistentBSSID. Connection results are broadcast as one of two action strings.
 */
package com.privomex.jetcam2.Tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

public class WifiConnectionManager
{

    /**
     * Ping's exit status for success, compared with each ping process's exit value.
     */
    public static final int SUCCESS = 0;

    public static final String ACTION_WIFI_STATE_CONNECTED = "wifi_ip_connected";

    public static final String ACTION_WIFI_STATE_DISCONNECTED = "wifi_ip_disconnected";

    private static WifiConnectionManager mInstance;

    private Context mCtx;

    private String TAG = getClass().getSimpleName();

    private String mWifiIP;

    private String mSelectBSSID;

    private int pingFailCount = 0;

    private static int pingFailLimit = 3;

    private boolean mWifiIsConnected = false;

    public static String PING_DELAY_TIME_2 = "2";

    public static String PING_DELAY_TIME_6 = "6";


    /**
     * Only the context from the first call is stored; later calls return the same object and
     * ignore their argument.
     */
    public static WifiConnectionManager getInstance(Context ctx)
    {

        if (mInstance == null)
        {
            mInstance = new WifiConnectionManager();
            mInstance.mCtx = ctx;
        }
        return mInstance;
    }


    /**
     * BSSID selected by the user.
     *
     */
    public void setSelectBSSID(String mbssid){
        Log.d(TAG, "" + "setSelectBSSID bssid = " + mbssid);
        this.mSelectBSSID = mbssid;
    }


    /**
     * BSSID of the connected wifi.
     *
     */
    public String getWifiInfoBssid(){
        WifiManager wifiManager = (WifiManager)mInstance.mCtx.getSystemService(mInstance.mCtx.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }


    /**
     * Is BSSID selected by the user and the BSSID of the connected wifi the same.
     *
     */
    public boolean isConsistentBSSID(){
        // Calling equals on the selected value means a null from the connection info yields false,
        // but a null selection throws.
        if (mSelectBSSID.equals(getWifiInfoBssid())){
            return true;
        }
        else return false;
    }


    /**
     * Set IP of connected WI-FI network.
     *
     */
    public void setWifiIP(){
        WifiManager wifiManager = (WifiManager) mInstance.mCtx.getSystemService (mInstance.mCtx.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
        int ip = wifiInfo.getIpAddress();
        mWifiIP = Formatter.formatIpAddress(ip);
    }


    public String getWifiIp(){
        return mWifiIP;
    }


    /**
     * Try ping with a fixed timeout value.
     *
     */
    public int pingWifiConnection(String mPingDelayTime, String mHostName) {
        Log.d(TAG, "pingWifiConnection, timeDelay = " + mPingDelayTime);
        // Sends two echo requests, and -w sets a deadline in seconds for the whole run, taken from
        // PING_DELAY_TIME_2 or PING_DELAY_TIME_6.
        String command = "/system/bin/ping -c 2 -w " + mPingDelayTime + " " +  mHostName;

        Runtime runtime = Runtime.getRuntime();
        // Stays -1 if exec or waitFor throws, so callers can tell a failed launch from ping's own
        // exit codes.
        int mExitValue = -1;
        Process mIpAddrProcess = null;

        try {
            mIpAddrProcess = runtime.exec(command);
            Log.d(TAG, "pingWifiConnection, ping start");
            // Blocks the calling thread until ping exits, up to about the deadline.
            mExitValue = mIpAddrProcess.waitFor();
            Log.d(TAG, "pingWifiConnection, mExitValue " + mExitValue + " for " + mHostName);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        } finally {
            if (mIpAddrProcess != null) {
                mIpAddrProcess.destroy();
            }
        }
        return mExitValue;
    }


    /**
     * Checked if device is connected to www.google.com or www.apple.com .
     *
     */
    public boolean pingIsConnectingInternet() {
        try {
            Process ipProcess = Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int returnVal = ipProcess.waitFor();
            Log.d(TAG, "pingIsConnectingInternet, returnVal = " + returnVal);

            // Both hosts are always pinged in turn, even if the first succeeds, so this call
            // blocks for both runs.
            Process ipProcessApple = Runtime.getRuntime().exec("ping -c 1 www.apple.com");
            int returnValApple = ipProcessApple.waitFor();
            Log.d(TAG, "pingIsConnectingInternet, returnValApple = " + returnValApple);

            // True if either host answered; any exception returns false.
            boolean reachable = ((returnVal == SUCCESS) || (returnValApple == SUCCESS));
            if (reachable){
                Log.d(TAG, "pingIsConnectingInternet, reachable = " + reachable);
                ipProcess.destroy();
                ipProcessApple.destroy();
                return reachable;
            }
            else {
                ipProcess.destroy();
                ipProcessApple.destroy();
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Send result to the class of interest via broadcast.
     *
     */
    private void sendResult(boolean mResult){
        Log.d(TAG, "sendResult, isConnected = " + mResult);

        // A true result sends the connected action, false the disconnected one.
        if (mResult) ReceiverBroadcastController.sendBroadcast(mCtx, ACTION_WIFI_STATE_CONNECTED);
        else {
            ReceiverBroadcastController.sendBroadcast(mCtx, ACTION_WIFI_STATE_DISCONNECTED);
        }
    }

}
