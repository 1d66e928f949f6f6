package com.amazon.net.smartconnect;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

final class Utils {

    private static final String TAG = SmartConnectService.class.getSimpleName() + "." + Utils.class.getSimpleName();
    private static boolean sDebug = false;

    private Utils() {
    }

    /*
     * Re-evaluates sDebug from settings and system properties and returns it.
     * sDebug is set to true if wifi verbose logging, smart connect verbose logging, verbose init logging
     * or a debuggable build is detected.
     */
    static boolean updateDebugState(final ContentResolver contentResolver) {
        // Reset first so the flag clears once every source below is off.
        sDebug = false;
        // Missing settings default to 0 and unreadable properties to 0, so any absent source
        // counts as off.
        if ((Settings.Global.getInt(contentResolver, "wifi_verbose_logging_enabled", 0) > 0) ||
                (Utils.getPropertyInt("debug.wifi_verbose_logging_enb") > 0) ||
                (Utils.getPropertyInt("sys.init_log_level") == 7) || /* INIT_LEVEL_VERBOSE */
                (Settings.System.getInt(contentResolver, "smartconn_verbose_logging", 0) > 0) ||
                (Utils.getPropertyInt("ro.debuggable") == 1)) {
            sDebug = true;
        }
        return sDebug;
    }

    /*
     * Returns currently cached value of sDebug.
     */
    static boolean isDebuggable() {
        return sDebug;
    }

