/*
 * Calls Utils helpers directly: subnet masking, the 5 GHz range, quote stripping, hashing, ping,
 * and reads of system properties and debug state. The property test builds a SmartConnectHost,
 * whose setProperty rewrites the file named by GETPROP_FILE on each call.
 */
package com.amazon.net.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void subnetKeepsPrefixBitsAndRejectsMalformedAddresses() {
        assertEquals(0xC0A80100, Utils.getSubnet("192.168.1.77/24"));
        assertEquals(0, Utils.getSubnet("192.168.1.77/0"));
        assertEquals(0, Utils.getSubnet("192.168.1/24"));
    }

    @Test
    public void fiveGigahertzBoundsAreExclusive() {
        // 4901 through 5899 count as 5 GHz; both ends, 4900 and 5900, do not.
        assertFalse(Utils.is5GHz(4900));
        assertTrue(Utils.is5GHz(4901));
        assertTrue(Utils.is5GHz(5899));
        assertFalse(Utils.is5GHz(5900));
    }

    @Test
    public void stripQuotesDropsOnlyLeadingQuotePair() {
        assertEquals("HomeNet", Utils.stripQuotes("\"HomeNet\""));
        assertEquals("HomeNet", Utils.stripQuotes("HomeNet"));
        assertEquals("", Utils.stripQuotes(""));
    }

    @Test
    public void privacyHashIsLowercaseMd5() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.privacyHash(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.privacyHash("a"));
    }

    @Test
    public void pingReadsAverageRoundTripOfLoopback() {
        // Needs a working loopback ping; the average must fall within 0 to 999 ms.
        int rtt = Utils.ping("127.0.0.1", false);
        assertTrue(rtt >= 0 && rtt < 1000);
    }

    @Test
    public void propertiesAndDebugStateComeFromGetpropAndSettings() {
        SmartConnectHost host = new SmartConnectHost();
        // Unset properties read as 0 and false.
        assertEquals(0, Utils.getPropertyInt("persist.wifi.sc.select"));
        assertFalse(Utils.getPropertyBoolean("persist.sys.wifi.device.paired"));
        host.setProperty("persist.wifi.sc.select", "3");
        host.setProperty("persist.sys.wifi.device.paired", "true");
        host.setProperty("debug.wifi_verbose_logging_enb", "on");
        assertEquals(3, Utils.getPropertyInt("persist.wifi.sc.select"));
        assertTrue(Utils.getPropertyBoolean("persist.sys.wifi.device.paired"));
        // "on" is not a number, so the int read gives 0.
        assertEquals(0, Utils.getPropertyInt("debug.wifi_verbose_logging_enb"));
        // Only lower-case "true" reads as true.
        host.setProperty("persist.sys.wifi.device.paired", "TRUE");
        assertFalse(Utils.getPropertyBoolean("persist.sys.wifi.device.paired"));

        assertFalse(Utils.updateDebugState(host.mApp.getContentResolver()));
        // Log level 7 turns debug on. At level 3, the verbose setting alone keeps it on, and
        // isDebuggable reports the last result.
        host.setProperty("sys.init_log_level", "7");
        assertTrue(Utils.updateDebugState(host.mApp.getContentResolver()));
        host.setProperty("sys.init_log_level", "3");
        Settings.System.putInt(host.mApp.getContentResolver(), "smartconn_verbose_logging", 1);
        assertTrue(Utils.updateDebugState(host.mApp.getContentResolver()));
        assertTrue(Utils.isDebuggable());
    }
}
