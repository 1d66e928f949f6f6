package com.amazon.net.smartconnect;

import android.net.wifi.WifiInfo;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.Properties;

/**
 * Starts SmartConnectService in its host, Robolectric: boots the device, binds a client that sends
 * the SC info, enables and disables, and prints the service's dump after each step. The device's
 * Wi-Fi comes from the file named by -Dinput (see start-sample.properties). Not a test: it asserts
 * nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectStart {

    @Test
    public void start() throws Exception {
        SmartConnectHost host = new SmartConnectHost();
        Properties input = new Properties();
        try (Reader reader = new FileReader(System.getProperty("input"))) {
            input.load(reader);
        }
        host.load(input);
        host.boot();
        ISmartConnectService client = host.bind();

        print(host, "update", client.update(host.mScInfo));
        print(host, "enable", client.enable(new Binder()));
        print(host, "disable", client.disable());
        host.unbind();
    }

    private static void print(SmartConnectHost host, String call, boolean result) {
        SmartConnectHost.idle(Duration.ofSeconds(30));
        System.out.println("== " + call + ": " + result);
        WifiInfo wifi = host.mWifi.getConnectionInfo();
        System.out.println("-> wifi { " + wifi.getSSID() + " ; " + wifi.getBSSID() + " @" + wifi.getFrequency() + " }");
        System.out.print(host.dump());
    }
}
