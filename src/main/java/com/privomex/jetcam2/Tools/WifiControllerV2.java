/*
 * Wraps Android Wi-Fi scanning, connecting and forgetting behind one shared instance and reports
 * outcomes through a single registered callback. A main-thread handler repeats scans every 5000 ms
 * and also delivers a deferred connection-failure message. Connecting splits by API level: Android
 * Q and later ask the connectivity service for a network matching a WPA2 specifier, while older
 * releases add or reuse a saved configuration, enable it and then request a Wi-Fi network. A
 * broadcast receiver watches network and supplicant state, turning disconnects and authentication
 * errors into callback events. The target SSID, BSSID and password fields are shared by all these
 * paths, so a connect call must set them before any callback or receiver event reads them.
 */
package com.privomex.jetcam2.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WifiControllerV2 {
    /**
     * Message code for the handler's repeating scan; each time it is handled, the handler posts
     * the same code again.
     */
    public static final int WIFI_START_SCAN = 1001;
    /**
     * Message code for the failure path that forgets the network and reports a password failure.
     */
    public static final int WIFI_SHOW_CONNECTED_FAIL = 1002;
    /**
     * Delay in milliseconds before a deferred connection failure is handled, used only for the one
     * device model that waits before reporting.
     */
    public static final int DELAY_SHOW_DISCONNECTED_MS = 5000;

    /**
     * Name of the private shared-preferences file written by saveWifiInfo; the next two constants
     * are its keys.
     */
    public static final String WIFI_INFO = "WifiInfo";
    public static final String WIFI_SSID = "wifiSsid";
    public static final String WIFI_PASSWORD = "wifiPassword";

    private String TAG = getClass().getSimpleName();

    /**
     * Single shared instance; it is created lazily and never cleared in this class.
     */
    private static WifiControllerV2 mInstance;
    private ConnectivityManager mConnect;
    private WifiManager mWifi;
    private Context mContext;
    private IntentFilter mFilter;
    private WifiBroadcastReceiver mWifiBroadcastReceiver;
    private ConnectivityManager.NetworkCallback mNetwork;
    private WifiControlCallback mWifiControlCallback;
    /**
     * Target network of the latest connect call; the quoting and forget paths may replace the SSID
     * with its quoted form.
     */
    private String mSSID;
    private String mBSSID;
    private String mPassword;

    private static final String MODEL_PIXEL7 = "Pixel 7";

    private static final String MODEL_SHARP_S70 = "SH-S70";

    public static final String BRAND_XIAOMI = "Xiaomi";

    /**
     * Cleared on disconnect and while connecting, and otherwise only logged; no branch here
     * decides anything based on it.
     */
    private String mLastConnectedWifiBSSID ="";

    /**
     * Only the first call stores a context, so later callers get the first caller's context. Every
     * call reruns initSetting, so the managers are fetched again from the application context.
     */
    public static WifiControllerV2 getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WifiControllerV2();
            mInstance.mContext = context;
        }
        mInstance.initSetting();
        return mInstance;
    }

    public WifiControllerV2() {
        mSSID = "";
        mBSSID = "";
        mPassword = "";
        mFilter = new IntentFilter();
    }

    /**
     * Both managers come from the application context, so they do not hold on to the context that
     * was passed in.
     */
    private void initSetting() {
        mWifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnect = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // wifi enabled or disabled
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // wifi connected or disconnected
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); // scan results available
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION); // supplicant (handshake) state changed
    }

    /**
     * Starts the scan loop by sending the first scan message; the handler keeps posting it every
     * 5000 ms until stopWifiScan removes it.
     */
    public void startWifiScan() {
        ReceiverBroadcastController.registerReceiver(mContext, mWifiBroadcastReceiver, mFilter);
        mHandler.sendEmptyMessage(WIFI_START_SCAN);
    }

    /**
     * Removes only the pending scan message, so the receiver stays registered and any pending
     * failure message still runs.
     */
    public void stopWifiScan() {
        mHandler.removeMessages(WIFI_START_SCAN);
    }

    /**
     * Creates a new receiver each time and registers it with the filter built in initSetting;
     * unregisterReceiver must be called before this is repeated.
     */
    public void registerReceiver() {
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        ReceiverBroadcastController.registerReceiver(mContext, mWifiBroadcastReceiver, mFilter);
    }

    /**
     * Exceptions from unregistering are caught and printed, so calling this when nothing is
     * registered does not throw.
     */
    public void unregisterReceiver() {
        try {
            if (mWifiBroadcastReceiver != null) {
                ReceiverBroadcastController.unregisterReceiver(mContext, mWifiBroadcastReceiver);
                mWifiBroadcastReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * this instance. It handles the scan loop and the deferred connection failure.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WIFI_START_SCAN) {
                wifiScan();
                // Schedules the next scan so that scans continue every 5000 ms.
                mHandler.sendEmptyMessageDelayed(WIFI_START_SCAN, 5000);
            } else if (msg.what == WIFI_SHOW_CONNECTED_FAIL) {
                // Clears any duplicate failure message still queued, so one failure is not
                // reported twice.
                if (mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                    mHandler.removeMessages(WIFI_SHOW_CONNECTED_FAIL);
                }
                doConnectFail();
            }
        }
    };

    /**
     * Turns Wi-Fi on and starts a scan. The list passed to the callback is what the manager holds
     * at that moment, which may be from an earlier scan.
     */
    private void wifiScan() {
        mWifi.setWifiEnabled(true);
        mWifi.startScan(); // results arrive later via SCAN_RESULTS_AVAILABLE_ACTION
        List<ScanResult> list = mWifi.getScanResults();
        mWifiControlCallback.ScanResultList(list);
    }

    /**
     * Stores the target before validating, so the fields hold the new values even when the
     * password check below returns early. It then sends the request to the API-specific path.
     */
    public void connectWifi(String ssid, String BSSID, String password) {

        Log.i(TAG, "connectWifi, ssid="+ ssid);
        Log.i(TAG, "connectWifi, bssid="+ BSSID);
        Log.i(TAG, "connectWifi, password=<hidden>");
        mSSID = ssid;
        mBSSID = BSSID;
        mPassword = password;

        // Round-trips the password through US-ASCII, where each unmappable character becomes '?',
        // so any non-ASCII character makes the strings differ. For example, "café" comes back as
        // "caf?", so the user sees a toast and nothing connects.
        if (!password.equals(new String(password.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII))) {
            MyToast.show(
                mContext,
                mContext.getResources().getString(R.string.dialog_password_invalid)
            );
            Log.e(TAG, "connectWifi, contains non-ASCII characters");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiQ(ssid, password);
        } else {
            connectWifiBelowQ(ssid, password);
        }
    }

    /**
     * The flag is only logged; both API paths ignore it.
     */
    public void forgetWifi(boolean isAppClose) {
        Log.i(TAG, "forgetWifi, isAppClose="+ isAppClose);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            forgetWifiQ();
        } else {
            forgetWifiBelowQ();
        }
    }

    /**
     * Asks the system for a Wi-Fi network matching the SSID and WPA2 passphrase. The result
     * arrives only through the network callback built below.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectWifiQ(String ssid, String pwd) {
        Log.d(TAG, "connectWifiQ");
        String SSID = ssid;
        String PASSWORD = pwd;
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
            .setSsid(SSID)
            .setWpa2Passphrase(PASSWORD)
            .build();
        // Requires a trusted Wi-Fi transport carrying the specifier, so only the named network can
        // satisfy this request.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(specifier)
            .build();

        // Drops any earlier request first, so only one callback is live and a stale onUnavailable
        // cannot fire after a new attempt starts.
        unregisterNetworkRequest();
        mNetwork = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                Log.w(TAG, "onAvailable: connect success");
                // Binding routes this process's traffic over the new network, which may have no
                // internet access; forgetWifiQ undoes this by binding to null.
                mConnect.bindProcessToNetwork(network);
                if (mWifiControlCallback != null) {
                    mWifiControlCallback.wifiConnection(true, mSSID, mBSSID, mPassword); // Android Q or above call
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.w(TAG, "onUnavailable: connect wifi fail");
                // Failures are handled per device. One model queues a failure 5000 ms later, one
                // model and one brand handle it at once through the handler, and the hasMessages
                // check keeps the queue to a single failure message.
                if(Build.MODEL.contains(MODEL_PIXEL7)){

                    if (!mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                        Log.w(TAG, "onUnavailable: wait for 5 sec");
                        mHandler.sendEmptyMessageDelayed(WIFI_SHOW_CONNECTED_FAIL, DELAY_SHOW_DISCONNECTED_MS);
                    } else {
                          Log.w(TAG, "onUnavailable: waiting handler is ongoing ");
                    }

                } else if (Build.MODEL.contains(MODEL_SHARP_S70)) {
                    if (!mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                        Log.w(TAG, "onUnavailable: send msg show fail");
                        mHandler.sendEmptyMessage(WIFI_SHOW_CONNECTED_FAIL);
                    } else {
                        Log.w(TAG, "onUnavailable: waiting handler is ongoing ");
                    }
                }else if (Build.BRAND.contains(BRAND_XIAOMI)) {
                    if (!mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                        Log.w(TAG, "onUnavailable: send msg show fail");
                        mHandler.sendEmptyMessage(WIFI_SHOW_CONNECTED_FAIL);
                    } else {
                        Log.w(TAG, "onUnavailable: waiting handler is ongoing ");
                    }
                }else {
                    Log.d(TAG, "onUnavailable, device isn't pixel 7 or SH-S70 or Xiaomi, skip this flow");
                    // Every other device skips the password-failure path and just reports a plain
                    // disconnect with empty strings.
                    if (mWifiControlCallback != null) {
                        mWifiControlCallback.wifiConnection(false, "", "", ""); // Android Q or above call
                    }
                }
            }
        };
        mConnect.requestNetwork(request, mNetwork);
    }

    /**
     * Legacy connect path: it adds or reuses a saved configuration, enables it alone, then
     * requests a Wi-Fi network and reports the result through the same callback shape as the Q
     * path.
     */
    private void connectWifiBelowQ(String ssid, String pwd) {
        Log.d(TAG, "connectWifiBelowQ + " + ssid);

        // The saved configuration expects a quoted SSID; for example, CAM01 becomes "CAM01". A
        // name that already holds any quote character is left unchanged.
        if (!ssid.contains("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        mSSID = ssid;
        // The password is always wrapped in quotes, the saved format for a passphrase, so abc
        // becomes "abc".
        pwd = "\"" + pwd + "\"";

        WifiConfiguration conf;
        // An existing saved entry is reused as it is, so its stored key applies and the new
        // password is not written to it.
        if (checkWifiConfiguration(ssid) != null) {
            conf = checkWifiConfiguration(ssid);
        } else {
            conf = new WifiConfiguration();
            conf.allowedProtocols.clear();
            conf.allowedAuthAlgorithms.clear();
            conf.allowedGroupCiphers.clear();
            conf.allowedKeyManagement.clear();
            conf.allowedPairwiseCiphers.clear();
            conf.SSID = ssid;
            conf.preSharedKey = pwd;
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }

        // addNetwork returns -1 on failure; that case is reported below, after the permission
        // check.
        int id = mWifi.addNetwork(conf);

        Log.d(TAG, "connectWifiBelowQ, networkId = " + id + ", mSSID: " + mSSID);

        // Without fine-location permission the method returns here without any callback, even
        // though the network may already have been added.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            return;
        }

        List<WifiConfiguration> listConf = mWifi.getConfiguredNetworks();
        // The break below means the connect steps run at most once, on the first entry whose SSID
        // is not null.
        for (WifiConfiguration it : listConf) {
            if (it.SSID == null) {
                continue;
            }
            if (conf.SSID.equals(ssid)) {
                Log.d(TAG, "connectWifiBelowQ, ssid = " + ssid);
                Log.d(TAG, "connectWifiBelowQ, conf.SSID = " + conf.SSID);
                Log.d(TAG, "connectWifiBelowQ, conf.BSSID = " + conf.BSSID);

                // disconnect, then enable only our network (disabling the others) and reconnect
                boolean do_disconnect = mWifi.disconnect();

                boolean isEnable = mWifi.enableNetwork(id, true);
                boolean reconnect = mWifi.reconnect();
                Log.d(TAG, "connectWifiBelowQ, mWifi.disconnect(); = " + do_disconnect);
                Log.d(TAG, "connectWifiBelowQ, mWifi.enableNetwork() = " + isEnable);
                Log.d(TAG, "connectWifiBelowQ, mWifi.reconnect() = " + reconnect);
                // Both a failed add and a failed enable report the legacy error, and no network
                // request is made.
                if (id == -1 || !isEnable) {
                    mWifiControlCallback.wifiConnectBelowQError(); // Android P or Below call
                    return;
                }
                Log.d(TAG, "connectWifiBelowQ, mNetwork.mNetwork(mNetwork) = " + mNetwork);
                // This request names only the Wi-Fi transport, so any Wi-Fi network can satisfy
                // it, not just the one enabled above.
                NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

                // As in the Q path, any earlier callback is unregistered before the new one
                // replaces it.
                unregisterNetworkRequest();
                mNetwork = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        Log.w(TAG, "onAvailable: connect success");
                        mConnect.bindProcessToNetwork(network);
                        if (mWifiControlCallback != null) {
                            mWifiControlCallback.wifiConnection(true, mSSID, mBSSID, mPassword);
                        }
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        Log.w(TAG, "onUnavailable: connect wifi fail");
                        if(Build.MODEL.contains(MODEL_PIXEL7)){

                            if (!mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                                Log.w(TAG, "onUnavailable: wait for 5 sec");
                                mHandler.sendEmptyMessageDelayed(WIFI_SHOW_CONNECTED_FAIL, DELAY_SHOW_DISCONNECTED_MS);
                            } else {
                                Log.w(TAG, "onUnavailable: waiting handler is ongoing ");
                            }

                        } else if (Build.MODEL.contains(MODEL_SHARP_S70)) {
                            if (!mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                                Log.w(TAG, "onUnavailable: send msg show fail");
                                mHandler.sendEmptyMessage(WIFI_SHOW_CONNECTED_FAIL);
                            } else {
                                Log.w(TAG, "onUnavailable: waiting handler is ongoing ");
                            }
                        }else if (Build.BRAND.contains(BRAND_XIAOMI)) {
                            if (!mHandler.hasMessages(WIFI_SHOW_CONNECTED_FAIL)) {
                                Log.w(TAG, "onUnavailable: send msg show fail");
                                mHandler.sendEmptyMessage(WIFI_SHOW_CONNECTED_FAIL);
                            } else {
                                Log.w(TAG, "onUnavailable: waiting handler is ongoing ");
                            }
                        }
                        else {
                            Log.d(TAG, "onUnavailable, device isn't pixel 7 or SH-S70 or Xiaomi, skip this flow");
                            if (mWifiControlCallback != null) {
                                mWifiControlCallback.wifiConnection(false, "", "", "");
                            }
                        }
                    }
                };
                Log.w(TAG, "requestNetwork requestNetwork requestNetwork: connect success");
                mConnect.requestNetwork(req, mNetwork);


                break;
            }
        }
    }

    /**
     * Only Q and later cancel anything here; on older releases this method only logs.
     */
    public void stopConnecting(){
        Log.d(TAG, "stopConnecting");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(mConnect == null){
                Log.e(TAG, "stopConnecting, ConnectivityManager null");
                return;
            }
            unregisterNetworkRequest();
        }
    }

    /** Drops the current network request, if any, so a later one or a second forget starts clean. */
    private void unregisterNetworkRequest() {
        // Setting the field to null afterwards lets later calls skip unregistering, so a second
        // call does nothing.
        if (mNetwork != null) {
            mConnect.unregisterNetworkCallback(mNetwork);
            mNetwork = null;
        }
    }

    /**
     * Unbinds the process first so traffic leaves the requested network, then releases the
     * request, which lets the system tear that network down.
     */
    private void forgetWifiQ() {
        Log.d(TAG, "forgetWifiQ");
        mConnect.bindProcessToNetwork(null);
        unregisterNetworkRequest();
    }

    /**
     * Removes every saved configuration whose SSID matches the current target, then cycles the
     * connection and releases any bound request. Without fine-location permission it returns
     * before changing anything.
     */
    private void forgetWifiBelowQ(){
        Log.d(TAG, "forgetWifiBelowQ");
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
               PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "forgetWifi return");
            return;
        }
        List<WifiConfiguration> listConf = mWifi.getConfiguredNetworks();
        // With no target recorded, the SSID of the current connection is used; the system reports
        // it in quotes, which matches the stored format.
        if(mSSID.equals("")) getWifiSsidOfCurrentConnection();
        Log.d(TAG, "forgetWifiBelowQ, mSSID = " + mSSID);
        for (WifiConfiguration i : listConf) {
            Log.d(TAG, "forgetWifiBelowQ, configuration = " + i);
            // Every matching entry is removed and saved, not just the first one.
            if (i.SSID.equals(mSSID)) {
                Log.d(TAG, "forgetWifiBelowQ, configuration.SSID = " + i.SSID);
                Log.d(TAG, "forgetWifiBelowQ, configuration.networkId = " + i.networkId);
                mWifi.removeNetwork(i.networkId);
                mWifi.saveConfiguration();
            }
        }
        // Disconnecting and then reconnecting lets the system pick another saved network once the
        // target is gone.
        mWifi.disconnect();
        mWifi.reconnect();
        if (mNetwork != null) {
            mConnect.bindProcessToNetwork(null);
            mConnect.unregisterNetworkCallback(mNetwork);
            mNetwork = null;
        }
    }

    /**
     * Writes with commit, so the write finishes before this method returns.
     */
    private void saveWifiInfo(){
        Log.d(TAG, "saveWifiInfo");
        SharedPreferences preferences = mContext.getSharedPreferences(WIFI_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(WIFI_SSID, mSSID).putString(WIFI_PASSWORD, mPassword).commit();
    }

    /**
     * Requests location permission only when fine location is missing; the answer goes to the
     * activity's permission-result handler.
     */
    public void getPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED){
            // Both permissions are requested together with request code 100.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        }
    }

    /**
     * Keeps only scan results whose SSID contains the exact, case-sensitive text WIFIDVR, in their
     * original order.
     */
    private List<ScanResult> formatDVRWifi(List<ScanResult> originalList) {
        List<ScanResult> formatList = new ArrayList<>();
        for (ScanResult i : originalList) {
            if(i.SSID.contains("WIFIDVR")){
                formatList.add(i);
            }
        }
        return formatList;
    }

    /**
     * Forgets the current network and reports a password failure to the callback.
     */
    private void doConnectFail() {
        // Reached from the handler message and from the supplicant-error branch of the receiver.
        Log.w(TAG, "doConnectFail");
        forgetWifi(false);
        if (mWifiControlCallback != null) {
            // The BSSID is passed before it is cleared, and it is cleared only when a callback is
            // registered.
            mWifiControlCallback.wifiPasswordFail(mBSSID);
            mBSSID = "";
        }
    }

    /**
     * Only one callback is held; registering again replaces the earlier one.
     */
    public void registerWifiCallback(WifiControlCallback callback) {
        mWifiControlCallback = callback;
    }

    public void unregisterCallback() {
        mWifiControlCallback = null;
    }

    /**
     * ScanResultList gets each periodic scan. wifiConnection reports a success or a drop, with
     * empty strings on a drop. wifiConnectBelowQError covers failed add or enable on old releases,
     * and wifiPasswordFail carries the BSSID that failed.
     */
    public interface WifiControlCallback{
        void ScanResultList(List<ScanResult> list);
        void wifiConnection(boolean enable, String ssid, String bssid, String password);
        void wifiConnectBelowQError(); // Android P or Below call
        void wifiPasswordFail(String bssid);
    }

    /**
     * Overwrites the target SSID with the connection's SSID; nothing changes if the manager has
     * not been fetched.
     */
    private void getWifiSsidOfCurrentConnection() {
        Log.d(TAG, "getWifiSsidOfCurrentConnection");
        if (mWifi != null) {
            WifiInfo info = mWifi.getConnectionInfo();
            mSSID = info.getSSID();
        }
    }

    /**
     * Turns system Wi-Fi broadcasts into callback events; events for Wi-Fi being turned on or off
     * are only logged.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo info;

            // If the state extra is missing, the default 0 matches the disabling constant, so a
            // message is still logged.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.i(TAG, "Wifi state disabling");
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.i(TAG, "Wifi state disabled");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.i(TAG, "Wifi state enabling");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.i(TAG, "Wifi state enabled");
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A disconnect is reported even when it belongs to a network other than the
                // target.
                info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.DISCONNECTED == info.getState()) {
                    Log.i(TAG, "Wifi disconnected");
                    mLastConnectedWifiBSSID ="";
                    if (mWifiControlCallback != null) {
                        mWifiControlCallback.wifiConnection(false, "", "", "");
                    }
                } else if (NetworkInfo.State.CONNECTED == info.getState()) {
                    // A connect is reported only when a target BSSID exists and equals the BSSID
                    // now connected; any other connect is logged and ignored.
                    if (!TextUtils.isEmpty(mBSSID)) {
                        WifiInfo connectionInfo = mWifi.getConnectionInfo();
                        Log.d(TAG, "Wifi connected, wifiInfo.getBSSID() = " + connectionInfo.getBSSID());

                        // Example: target 11:22:33:44:55:66 connected to 11:22:33:44:55:66 is
                        // reported, while a connect to any other BSSID is treated as a repeat and
                        // skipped.
                        if (mBSSID.equals(connectionInfo.getBSSID())) {

                            Log.i(TAG, "Wifi connected");
                            Log.i(TAG, "Wifi connected, mBSSID = " + mBSSID);
                            Log.i(TAG, "Wifi connected, mLastConnectedWifiBSSID = " + mLastConnectedWifiBSSID);

                            if (mWifiControlCallback != null) {
                                mWifiControlCallback.wifiConnection(true, mSSID, mBSSID, mPassword);
                            }else{
                                Log.i(TAG, "Wifi connected, mWifiControlCallback null , skip it.");
                            }
                        }else{
                            Log.i(TAG, "Wifi connected, repeated intent, skip it.");
                        }
                    }else{
                        Log.e(TAG, "Wifi connected, mBSSID is invalid, skip it.");
                    }
                } else if (NetworkInfo.State.CONNECTING == info.getState()) {
                    Log.i(TAG, "Wifi connecting");
                    mLastConnectedWifiBSSID = "";
                }
            }
            else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {
                // The supplicant state is mapped to a coarse detailed state so it can be compared
                // with DISCONNECTED below.
                SupplicantState supl_state = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supl_state);
                // A missing error extra reads as -1, which matches no error constant.
                int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                Log.e(TAG, "wifi SUPPLICANT_STATE_CHANGED_ACTION, state = " + state);
                Log.e(TAG, "wifi SUPPLICANT_STATE_CHANGED_ACTION, error = " + supl_error);
                // From Android O on, only an authentication error counts as a password failure;
                // below O, any supplicant change that ends disconnected counts.
                if (supl_error == WifiManager.ERROR_AUTHENTICATING || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    Log.e(TAG, "wifi disconnected, password is fail, states = "+ state);
                    if (state == NetworkInfo.DetailedState.DISCONNECTED) {

                        Log.e(TAG, "wifi disconnected, password is fail, ssid = "+ mSSID + ", states = "+ state);
                        Log.e(TAG, "wifi disconnected, password = <hidden>");

                        // The excluded model relies on the delayed failure queued from
                        // onUnavailable instead, so it is not reported twice.
                        if(!Build.MODEL.contains(MODEL_PIXEL7)){
                            Log.d(TAG, "wifi disconnected, model isn't pixel, do connectFail");
                            doConnectFail();
                        }
                    }
                }
             }
        }
    }

    /**
     * Returns the first saved configuration whose SSID equals the given quoted SSID, or null when
     * location permission is missing or nothing matches.
     */
    private WifiConfiguration checkWifiConfiguration(String ssid) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        List<WifiConfiguration> list = mWifi.getConfiguredNetworks();
        for (WifiConfiguration configuration : list) {
            Log.d(TAG, "checkWifiConfiguration, configuration.BSSID = " + configuration.BSSID);
            if (configuration.SSID.equals(ssid)) {
                return configuration;
            }
        }
        return null;
    }
}
