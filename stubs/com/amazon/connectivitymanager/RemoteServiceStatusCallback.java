/*
 * Stand-in for the device platform's RemoteServiceStatusCallback: told when the remote device
 * service connects.
 */
package com.amazon.connectivitymanager;

public interface RemoteServiceStatusCallback {
    void onRemoteServiceConnected(boolean connected);
}
