/*
 * Checks WifiNetwork's RSSI averaging, its usability thresholds, its blacklisting on bad reports
 * and how its persisted state is tied to one BSSID. The checks read WifiNetwork's
 * SharedPreferences keys directly, so the expected values are checked in memory and in storage.
 * setUp gives WifiNetwork the preferences and thresholds before each test. softAp stores the BSSID
 * first and then builds a SOFTAP_5 network and feeds it one scan update.
 */
package com.amazon.net.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.amazon.net.smartconnect.SmartConnectService.ConnectType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkTest {
    private static final String BSSID = "f0:27:2d:aa:bb:01";
    private SharedPreferences mPreferences;

    @Before
    public void setUp() {
        mPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("wifi_network_test", 0);
        WifiNetwork.setPreferences(mPreferences);
        // In the tests below, -75 is the weakest usable RSSI, congestion 50 is the first value
        // rejected and SNR 13 is the lowest accepted.
        WifiNetwork.updateThresholds(-75, 50, 13);
    }

    private WifiNetwork softAp(int rssi) {
        // Storing this BSSID makes a new network read the other persisted keys; the last test
        // shows they reset for a different BSSID.
        mPreferences.edit().putString("smartconn_SOFTAP_5_xssid", BSSID).commit();
        WifiNetwork network = new WifiNetwork(ConnectType.SOFTAP_5);
        network.update(null, BSSID.toUpperCase(), 3, 5180, rssi, false);
        return network;
    }

    @Test
    public void rssiAveragesAccurateSamplesAndRestartsOnApproximation() {
        // Two thirds old plus one third new: (2*-60 + -72)/3 = -64. A previous value of -127 takes
        // the new sample, and a new sample of -127 keeps the previous one.
        assertEquals(-64f, WifiNetwork.updateAvg(-60, -72, -127), 0f);
        assertEquals(-72f, WifiNetwork.updateAvg(-127, -72, -127), 0f);
        assertEquals(-60f, WifiNetwork.updateAvg(-60, -127, -127), 0f);

        WifiNetwork network = softAp(-60);
        network.updateRssi(-72, false);
        assertEquals(-64, network.getRssi());
        assertEquals(-64, mPreferences.getInt("smartconn_SOFTAP_5_rssi", 0));
        // An approximated sample replaces the average outright.
        network.updateRssi(-85, true);
        assertEquals(-85, network.getRssi());
        // After an approximation, the next accurate sample starts again: averaging would give
        // (2*-85 + -70)/3 = -80, not -70.
        network.updateRssi(-70, false);
        assertEquals(-70, network.getRssi());
    }

    @Test
    public void usableNeedsRssiSnrAndCongestionWithinThresholds() {
        assertTrue(softAp(-75).isUsable());
        assertFalse(softAp(-76).isUsable());
        // No update was fed, so there is no RSSI yet.
        assertFalse(new WifiNetwork(ConnectType.SOFTAP_5).isUsable());

        WifiNetwork network = softAp(-60);
        // Sets the averages directly to test each bound on its own.
        network.mCongestionAvg = 49;
        network.mSnrAvg = 13;
        assertTrue(network.isUsable());
        network.mCongestionAvg = 50;
        assertFalse(network.isUsable());
        network.mCongestionAvg = 49;
        network.mSnrAvg = 12;
        assertFalse(network.isUsable());
    }

    @Test
    public void badReportsBlacklistWithDoublingBackoffUntilExpiry() {
        WifiNetwork network = softAp(-60);
        long before = System.currentTimeMillis();
        network.reportBadNetwork();
        assertFalse(network.isUsable());
        long blacklist = mPreferences.getLong("smartconn_SOFTAP_5_blacklist", 0);
        // The first report blacklists the network for 600000 ms from the time of the report.
        assertTrue(blacklist >= before + 600000L && blacklist <= System.currentTimeMillis() + 600000L);
        network.reportBadNetwork();
        long lastBad = mPreferences.getLong("smartconn_SOFTAP_5_lastbadreport", 0);
        // The second report doubles the time to 1200000 ms, counted from the last bad report.
        assertEquals(lastBad + 1200000L, mPreferences.getLong("smartconn_SOFTAP_5_blacklist", 0));
        assertEquals(2, mPreferences.getInt("smartconn_SOFTAP_5_total_badreport", 0));

        // Once the blacklist has expired, a new instance is usable and clears the stored time to
        // 0.
        mPreferences.edit().putLong("smartconn_SOFTAP_5_blacklist", System.currentTimeMillis() - 1).commit();
        WifiNetwork restored = softAp(-60);
        assertTrue(restored.isUsable());
        assertEquals(0L, mPreferences.getLong("smartconn_SOFTAP_5_blacklist", -1));
    }

    @Test
    public void persistedReportsFollowTheirNetworkAndResetForAnother() {
        // A blacklist that never ends, stored for this BSSID, makes a new instance unusable.
        mPreferences.edit().putInt("smartconn_SOFTAP_5_badreport", 3)
                .putLong("smartconn_SOFTAP_5_blacklist", Long.MAX_VALUE).commit();
        assertFalse(softAp(-60).isUsable());

        // A different BSSID resets both persisted values to 0.
        WifiNetwork other = new WifiNetwork(ConnectType.SOFTAP_5, "f0:27:2d:aa:bb:99", 5180);
        other.updateRssi(-60, false);
        assertTrue(other.isUsable());
        assertEquals(0, mPreferences.getInt("smartconn_SOFTAP_5_badreport", -1));
        assertEquals(0L, mPreferences.getLong("smartconn_SOFTAP_5_blacklist", -1));
    }
}
