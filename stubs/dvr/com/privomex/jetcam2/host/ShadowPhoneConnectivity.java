// Stand-in for the system's answer to ConnectivityManager.requestNetwork and unregisterNetworkCallback: hands the
// request and its release to the Phone host.
package com.privomex.jetcam2.host;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowPhoneConnectivity extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        // Without a Phone the request is only recorded, never answered, unlike Android, whose
        // system can answer it.
        if (Phone.current != null) Phone.current.requested(request, callback);
    }

    @Implementation
    @Override
    protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.unregisterNetworkCallback(callback);
        if (Phone.current != null) Phone.current.released(callback);
    }
}
