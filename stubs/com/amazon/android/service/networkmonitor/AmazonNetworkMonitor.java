/*
 * Stand-in for the device platform's AmazonNetworkMonitor: answers from the host's
 * ConnectivityManager whether the active network is connected.
 */
package com.amazon.android.service.networkmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AmazonNetworkMonitor {

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    private AmazonNetworkMonitor() {
    }

    /**
     * Checks the connectivity now; the URL, callback and timeout of a real probe are not used.
     */
    public static ConnectionState getCurrentConnectivity(Context context, String url, Runnable callback,
            long timeoutMs) {
        return getLastKnownConnectionState(context);
    }

    public static ConnectionState getLastKnownConnectionState(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected())
                ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }
}
