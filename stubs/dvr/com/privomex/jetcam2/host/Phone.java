// Stand-in for the phone's side of Wi-Fi under Robolectric: the DVR stand-in's access point in the scan results, and
// a network the app requests joined when its SSID and password are the stand-in's (refused otherwise), with the
// broadcasts, WifiInfo and network callbacks a phone gives. The link drops when the DVR reboots or goes off, or when
// the app unregisters the callback it joined with.
// Bluetooth LE is on: what the tyre sensors stand-in sends reaches the scan callbacks registered with the BLE scanner.
package com.privomex.jetcam2.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import standin.DvrStandIn;
import standin.TyreSensors;

public final class Phone {
    /** The DVR's access point (its MAC). */
    public static final String BSSID = "00:11:22:33:44:55";
    static Phone current;

    private final Context context;
    private final WifiManager wifi;
    private final ConnectivityManager connectivity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Network network = ShadowNetwork.newInstance(101);
    private DvrStandIn dvr;
    private TyreSensors tyres;
    private volatile boolean rebooted;
    private String joinedSsid, joinedPassword;
    private ConnectivityManager.NetworkCallback joinedBy;

    /** A phone with Wi-Fi on and joined to nothing; dvr is null when no DVR is around. */
    public Phone(Context context, DvrStandIn dvr) {
        this.context = context.getApplicationContext();
        wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        current = this;
        wifi.setWifiEnabled(true);
        context.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(this.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setDvr(dvr);
        networkState(NetworkInfo.DetailedState.DISCONNECTED);
    }

    public DvrStandIn dvr() {
        return dvr;
    }

    /** Turns the DVR off (null) or puts another one in range. */
    public void setDvr(DvrStandIn dvr) {
        if (this.dvr != null && this.dvr != dvr) this.dvr.stop();
        this.dvr = dvr;
        if (dvr != null) dvr.setOnReboot(() -> rebooted = true);
        sync();
    }

    /** Puts these tyre sensors in range (null: none). */
    public void setTyres(TyreSensors tyres) {
        this.tyres = tyres;
    }

    /** The SSID the phone is on, or null. */
    public String joined() {
        return joinedSsid;
    }

    /** Joins the DVR's Wi-Fi outside the app, as from the phone's settings. */
    public void joinDvr() {
        join(dvr.ssid(), dvr.password());
    }

    /** Keeps the phone in step with the DVR: its access point in the scan, the link lost when it reboots or goes off. */
    public void sync() {
        boolean up = dvr != null;
        shadowOf(wifi).setScanResults(up ? Collections.singletonList(accessPoint()) : Collections.<ScanResult>emptyList());
        if (joinedSsid != null && (!up || rebooted || !joinedSsid.equals(dvr.ssid()) || !joinedPassword.equals(dvr.password()))) {
            leave();
        }
        rebooted = false;
        if (tyres != null) hear();
    }

    /** Each advertisement, as a scan result, to every scan running on the BLE scanner; sent only when a scan hears it. */
    private void hear() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()) return;
        tyres.advertisements(SystemClock.elapsedRealtime()).forEach((address, frame) -> {
            android.bluetooth.le.ScanResult r = new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(address),
                    ScanRecord.parseFromBytes(frame), -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback c : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        });
    }

    private ScanResult accessPoint() {
        return ShadowScanResult.newInstance(dvr.ssid(), BSSID, "[WPA2-PSK-CCMP][ESS]", -45, 2437);
    }

    /** ConnectivityManager.requestNetwork with a WifiNetworkSpecifier, as the system answers it. */
    void requested(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        WifiNetworkSpecifier spec = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        String ssid = spec.ssidPatternMatcher.getPath();
        String key = spec.wifiConfiguration.preSharedKey;
        String password = key == null ? "" : key.replaceAll("^\"|\"$", "");
        main.post(() -> {
            if (dvr != null && ssid.equals(dvr.ssid()) && password.equals(dvr.password())) {
                join(ssid, password);
                joinedBy = callback;
                callback.onAvailable(network);
            } else {
                context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                        .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
                main.post(() -> {
                    if (shadowOf(connectivity).getNetworkCallbacks().contains(callback)) callback.onUnavailable();
                });
            }
        });
    }

    /** ConnectivityManager.unregisterNetworkCallback: the network joined through that request's callback is left. */
    void released(ConnectivityManager.NetworkCallback callback) {
        main.post(() -> {
            if (callback == joinedBy) leave();
        });
    }

    private void join(String ssid, String password) {
        rebooted = false;
        joinedSsid = ssid;
        joinedPassword = password;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        try {
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo ni = networkState(NetworkInfo.DetailedState.CONNECTED);
        shadowOf(connectivity).addNetwork(network, ni);
        shadowOf(connectivity).setActiveNetworkInfo(ni);
    }

    private void leave() {
        joinedSsid = joinedPassword = null;
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(connectivity).removeNetwork(network);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkState(NetworkInfo.DetailedState.DISCONNECTED));
        ConnectivityManager.NetworkCallback cb = joinedBy;
        joinedBy = null;
        if (cb != null && shadowOf(connectivity).getNetworkCallbacks().contains(cb)) cb.onLost(network);
    }

    private NetworkInfo networkState(NetworkInfo.DetailedState state) {
        boolean on = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo ni = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, on);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        if (on) intent.putExtra(WifiManager.EXTRA_BSSID, BSSID).putExtra(WifiManager.EXTRA_WIFI_INFO, wifi.getConnectionInfo());
        context.sendStickyBroadcast(intent);
        return ni;
    }
}
