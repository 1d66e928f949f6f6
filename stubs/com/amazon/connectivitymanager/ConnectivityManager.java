/*
 * Stand-in for the device platform's remote-device com.amazon.connectivitymanager.ConnectivityManager:
 * its service reports connected, and no remote device is ever connected.
 */
package com.amazon.connectivitymanager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityManager {

    public ConnectivityManager(Context context, final RemoteServiceStatusCallback callback) {
        // The remote service connects after the constructor returns, as a bound service would.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRemoteServiceConnected(true);
            }
        });
    }

    public List<Object> getConnectedDeviceList(int flags, int[] deviceTypes) {
        return new ArrayList<>();
    }
}
