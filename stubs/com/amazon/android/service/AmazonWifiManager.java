/*
 * Stand-in for the device platform's com.amazon.android.service.AmazonWifiManager: the host's own
 * WifiManager, working on the IWifiManager the host registers for Context.WIFI_SERVICE, plus the
 * calls SmartConnectService makes beyond WifiManager.
 */
package com.amazon.android.service;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;

public class AmazonWifiManager extends WifiManager {

    public AmazonWifiManager(Context context) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                context.getMainLooper());
    }

    /**
     * Asks the host's Wi-Fi to connect to the configured network; the frequency is only a hint.
     */
    public boolean fastConnect(int netId, int freq) {
        return enableNetwork(netId, true);
    }

    /**
     * No congestion reading here: -1 is read as unknown.
     */
    public int getCongestion() {
        return -1;
    }

    /**
     * No noise reading here: an empty value is read as unknown.
     */
    public String getNoise() {
        return "";
    }
}