    /*
     * Write to Log.d() only if in debuggable mode
     */
    static void dLog(final String tag, final String msg) {
        // Uses the cached flag; it changes only when updateDebugState runs.
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    /*
     * Get a system property, or null if it could not be read
     */
    private static String getProperty(final String property) {
        // Spawns a getprop process per call, so updateDebugState may start up to three processes.
        final String getCmd = "getprop " + property;

        try {
            final Process proc = Runtime.getRuntime().exec(getCmd);
            final String sValue;

            try (final BufferedReader bis =
                    new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()))) {
                // Only the first output line is kept; no output gives null.
                sValue = bis.readLine();
            }
            proc.waitFor();
            return sValue;
        } catch (IOException|InterruptedException e) {
            Log.i(TAG, "getProperty - exception getting property", e);
        }
        return null;
    }

    /*
     * Get a system property as an int
     */
    static int getPropertyInt(final String property) {
        try {
            final String sValue = getProperty(property);
            if (!TextUtils.isEmpty(sValue)) {
                // Empty, missing or non-numeric values all yield 0.
                return Integer.parseInt(sValue);
            }
        } catch (final NumberFormatException e) {
            Log.i(TAG, "getPropertyInt - exception getting property", e);
        }
        return 0;
    }

    /*
     * Get a system property as boolean
     */
    static boolean getPropertyBoolean(final String property) {

        final String prop = getProperty(property);
        // Only the exact, case-sensitive text "true" counts; "1" or "TRUE" give false.
        return TextUtils.isEmpty(prop) ? false : prop.equals("true");
    }

    /*
     * Returns true if freq (in MHz) lies in the 5GHz band.
     */
    static boolean is5GHz(final int freq) {
        // Both bounds are exclusive: 4900 and 5900 return false.
        return (freq > 4900 && freq < 5900);
    }

    /**
     * Given an IP address and a network prefix length, this returns the
     * subnet ID (i.e., the unique network ID of the subnet).
     */
    static int getSubnet(final String cidrAddress) {
        int result = 0;
        try {
            final String[] subnetAddr = TextUtils.split(cidrAddress, "\\D+");
            if (subnetAddr.length != 5) {
                Log.e(TAG, "getSubnet failure - subnet address format invalid");
            }
            else {
                // Each octet keeps only its low 8 bits. For 192.168.1.77/24 this is 0xC0A8014D,
                // negative as a signed int.
                final int address = ((Integer.parseInt(subnetAddr[0]) & 0xFF) << 24) |
                        ((Integer.parseInt(subnetAddr[1]) & 0xFF) << 16) |
                        ((Integer.parseInt(subnetAddr[2]) & 0xFF) << 8)  |
                        (Integer.parseInt(subnetAddr[3]) & 0xFF);

                int networkMask = 0;
                // Prefix 24 gives mask 0xFFFFFF00 and result 0xC0A80100; prefix 0 gives 0, and
                // prefixes above 32 act like 32 because Java masks shift distances to five bits.
                for (int i = 0; i < Integer.parseInt(subnetAddr[4]); i++) {
                    networkMask |= (1 << (31 - i));
                }
                result = address & networkMask;
            }
        } catch (final NumberFormatException e) {
            Log.e(TAG, "getSubnet - failure getting subnet - exception:", e);
        }
        return result;
    }

    /**
     * Drops the first and last character if the string starts with a double quote.
     */
    static String stripQuotes(final String string) {
        String strippedString = string;
        if (!TextUtils.isEmpty(string) && (string.charAt(0) == '"')) {
            // Only the first character is checked; the last is removed whatever it is, so "\"abc"
            // becomes "ab".
            strippedString = string.substring(1, string.length() - 1);
        }
        return strippedString;
    }

    /*
     * Sends 3 ICMP packets via the android ping command and returns the whole-millisecond part of the average
     * round trip time reported on the "rtt" summary line. Returns -1 if no such line was seen.
     * If extraChecks is true, an isReachable() check and a TCP connect to port 8082 are attempted first;
     * their failures are only logged.
     *
     * Example of ping output with some packet loss...
     * ping: poll timeout
     * 64 bytes from 203.0.113.10: icmp_seq=1 ttl=64 time=2.77 ms
     * ping: poll timeout
     * 64 bytes from 203.0.113.10: icmp_seq=3 ttl=64 time=1.71 ms
     * 3 packets transmitted, 2 received, 33% packet loss, time 2003ms
     * rtt min/avg/max/mdev = 1.717/2.244/2.771/0.527 ms
    */
    static int ping(final String ip, final boolean extraChecks) {
        int tripTime = -1;

        if (extraChecks) {
            try {
                // Both probes use 1000 ms timeouts and their outcomes are discarded.
                InetAddress.getByName(ip).isReachable(1000);
            } catch (final Exception ex) {
                Utils.dLog(TAG, "ping - isReachable() failed for " + ip);
            }

            // Try TCP connect to port 8082.
            try (final Socket appSocket = new Socket()) {
                appSocket.connect(new InetSocketAddress(ip, 8082), 1000);
            } catch (final IOException ex) {
                Utils.dLog(TAG, "ping - socket connect failed for " + ip);
            }
        }

        // -c 3 sends three requests; -W 1 waits at most one second for each reply.
        final String pingCmd = "/system/bin/ping -c 3 -W 1 " + ip;
        try {
            final Process proc = Runtime.getRuntime().exec(pingCmd);
            try (final BufferedReader bis =
                    new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()))) {

                String line = null;
                // All output is read so the process never blocks on a full pipe; if several rtt
                // lines appear, the last one wins.
                while ((line = bis.readLine()) != null) {
                    if (line.indexOf("rtt ") == 0) {
                        final int roundTripIndex = line.indexOf("= ") + 2;

                        // For "1.717/2.244/2.771/0.527 ms" the integers are 1, 717, 2, ..., so the
                        // third is 2, the whole-millisecond average.
                        final Scanner lineScanner = new Scanner(line.substring(roundTripIndex));
                        lineScanner.useDelimiter("\\D+");
                        // Skip the integer and fractional parts of min; the next integer is the whole ms of avg.
                        lineScanner.nextInt();
                        lineScanner.nextInt();
                        tripTime = lineScanner.nextInt();
                        lineScanner.close();
                    }
                }
            } catch (final IOException e) {
                Log.e(TAG, "ping - exception processing - ", e);
            }
            // Waits only after output is drained; a nonzero exit is logged, but any parsed trip
            // time is still returned.
            final int exitValue = proc.waitFor();
            if (exitValue != 0) {
                Log.e(TAG, "ping - failure executing (" + exitValue + ")");
            }
        } catch (final IOException | InterruptedException e) {
            Log.e(TAG, "ping - exception executing ", e);
        }

        return tripTime;
    }

    /**
     * Returns 32 lowercase hex characters of the MD5 of the string's US-ASCII bytes (non-ASCII
     * characters encode as '?'), or an empty string if MD5 is unavailable.
     */
    static String privacyHash(final String string) {
        MessageDigest md5Digester = null;
        byte[] hashedBytes = null;
        int hashLen = 0;
        try {
            md5Digester = MessageDigest.getInstance("MD5");
            if (md5Digester != null) {
                hashedBytes = md5Digester.digest(string.getBytes(StandardCharsets.US_ASCII));
                if (hashedBytes != null) {
                    hashLen = hashedBytes.length;
                }
            }
        } catch (final NoSuchAlgorithmException e) {
            Log.e(TAG, "privacyHash - NoSuchAlgorithmException - could not find MD5");
        }
        final StringBuffer hashedString = new StringBuffer();
        if (hashedBytes != null) {
            for (int i=0; i < hashLen; ++i) {
                // Masking with 0xFF stops sign extension so each byte prints as exactly two
                // digits, e.g. (byte) -1 gives "ff".
                hashedString.append(String.format("%02x", hashedBytes[i] & 0xFF));
            }
        }
        return hashedString.toString();
    }
}
