package com.amazon.net.smartconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.android.service.AmazonWifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Plays Android's part for SmartConnectService under Robolectric: the AmazonWifiManager stand-in
 * as the Wi-Fi service, a radio that delivers scans and joins the networks the service asks for,
 * the device's connectivity and system properties, boot, and a permitted client. Shared by the
 * start and the tests.
 */
class SmartConnectHost {
    static final String PERMISSION = "com.amazon.permission.AMAZON_WIFI_MANAGER";

    final Application mApp = RuntimeEnvironment.getApplication();
    final Radio mWifi = new Radio(mApp);
    final ShadowWifiManager mShadowWifi = shadowOf(mWifi);
    final ConnectivityManager mConnectivity =
            (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
    /** The SC info the client sends */
    final Map<String, String> mScInfo = new HashMap<>();
    private final Map<String, ScanResult> mAccessPoints = new HashMap<>();
    private final Map<String, ScanResult> mScanResults = new LinkedHashMap<>();
    private final LinkProperties mLinkProperties = new LinkProperties();
    private final Properties mSystemProperties = new Properties();
    ServiceController<SmartConnectService> mController;

    SmartConnectHost() {
        shadowOf(mApp).setSystemService(Context.WIFI_SERVICE, mWifi);
        shadowOf(mApp).grantPermissions(PERMISSION);
        // The connection validation runs where it is posted, so each step settles in turn.
        AsyncTask.setDefaultExecutor(Runnable::run);
        storeProperties();
    }

    /**
     * Reads the device's Wi-Fi surroundings and the client's SC info: home.* (the home AP the
     * device is on), scan.* (BSSID,SSID,frequency,level), prop.* (system properties) and sc.*.
     */
    void load(Properties input) {
        for (String key : new TreeSet<>(input.stringPropertyNames())) {
            String value = input.getProperty(key).trim();
            if (key.startsWith("sc.")) {
                mScInfo.put(key.substring(3), value);
            } else if (key.startsWith("prop.")) {
                setProperty(key.substring(5), value);
            } else if (key.startsWith("scan.")) {
                String[] fields = value.split(",");
                addScanResult(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
            }
        }
        joinHomeAp(input.getProperty("home.ssid"), input.getProperty("home.bssid"),
                Integer.parseInt(input.getProperty("home.netid")), Integer.parseInt(input.getProperty("home.freq")),
                Integer.parseInt(input.getProperty("home.rssi")), input.getProperty("home.address"),
                input.getProperty("home.gateway"));
    }

    /**
     * Puts an access point in the scan, in place of any earlier result for its BSSID.
     */
    void addScanResult(String bssid, String ssid, int freq, int level) {
        mScanResults.put(bssid.toLowerCase(), accessPoint(bssid, ssid, freq, level));
        mShadowWifi.setScanResults(new ArrayList<>(mScanResults.values()));
    }

    /**
     * The device is configured for and connected to the home AP, with internet through it.
     */
    void joinHomeAp(String ssid, String bssid, int netId, int freq, int rssi, String address, String gateway) {
        accessPoint(bssid, ssid, freq, rssi);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.BSSID = bssid;
        config.networkId = netId;
        mWifi.updateNetwork(config);
        mWifi.mNextNetId = Math.max(mWifi.mNextNetId, netId + 1);
        associate(config, netId);

        mLinkProperties.addLinkAddress(new LinkAddress(address));
        mLinkProperties.addRoute(new RouteInfo(InetAddresses.parseNumericAddress(gateway)));
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Makes a connected network of the given type the only, active one, on the home AP's link.
     */
    void setActiveNetwork(int type) {
        shadowOf(mConnectivity).clearAllNetworks();
        shadowOf(mConnectivity).setActiveNetworkInfo(networkInfo(type, true));
        Network network = mConnectivity.getActiveNetwork();
        shadowOf(mConnectivity).setLinkProperties(network, mLinkProperties);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(mConnectivity).setNetworkCapabilities(network, capabilities);
    }

    /**
     * The radio loses its access point.
     */
    void loseWifi() {
        setWifiState(new WifiInfo(), false);
    }

    private void setWifiState(WifiInfo info, boolean connected) {
        mShadowWifi.setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo(ConnectivityManager.TYPE_WIFI, connected));
        mApp.sendBroadcast(intent);
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private ScanResult accessPoint(String bssid, String ssid, int freq, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.frequency = freq;
        result.level = level;
        mAccessPoints.put(bssid.toLowerCase(), result);
        return result;
    }

    /**
     * Associates with a configured network in reach, and tells the device it is connected; one out
     * of reach leaves the device without an access point.
     */
    private void associate(WifiConfiguration config, int netId) {
        ScanResult accessPoint = mAccessPoints.get(String.valueOf(config.BSSID).toLowerCase());
        if (accessPoint == null) {
            loseWifi();
            return;
        }
        WifiInfo info = new WifiInfo();
        info.setSSID(WifiSsid.fromUtf8Text(Utils.stripQuotes(config.SSID)));
        info.setBSSID(config.BSSID);
        info.setNetworkId(netId);
        info.setFrequency(accessPoint.frequency);
        info.setRssi(accessPoint.level);
        setWifiState(info, true);
    }

    /**
     * Sets a system property for the getprop stand-in.
     */
    void setProperty(String name, String value) {
        mSystemProperties.setProperty(name, value);
        storeProperties();
    }

    private void storeProperties() {
        try (FileWriter writer = new FileWriter(System.getenv("GETPROP_FILE"))) {
            mSystemProperties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sends BOOT_COMPLETED and starts the service the receiver asks for, as Android would.
     */
    void boot() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        Intent started = shadowOf(mApp).getNextStartedService();
        mController = Robolectric.buildService(SmartConnectService.class, started).create().startCommand(0, 1);
        idle(Duration.ZERO);
    }

    /**
     * Binds a client, creating the service if it is not running.
     */
    ISmartConnectService bind() {
        if (mController == null || shadowOf(mController.get()).isStoppedBySelf()) {
            if (mController != null) {
                mController.destroy();
            }
            mController = Robolectric.buildService(SmartConnectService.class).create();
        }
        IBinder binder = mController.get().onBind(mController.getIntent());
        idle(Duration.ZERO);
        return ISmartConnectService.Stub.asInterface(binder);
    }

    void unbind() {
        mController.unbind();
        idle(Duration.ZERO);
    }

    /**
     * Runs what the main looper has due now and within the given time.
     */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    String dump() {
        StringWriter out = new StringWriter();
        mController.get().dump(null, new PrintWriter(out, true), new String[0]);
        idle(Duration.ZERO);
        return out.toString();
    }

    /**
     * The device's radio: counts scans, gives each added network its own id, and joins the network
     * the service enables.
     */
    class Radio extends AmazonWifiManager {
        int mScans;
        int mNextNetId;
        /** Whether connect requests are accepted, and whether the radio then joins the network */
        boolean mAccepts = true;
        boolean mJoins = true;

        Radio(Context context) {
            super(context);
        }

        @Override
        public boolean startScan() {
            mScans++;
            return super.startScan();
        }

        @Override
        public int addNetwork(WifiConfiguration config) {
            config.networkId = mNextNetId++;
            return updateNetwork(config);
        }

        @Override
        public boolean enableNetwork(int netId, boolean attemptConnect) {
            WifiConfiguration config = mShadowWifi.getWifiConfiguration(netId);
            if (! mAccepts || config == null || ! super.enableNetwork(netId, attemptConnect)) {
                return false;
            }
            if (attemptConnect && mJoins) {
                // The radio joins once the request has returned, as a real association would.
                new Handler(Looper.getMainLooper()).post(() -> associate(config, netId));
            }
            return true;
        }
    }
}
