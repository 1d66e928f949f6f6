/*
 * Drives SmartConnectService as a bound client would, through SmartConnectHost, and checks what it
 * leaves behind: the radio's connection, Settings.System entries (status, decision, metrics),
 * shared preferences and the radio's scan count. setUp puts the device on the home AP and fills a
 * full SC info map before each test. The helpers chain scan, bind, update and enable, and each one
 * ends in settle so that main-looper work due within a second has run before any assertion. Tests
 * change the radio (mAccepts, mJoins), system properties or settings, and idle ten seconds to
 * reach timeouts and retries.
 */
package com.amazon.net.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.time.Duration;

/**
 * SmartConnectService's jobs, run through its host as a client sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectServiceTest {
    /**
     * setUp sends SOFTAP50 upper-cased in the SC info while the scan holds it lower-cased. Test
     * 497 expects the lower-case form in preferences, so every SOFTAP_5 test runs with BSSIDs
     * whose case differs.
     */
    private static final String HOME = "a4:2b:b0:11:22:33";
    private static final String SOFTAP50 = "f0:27:2d:aa:bb:01";
    private static final String SOFTAP24 = "f0:27:2d:aa:bb:02";

    private SmartConnectHost mHost;
    private ContentResolver mResolver;
    private ISmartConnectService mClient;
    /**
     * Passed to every enable, so the death recipient the service links to it can later be fired by
     * hand.
     */
    private final ClientToken mToken = new ClientToken();

    /** A client's binder, keeping the death recipient the service links to it */
    private static class ClientToken extends Binder {
        DeathRecipient mRecipient;

        /**
         * Stores the recipient and ignores flags, so binderDied can be called directly to mimic
         * the client's process dying.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            mRecipient = recipient;
        }
    }

    @Before
    public void setUp() {
        // Each test gets a fresh host. It installs the radio as the Wi-Fi service, grants the
        // permission, runs AsyncTasks inline and rewrites the properties file.
        mHost = new SmartConnectHost();
        mResolver = mHost.mApp.getContentResolver();
        mHost.joinHomeAp("HomeNet", HOME, 0, 2437, -58, "192.168.1.77/24", "127.0.0.1");
        info("ID", "78758AUS13180A", "SSID", "HomeNet", "BSSID", HOME, "FREQ", "2437",
                "SUBNETADDR", "192.168.1.0/24",
                "SOFTAP50SSID", "sc50", "SOFTAP50BSSID", SOFTAP50.toUpperCase(), "SOFTAP50PASSWORD", "pw50",
                "SOFTAP50FREQUENCY", "5180",
                "SOFTAP24SSID", "sc24", "SOFTAP24BSSID", SOFTAP24, "SOFTAP24PASSWORD", "pw24",
                "SOFTAP24FREQUENCY", "2462");
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    /**
     * Reads the arguments as key/value pairs; an odd count throws at keyValues[i + 1]. A repeated
     * key overwrites the earlier value, which is how tests change single fields.
     */
    private void info(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            mHost.mScInfo.put(keyValues[i], keyValues[i + 1]);
        }
    }

    /** The radio sees the home AP and the soft APs at these levels; 0 leaves one out. */
    private void scan(int level50, int level24) {
        // Puts the home AP in the scan at the same -58 that joinHomeAp used. A level of 0 only
        // skips the add, so a result added by an earlier call would stay in the scan.
        mHost.addScanResult(HOME, "HomeNet", 2437, -58);
        if (level50 != 0) {
            mHost.addScanResult(SOFTAP50, "sc50", 5180, level50);
        }
        if (level24 != 0) {
            mHost.addScanResult(SOFTAP24, "sc24", 2462, level24);
        }
    }

    /**
     * Radio.enableNetwork posts the association to the main looper, so a connection only appears
     * after this runs. Timeouts of ten seconds need an explicit longer idle.
     */
    private static void settle() {
        SmartConnectHost.idle(Duration.ofSeconds(1));
    }

    private boolean update() throws RemoteException {
        // Takes the service's answer before settling; the state it leads to is read only after
        // settle.
        boolean result = mClient.update(mHost.mScInfo);
        settle();
        return result;
    }

    /** Binds the client and sends the SC info, with the soft APs in the scan at these levels. */
    private void updated(int level50, int level24) throws RemoteException {
        // The scan is filled before binding, so it is already in place when bind creates the
        // service.
        scan(level50, level24);
        mClient = mHost.bind();
        update();
    }

    private boolean enable() throws RemoteException {
        boolean result = mClient.enable(mToken);
        settle();
        return result;
    }

    /**
     * Scenario: 5 GHz soft AP at -42, 2.4 GHz one at -45, home at -58. The expected outcome is
     * that the service connects to SOFTAP_5.
     */
    private void enabledOnSoftAp50() throws RemoteException {
        updated(-42, -45);
        assertTrue(enable());
        assertStatus("SOFTAP_5 [ connected");
    }

    private String setting(String name) {
        return Settings.System.getString(mResolver, name);
    }

    private String status() {
        return setting("smartconn_status");
    }

    private void assertStatus(String start) {
        // Passes the actual status as the failure message.
        assertTrue(status(), status().startsWith(start));
    }

    private void assertDecision(String part) {
        String decision = setting("smartconn_decision");
        assertTrue(decision, decision.contains(part));
    }

    private String ssid() {
        return mHost.mWifi.getConnectionInfo().getSSID();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return mHost.mApp.getSharedPreferences("com.amazon.net.smartconnect_preferences", 0);
    }

    @Test
    public void bootStartsServiceThatScansOnceAndCleansUp() {
        scan(-42, -45);
        mHost.boot();
        // Exactly one scan on boot. Afterwards no observer on smartconn_select is left, so the
        // service has cleaned up after the boot pass.
        assertEquals(1, mHost.mWifi.mScans);
        assertTrue(shadowOf(mResolver).getContentObservers(Settings.System.getUriFor("smartconn_select")).isEmpty());
    }

    @Test
    public void startCommandStopsServiceNeverUsedAndKeepsUpdatedOne() throws RemoteException {
        // A standalone instance that no client has updated returns START_NOT_STICKY and stops
        // itself.
        Service unused = Robolectric.buildService(SmartConnectService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, unused.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(unused).isStoppedBySelf());

        mClient = mHost.bind();
        update();
        // A second, separately built instance returns START_STICKY. The state left by the earlier
        // update must therefore reach it through storage shared between instances.
        Service used = Robolectric.buildService(SmartConnectService.class).create().get();
        assertEquals(Service.START_STICKY, used.onStartCommand(null, 0, 1));
        assertFalse(shadowOf(used).isStoppedBySelf());
    }

    @Test
    public void callerWithoutPermissionIsRefused() {
        mClient = mHost.bind();
        // Denied after binding, so the check happens on each call, not only at bind.
        shadowOf(mHost.mApp).denyPermissions(SmartConnectHost.PERMISSION);
        assertThrows(SecurityException.class, () -> mClient.update(mHost.mScInfo));
        assertThrows(SecurityException.class, () -> mClient.enable(mToken));
        assertThrows(SecurityException.class, () -> mClient.disable());
    }

    @Test
    public void updateChecksIdSavesInfoDecidesAndClears() throws RemoteException {
        info("ID", "other");
        scan(-42, -45);
        mClient = mHost.bind();
        // Wrong ID: update returns false and no non-secure info is written at all.
        assertFalse(update());
        assertNull(setting("smartconn_nonsecure_info"));

        info("ID", "78758AUS13180A", "RSSI", "-58");
        assertTrue(update());
        assertTrue(prefs().getString("smartconn_scinfo", "").contains("SOFTAP50PASSWORD=pw50"));
        assertTrue(setting("smartconn_last_update").length() > 0);
        String nonSecure = setting("smartconn_nonsecure_info");
        assertTrue(nonSecure.contains("RSSI=-58") && nonSecure.contains("SOFTAP50FREQUENCY=5180"));
        // contains("SSID") also excludes every BSSID key, so only fields like RSSI and the
        // frequencies survive.
        assertFalse(nonSecure.contains("ID=") || nonSecure.contains("PASSWORD") || nonSecure.contains("SSID"));
        assertDecision("decision:SOFTAP_5 ;");

        // A null map clears the non-secure setting to "" (not null) and the decision falls back to
        // HOMEAP.
        assertTrue(mClient.update(null));
        settle();
        assertEquals("", setting("smartconn_nonsecure_info"));
        assertDecision("decision:HOMEAP ;");
    }

    @Test
    public void enableConnectsSoftApForOneClientUntilItDies() throws RemoteException {
        enabledOnSoftAp50();
        assertEquals("\"sc50\"", ssid());
        assertTrue(status().contains("; enabled ("));
        // The saved home SSID has no quotes, and the saved soft AP BSSID is lower-case although
        // the SC info sent it upper-case.
        assertEquals(0, prefs().getInt("smartconn_homeap_netid", -1));
        assertEquals("HomeNet", prefs().getString("smartconn_homeap_ssid", ""));
        assertEquals(SOFTAP50, prefs().getString("smartconn_softap_bssid", ""));

        // Impersonates a second caller: while one client holds the service, its enable and update
        // are refused.
        ShadowBinder.setCallingUid(Binder.getCallingUid() + 1);
        assertFalse(mClient.enable(new Binder()));
        assertFalse(mClient.update(mHost.mScInfo));
        ShadowBinder.reset();

        // Fires the recipient linked to mToken; the service then rejoins HomeNet and reports
        // disabled.
        mToken.mRecipient.binderDied();
        settle();
        assertEquals("\"HomeNet\"", ssid());
        assertTrue(status().contains("disabled"));
    }

    @Test
    public void softApWithoutFrequencyIsJoined() throws RemoteException {
        // Without SOFTAP50FREQUENCY, the 5 GHz soft AP is still joined.
        mHost.mScInfo.remove("SOFTAP50FREQUENCY");
        enabledOnSoftAp50();
        assertEquals("\"sc50\"", ssid());
    }

    @Test
    public void disableRestoresHomeApAndClearsRecovery() throws RemoteException {
        enabledOnSoftAp50();
        int softApNetId = mHost.mWifi.getConnectionInfo().getNetworkId();
        assertTrue(mClient.disable());
        settle();
        assertEquals("\"HomeNet\"", ssid());
        // The soft AP configuration the service added is gone after disable.
        assertNull(mHost.mShadowWifi.getWifiConfiguration(softApNetId));
        // The defaults passed (null, 0) differ from the expected values, so these assertions need
        // the keys to be present and reset to "" and -1.
        assertEquals("", prefs().getString("smartconn_softap_bssid", null));
        assertEquals(-1, prefs().getInt("smartconn_homeap_netid", 0));
        assertEquals("DEFAULT [ disabled ]", status());
    }

    @Test
    public void serverSelectThresholdAndCongestionDecide() throws RemoteException {
        info("SOFTAPSELECT", "2.4G");
        updated(-42, -80);
        assertDecision("decision:SOFTAP_5 ; algorithm:SOFTAP_5 ; client:AUTO ; server:SOFTAP_24 ;");
        assertDecision("usable AP/5/2.4:true/true/false");
        info("SOFTAPSELECT", "FORCE_2.4G");
        update();
        assertDecision("decision:SOFTAP_24 ; algorithm:SOFTAP_5 ; client:AUTO ; server:SOFTAP_24(FORCED)");

        // info cannot remove keys, so SOFTAPSELECT is dropped from the map directly.
        mHost.mScInfo.remove("SOFTAPSELECT");
        // Congestion level max sends the algorithm to HOMEAP. Level mid with congested=true gives
        // SOFTAP_5 again.
        info("SOFTAP50CONGESTLVL", "max");
        update();
        assertDecision("decision:HOMEAP ; algorithm:HOMEAP");
        info("SOFTAP50CONGESTLVL", "mid", "SOFTAP50CONGESTED", "true");
        update();
        assertDecision("decision:SOFTAP_5 ;");
    }

    @Test
    public void pairedDeviceOnSoftApChannelKeepsHomeApOrPrefers24() throws RemoteException {
        // Moves the home AP onto 2462 MHz, the 2.4 GHz soft AP's channel, before a paired device
        // is declared.
        mHost.joinHomeAp("HomeNet", HOME, 0, 2462, -58, "192.168.1.77/24", "127.0.0.1");
        mHost.setProperty("persist.sys.wifi.device.paired", "true");
        updated(-42, -45);
        assertDecision("decision:HOMEAP ; algorithm:HOMEAP");
        assertDecision("wifi device(s) paired/used:true");

        // Adding only a mid congestion level for the 2.4 GHz soft AP turns the choice from HOMEAP
        // to SOFTAP_24.
        info("SOFTAP24CONGESTLVL", "mid");
        update();
        assertDecision("decision:SOFTAP_24 ; algorithm:SOFTAP_24");
    }

    @Test
    public void missingSoftAp24TakesItsSavedRssi() throws RemoteException {
        // Seeds a saved BSSID and RSSI -85 for SOFTAP_24. With it absent from the scan (level 0),
        // the decision reports -85 for 2.4 GHz and marks it unusable.
        prefs().edit().putString("smartconn_SOFTAP_24_xssid", SOFTAP24).putInt("smartconn_SOFTAP_24_rssi", -85).commit();
        updated(-42, 0);
        assertDecision("usable AP/5/2.4:true/true/false");
        assertDecision("RSSI AP/5/2.4*:-58/-42/-85");
    }

    @Test
    public void userSelectSettingSwitchesSoftApThroughObserver() throws RemoteException {
        enabledOnSoftAp50();
        // Value 3 forces the 2.4 GHz soft AP; settle lets the service's settings observer act on
        // it.
        Settings.System.putInt(mResolver, "smartconn_select", 3 /* FORCE_SOFTAP_24 */);
        settle();
        assertDecision("decision:SOFTAP_24 ; algorithm:SOFTAP_5 ; client:FORCE_SOFTAP_24");
        assertEquals("\"sc24\"", ssid());
        assertStatus("SOFTAP_24 [ connected");
    }

    @Test
    public void selectPropertyForcingSoftApWithoutRssiFailsAndRetries() throws RemoteException {
        // Without a 5 GHz BSSID, enable can only land on SOFTAP_24.
        mHost.mScInfo.remove("SOFTAP50BSSID");
        updated(-42, -45);
        enable();
        assertStatus("SOFTAP_24 [ connected");

        // setProperty only rewrites the file and sends no notification. A setting is written
        // before settle, and the assertions expect the forced 5 GHz choice to fail back to the
        // home AP.
        mHost.setProperty("persist.wifi.sc.select", "4" /* FORCE_SOFTAP_5 */);
        Settings.System.putInt(mResolver, "smartconn_verbose_logging", 0);
        settle();
        assertEquals("\"HomeNet\"", ssid());
        assertStatus("HOMEAP [ connected");
        int scans = mHost.mWifi.mScans;
        // Ten more seconds bring exactly one retry scan.
        SmartConnectHost.idle(Duration.ofSeconds(10));
        assertEquals(scans + 1, mHost.mWifi.mScans);
    }

    @Test
    public void validationKeepsNetworkOnOtherSubnetOrGatewayAndPingsServer() throws RemoteException {
        info("SUBNETADDR", "10.1.0.0/16");
        updated(-42, -45);
        enable();
        assertEquals("\"HomeNet\"", ssid());

        info("SUBNETADDR", "192.168.1.0/24,10.1.0.0/16", "GATEWAYADDR", "192.168.1.1");
        update();
        assertEquals("\"HomeNet\"", ssid());

        // Gateway and IPADDR now match the link, so the soft AP is kept. Status then shows
        // validated or offline with a round-trip time in milliseconds.
        info("GATEWAYADDR", "127.0.0.1", "IPADDR", "127.0.0.1");
        update();
        assertEquals("\"sc50\"", ssid());
        assertTrue(status().matches("SOFTAP_5 \\[ connected .* ; (validated|offline) \\(\\d+ms\\) \\].*"));
    }

    @Test
    public void connectTimeoutRestoresHomeApAndRetries() throws RemoteException {
        // The radio accepts the request but never associates, so the status stays connecting until
        // the timeout.
        mHost.mWifi.mJoins = false;
        updated(-42, -45);
        enable();
        assertStatus("SOFTAP_5 [ connecting");
        // After ten seconds the connect attempt is counted as failed and the default network is
        // restored; another ten seconds bring one retry scan.
        SmartConnectHost.idle(Duration.ofSeconds(10));
        assertStatus("DEFAULT [ connected");
        assertTrue(setting("smartconn_connect_metrics").startsWith("SOFTAP_5(success:0 ; failure:1"));
        int scans = mHost.mWifi.mScans;
        SmartConnectHost.idle(Duration.ofSeconds(10));
        assertEquals(scans + 1, mHost.mWifi.mScans);
    }

    @Test
    public void refusedConnectBlacklistsSoftApAndKeepsHomeAp() throws RemoteException {
        // enableNetwork returns false. The service keeps the home AP, counts a failure and a bad
        // report, and sets a blacklist time in the future.
        mHost.mWifi.mAccepts = false;
        updated(-42, -45);
        enable();
        assertEquals("\"HomeNet\"", ssid());
        assertStatus("HOMEAP [ connected");
        assertTrue(setting("smartconn_SOFTAP_5_metrics").contains("success:0 ; failure:1 ;"));
        assertEquals(1, prefs().getInt("smartconn_SOFTAP_5_badreport", 0));
        assertTrue(prefs().getLong("smartconn_SOFTAP_5_blacklist", 0) > System.currentTimeMillis());
    }

    @Test
    public void unreachableSoftApIsBlacklistedAndOtherChosenOnRetry() throws RemoteException {
        // SOFTAP50 is in the SC info but never scanned, so the host has no access point for it.
        // Associating with it then drops Wi-Fi, and the service rejoins HomeNet; the retry after
        // ten seconds picks SOFTAP_24.
        updated(0, -45);
        enable();
        assertEquals("\"HomeNet\"", ssid());
        assertStatus("DEFAULT [ connected");
        SmartConnectHost.idle(Duration.ofSeconds(10));
        assertStatus("SOFTAP_24 [ connected");
    }

    @Test
    public void lostSoftApIsReportedAndHomeApRejoined() throws RemoteException {
        enabledOnSoftAp50();
        // Broadcasts a disconnected Wi-Fi state with an empty WifiInfo.
        mHost.loseWifi();
        settle();
        assertEquals("\"HomeNet\"", ssid());
        assertTrue(setting("smartconn_SOFTAP_5_metrics").endsWith("bad reports:1 ; blacklisted:true }"));
    }

    @Test
    public void clientReportedBadNetworkSwitchesSoftAp() throws RemoteException {
        enabledOnSoftAp50();
        // The client reports the current soft AP, upper-cased, as bad; the service moves to the
        // 2.4 GHz one.
        info("BADNETWORKBSSID", SOFTAP50.toUpperCase());
        update();
        assertEquals("\"sc24\"", ssid());
        assertStatus("SOFTAP_24 [ connected");
    }

    @Test
    public void restartRestoresInfoAndLeavesCachedSoftAp() throws RemoteException {
        enabledOnSoftAp50();
        Settings.System.putInt(mResolver, "smartconn_verbose_logging", 1);
        // Replaces the controller with a new instance without destroying the old one, while the
        // device sits on sc50.
        mHost.mController = Robolectric.buildService(SmartConnectService.class).create();
        settle();
        assertEquals("\"HomeNet\"", ssid());
        // Takes the rest of the dump line after "-> scinfo @"; if the marker is missing, the index
        // throws and fails the test.
        String scInfoLine = mHost.dump().split("-> scinfo @")[1].split("\n")[0];
        assertTrue(scInfoLine, scInfoLine.contains("SOFTAP50PASSWORD=pw50"));
    }

    @Test
    public void unbindDisablesAndCleansUpDestroyReleasesBinder() throws RemoteException {
        enabledOnSoftAp50();
        // A leftover configuration in the soft AP naming style. After unbind, only the home
        // configuration (netId 0) of the three remains.
        WifiConfiguration stale = new WifiConfiguration();
        stale.SSID = "\"Amazon-old-FTVSAP\"";
        mHost.mWifi.addNetwork(stale);
        mHost.unbind();
        settle();
        assertEquals("\"HomeNet\"", ssid());
        assertEquals(1, mHost.mWifi.getConfiguredNetworks().size());
        assertTrue(shadowOf(mResolver).getContentObservers(Settings.System.getUriFor("smartconn_select")).isEmpty());

        SmartConnectService service = mHost.mController.get();
        IBinder binder = service.onBind(mHost.mController.getIntent());
        mHost.mController.destroy();
        // After destroy, onBind returns a different binder object.
        assertNotSame(binder, service.onBind(mHost.mController.getIntent()));
    }

    @Test
    public void dumpHashesUnlessDebug() throws RemoteException {
        enabledOnSoftAp50();
        String dump = mHost.dump();
        assertTrue(dump.startsWith("-> status details { SOFTAP_5 [ connected"));
        assertTrue(dump.contains("-> decision details { @"));
        assertTrue(dump.contains("    -> connect: SOFTAP_5(success:1"));
        assertTrue(dump.contains("    -> soft AP bssid: " + Utils.privacyHash(SOFTAP50) + "\n"));

        Settings.System.putInt(mResolver, "smartconn_verbose_logging", 1);
        settle();
        dump = mHost.dump();
        assertTrue(dump.contains("-> select mode: AUTO"));
        assertTrue(dump.contains("    -> soft AP bssid: " + SOFTAP50 + "\n"));
    }

    @Test
    public void remoteClientCallsCrossThroughParcels() throws RemoteException {
        scan(-42, -45);
        IBinder service = mHost.bind().asBinder();
        // An anonymous Binder carries no local interface, so asInterface returns a proxy and every
        // call is marshalled through Parcels into the service's binder.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        mClient = ISmartConnectService.Stub.asInterface(remote);
        assertNotSame(service, mClient);
        info("ID", "other");
        assertFalse(update());
        info("ID", "78758AUS13180A");
        assertTrue(update());
        assertTrue(enable());
        assertStatus("SOFTAP_5 [ connected");
        assertTrue(mClient.disable());
        settle();
        assertEquals("DEFAULT [ disabled ]", status());
    }

    @Test
    public void ethernetSettlesEnableAndForcingItWithoutFails() throws RemoteException {
        updated(-42, -45);
        // Value 1 forces Ethernet while only Wi-Fi is active. The attempt fails: the device stays
        // on HomeNet and the select metrics show ETHERNET(0).
        Settings.System.putInt(mResolver, "smartconn_select", 1 /* FORCE_ETHERNET */);
        enable();
        assertEquals("\"HomeNet\"", ssid());
        String metrics = setting("smartconn_select_metrics");
        assertTrue(metrics, metrics.matches("DEFAULT\\([1-9]\\) ETHERNET\\(0\\) .*"));
        mClient.disable();
        settle();

        // The Ethernet network reuses the home link properties, so it has the IPv4 address
        // 192.168.1.77.
        mHost.setActiveNetwork(ConnectivityManager.TYPE_ETHERNET);
        enable();
        assertStatus("ETHERNET [ connected - IP:ipv4 ; enabled");
    }
}
