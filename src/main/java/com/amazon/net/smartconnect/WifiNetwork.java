package com.amazon.net.smartconnect;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazon.net.smartconnect.SmartConnectService.ConnectType;

/**
 * Describes one Wi-Fi network per connection type, with its signal averages and bad-report
 * history. Only one network per type is persisted, because the preference keys are built from the
 * connection type alone.
 */
class WifiNetwork {
    private static final String TAG =
            SmartConnectService.class.getSimpleName() + "." + WifiNetwork.class.getSimpleName();
    /**
     * -127 marks an unknown RSSI. The float metrics that share this marker are compared against it
     * exactly.
     */
    static final int RSSI_INVALID = -127;
    private static final float SNR_INVALID = RSSI_INVALID;
    private static final float CONGESTION_INVALID = -1.0f;
    private static final long MAX_SIGNAL_AGE = 300000L;
    private static final long ONE_DAY = 86400000L;
    /** Key strings for dynamic metric persistence */
    private static final String KEY_PREFIX = "smartconn_";
    private static final String KEY_BLACKLISTED = "_blacklist";
    private static final String KEY_REPORTS = "_badreport";
    private static final String KEY_LAST_BAD = "_lastbadreport";
    private static final String KEY_NETWORK = "_xssid";
    private static final String KEY_RSSI = "_rssi";
    private static final String KEY_REPORTS_TOTAL = "_total_badreport";
    /**
     * Shared by all instances and stays null until setPreferences() is called, which disables all
     * persistence.
     */
    private static SharedPreferences sPreferences = null;
    private static SharedPreferences.Editor sPreferencesEditor = null;
    /** Signal strength thresholds */
    private static Integer sRssiMinThreshold = -75;
    private static Integer sSnrMinThreshold = 13;
    private static Integer sCongestionMaxThreshold = 50;
    /** Network descriptor, for Wifi persistence management */
    ConnectType mConnectType;
    String mSsid;
    String mBssid;
    String mXssid; // This is mBssid for SoftAP, mSsid otherwise
    int mFreq;
    int mNetId;
    /** Network metric data, used to make selection decision based on network characteristics */
    private float mRssiAvg;
    boolean mRssiApprox; // mRssiAvg is an approximation (vs accurate sample)
    float mNoiseAvg;
    float mSnrAvg;
    float mCongestionAvg;
    long mFirstSignalUpdate;
    long mLastSignalUpdate;
    private int mBadReports;
    private long mLastBadReport;
    private long mBlacklistTimeout;

    /**
     * Creates a generic WiFi configuration.
     */
    WifiNetwork() {
        this(ConnectType.DEFAULT);
    }

    /**
     * Creates a WiFi configuration of the given type.
     * @param connectType The type of the configuration
     */
    WifiNetwork(ConnectType connectType) {
        clear();
        mConnectType = connectType;
    }

    /**
     * Creates a copy of the given WiFi configuration.
     * @param config The reference configuration bean.
     */
    WifiNetwork(WifiNetwork config) {
        set(config);
    }

    /**
     * Creates a SoftAP/HomeAP configuration bean with the given parameters.
     * @param connectType The type of the configuration
     * @param bssid The basic service set id (BSSID)
     * @param freq The Wifi signal frequency
     */
    WifiNetwork(ConnectType connectType, String bssid, int freq) {
        this(connectType);
        update(null, bssid, freq);
    }

    /**
     * Updates signal detection threshold
     * @param rssiMin The minimum RSSI value below which a network is not suitable for use
     * @param congestionMax The maximum congestion score above which a network is not suitable for
     *                      use
     * @param snrMin The minimum Signal-to-Noise ratio below which a network is not suitable for use
     */
    static void updateThresholds(Integer rssiMin, Integer congestionMax, Integer snrMin) {
        // A null argument keeps the current threshold.
        sRssiMinThreshold = rssiMin != null ? rssiMin : sRssiMinThreshold;
        sCongestionMaxThreshold =
                congestionMax != null ? congestionMax : sCongestionMaxThreshold;
        sSnrMinThreshold = snrMin != null ? snrMin : sSnrMinThreshold;
    }

    /**
     * Enables persistence of dynamic Wifi network threshold data
     * @param preferences Application shared preferences
     */
    static void setPreferences(SharedPreferences preferences) {
        sPreferences = preferences;
        // preferences must not be null. The single editor is shared by every instance and reused
        // for all writes.
        sPreferencesEditor = sPreferences.edit();
    }

    /**
     * Updates a configuration bean with the given networking parameters.
     * @param ssid Network's advertised name.
     * @param bssid Network's BSSID
     * @param freq The Wifi signal frequency
     */
    final void update(String ssid, String bssid, Integer freq) {
        // Saved because clear() resets the type to DEFAULT.
        ConnectType type = mConnectType;
        // HOMEAP networks are identified by SSID, all other types by BSSID. An empty identifier
        // clears the whole descriptor but keeps the connection type.
        if ((mConnectType == ConnectType.HOMEAP && !TextUtils.isEmpty(ssid))
                || (mConnectType != ConnectType.HOMEAP && !TextUtils.isEmpty(bssid))) {
            // BSSID is lowercased so that later equality checks ignore case.
            bssid = !TextUtils.isEmpty(bssid) ? bssid.toLowerCase() : null;
            // A change of identity drops all metrics and reports inherited from the previous
            // network.
            if ((mConnectType == ConnectType.HOMEAP && !TextUtils.equals(ssid, mSsid))
                    || (mConnectType != ConnectType.HOMEAP && !TextUtils.equals(bssid, mBssid))) {
                clear();
                mConnectType = type;
            }

            mSsid = ssid;
            mBssid = bssid;
            // SoftAP types are keyed by BSSID, all others by SSID. This value is what gets matched
            // against the persisted network.
            mXssid = mConnectType == ConnectType.SOFTAP_5 || mConnectType == ConnectType.SOFTAP_24
                    ? mBssid : mSsid;
            mFreq = (freq != null) ? freq : 0;

            // Check for persisted, dynamic threshold data and load it if we have it. Otherwise
            // reset the persisted data.
            if (sPreferences != null) {
                String storedXssid =
                        sPreferences.getString(KEY_PREFIX + mConnectType.toString() + KEY_NETWORK,
                                "");
                // Persisted blacklist and report data are loaded only when the stored network
                // matches this one. Otherwise the stored counters for this type are reset to zero.
                if (!TextUtils.isEmpty(storedXssid) && !TextUtils.isEmpty(mXssid)
                        && mXssid.equals(storedXssid)) {
                    mBlacklistTimeout =
                            sPreferences.getLong(KEY_PREFIX + mConnectType.toString()
                                    + KEY_BLACKLISTED, 0L);
                    mBadReports = sPreferences.getInt(KEY_PREFIX + mConnectType.toString()
                            + KEY_REPORTS, 0);
                    mLastBadReport =
                            sPreferences.getLong(KEY_PREFIX + mConnectType.toString() + KEY_LAST_BAD,
                                    0L);
                } else {
                    sPreferencesEditor.putLong(KEY_PREFIX + mConnectType.toString()
                            + KEY_BLACKLISTED, 0L);
                    sPreferencesEditor.putInt(KEY_PREFIX + mConnectType.toString()
                            + KEY_REPORTS, 0);
                    sPreferencesEditor.putLong(KEY_PREFIX + mConnectType.toString()
                            + KEY_LAST_BAD, 0L);
                    // commit() writes synchronously, so the reset is on disk before any later
                    // read.
                    sPreferencesEditor.commit();
                }
            }
        } else {
            clear();
            mConnectType = type;
        }
    }

    /**
     * Updates a configuration bean with the given networking parameters.
     * @param ssid Network's advertised name.
     * @param bssid Network's BSSID
     * @param networkId Network's id known to Wifi service.
     * @param freq The Wifi signal frequency
     */
    final void update(String ssid, String bssid, int networkId, int freq) {
        // Boxing selects the Integer overload, which does the identity handling. The network id is
        // set afterwards, so clear() cannot overwrite it.
        update(ssid, bssid, Integer.valueOf(freq));
        mNetId = networkId;
    }

    /**
     * Updates a configuration bean with the given networking parameters.
     * @param ssid Network's advertised name.
     * @param bssid Network's BSSID
     * @param networkId Network's id known to Wifi service.
     * @param freq The Wifi signal frequency
     * @param rssi The Wifi signal strength
     * @param rssiApprox Whether or not rssi is an approximation
     */
    final void update(String ssid, String bssid, int networkId, int freq, int rssi,
            boolean rssiApprox) {
        update(ssid, bssid, networkId, freq);
        // Runs after the identity update, so a change of network restarts the RSSI average.
        updateRssi(rssi, rssiApprox);
    }

    /**
     * Updates this configuration bean with all given networking parameters.
     * @param config Master configuration bean
     */
    final void set(WifiNetwork config) {
        // Copying null resets this descriptor to its cleared defaults.
        if (config == null) {
            clear();
        } else {
            mConnectType = config.mConnectType;
            mXssid = config.mXssid;
            mSsid = config.mSsid;
            mBssid = config.mBssid;
            mNetId = config.mNetId;
            mFreq = config.mFreq;
            mRssiAvg = config.mRssiAvg;
            mRssiApprox = config.mRssiApprox;
            mNoiseAvg = config.mNoiseAvg;
            mSnrAvg = config.mSnrAvg;
            mCongestionAvg = config.mCongestionAvg;
            mFirstSignalUpdate = config.mFirstSignalUpdate;
            mLastSignalUpdate = config.mLastSignalUpdate;
            mBadReports = config.mBadReports;
            mLastBadReport = config.mLastBadReport;
            mBlacklistTimeout = config.mBlacklistTimeout;
        }
    }

    /**
     * Clears and resets this configuration bean.
     */
    final void clear() {
        mConnectType = ConnectType.DEFAULT;
        mXssid = "";
        mSsid = "";
        mBssid = "";
        mNetId = -1;
        mFreq = 0;
        mRssiAvg = RSSI_INVALID;
        mRssiApprox = true;
        mNoiseAvg = 0;
        mSnrAvg = SNR_INVALID;
        mCongestionAvg = CONGESTION_INVALID;
        mFirstSignalUpdate = 0;
        mLastSignalUpdate = 0;
        mBadReports = 0;
        mLastBadReport = 0;
        mBlacklistTimeout = 0;
    }

    /**
     * Updates this configuration bean with the current signal strength and its accuracy. Does not
     * update signal statistics.
     * @param rssi Received Signal Strength Indication
     * @param rssiApprox Whether or not rssi is an approximation
     */
    final void updateRssi(int rssi, boolean rssiApprox) {
        // Averaging continues only when both the stored and the new value are accurate samples.
        // Otherwise it restarts from the new sample. An RSSI_INVALID sample in that case leaves
        // the average invalid.
        mRssiAvg = updateAvg(!mRssiApprox && !rssiApprox ? mRssiAvg : RSSI_INVALID, rssi,
                RSSI_INVALID);
        mRssiApprox = rssiApprox;

        // Now persist, if needed
        if (sPreferencesEditor != null) {
            String storedXssid =
                    sPreferences.getString(KEY_PREFIX + mConnectType.toString() + KEY_NETWORK, "");
            if (!TextUtils.isEmpty(storedXssid) && !TextUtils.isEmpty(mXssid)
                    && mXssid.equals(storedXssid)) {
                sPreferencesEditor.putInt(KEY_PREFIX + mConnectType.toString() + KEY_RSSI,
                                          getRssi());
                // apply() writes asynchronously because RSSI is updated often. Report and
                // blacklist changes use commit() instead.
                sPreferencesEditor.apply();
            } else {
                Utils.dLog(TAG, "updateRssi - can't apply RSSI pref update; "
                        + "no match found for network"
                        + (Utils.isDebuggable()
                            ? "(" + mXssid + " : " + storedXssid + ")"
                            : ""));
            }
        }
    }

    /**
     * Returns the Received Signal Strength Indicator (RSSI)
     * @return RSSI value
     */
    final int getRssi() {
        // The float average is compared exactly against the -127 marker, then rounded to the
        // nearest int.
        return mRssiAvg != RSSI_INVALID ? Math.round(mRssiAvg) : RSSI_INVALID;
    }

    /**
     * Returns validity of the Received Signal Strength Indicator (RSSI)
     * @return Whether or not getRssi() will return a valid value
     */
    final boolean isRssiValid() {
        return getRssi() != RSSI_INVALID;
    }

    /**
     * Returns noise average value
     * @return Noise average
     */
    final int getNoise() {
        // A value of 0 marks noise as unknown.
        return mNoiseAvg != 0 ? Math.round(mNoiseAvg) : 0;
    }

    /**
     * Returns Signal-to-Noise (SNR) value
     * @return SNR value
     */
    final int getSnr() {
        // SNR_INVALID is -127, the same marker used for RSSI.
        return mSnrAvg != SNR_INVALID ? Math.round(mSnrAvg) : (int) SNR_INVALID;
    }

    /**
     * Returns congestion average value
     * @return Congestion average
     */
    final int getCongestion() {
        // CONGESTION_INVALID is -1, so valid congestion scores are expected to be non-negative.
        return mCongestionAvg != CONGESTION_INVALID ? Math.round(mCongestionAvg)
                : (int) CONGESTION_INVALID;
    }

    /**
     * Compares the full descriptor of this configuration with another.
     * @param cfg Network configuration to compare against
     * @return Whether or not the full network descriptor of both objects match
     */
    final boolean isSameNetworkAs(WifiNetwork cfg) {
        // Type, BSSID and frequency must all match, and SSID is compared only for HOMEAP. cfg must
        // not be null.
        return mConnectType == cfg.mConnectType
                && TextUtils.equals(mBssid, cfg.mBssid)
                && mFreq == cfg.mFreq
                && ((mConnectType == ConnectType.HOMEAP
                && TextUtils.equals(mSsid, cfg.mSsid)) || mConnectType != ConnectType.HOMEAP);
    }

    /**
     * Determines if the network is usable based on current signal quality and any bad network
     * reports and blacklisting aggregated from historic data
     * @return Whether or not the network is usable
     */
    final boolean isUsable() {
        // Update signal metrics and history (if needed) before determining overall eligibility
        final long current = System.currentTimeMillis();

        // Run a quick sanity check on blacklist timer and expire it (if needed)
        if (mBlacklistTimeout != 0 && current > mBlacklistTimeout) {
            Utils.dLog(TAG, "isUsable - age out bad network blacklist; clearing");
            mBlacklistTimeout = 0L;
            if (sPreferencesEditor != null) {
                sPreferencesEditor.putLong(KEY_PREFIX + mConnectType.toString() + KEY_BLACKLISTED,
                                           0L);
                sPreferencesEditor.commit();
            }
        }

        // Same idea for error counter + history
        if (mLastBadReport != 0
                && (current < mLastBadReport
                || (mLastSignalUpdate - mFirstSignalUpdate)
                > Math.min(MAX_SIGNAL_AGE * (long) Math.pow(2, mBadReports), ONE_DAY))) {
            Utils.dLog(TAG, "isUsable - age out bad network report; clearing");
            mBadReports = 0;
            mLastBadReport = 0;
            if (sPreferencesEditor != null) {
                sPreferencesEditor.putInt(KEY_PREFIX + mConnectType.toString() + KEY_REPORTS, 0);
                sPreferencesEditor.putLong(KEY_PREFIX + mConnectType.toString() + KEY_LAST_BAD, 0L);
                sPreferencesEditor.commit();
            }
        }

        // And last: current signal details
        if (mLastSignalUpdate != 0
                && (current < mLastSignalUpdate
                || (current - mLastSignalUpdate) > MAX_SIGNAL_AGE)) {
            Utils.dLog(TAG, "isUsable - age out cached signal details; clearing");
            clearSignal();
        }

        // Now perform eligibility check on the supercharged network descriptor
        final int rssi = getRssi();
        final int snr = getSnr();
        final int congestion = getCongestion();
        // An RSSI of RSSI_INVALID (-127) fails the check unless the threshold is -127 or lower, so
        // a network with no RSSI is normally unusable. Unknown SNR and unknown congestion do not
        // block use.
        final boolean isUsable = !TextUtils.isEmpty(mBssid) && mBlacklistTimeout == 0
                && rssi >= sRssiMinThreshold
                && (snr == SNR_INVALID || snr >= sSnrMinThreshold)
                && (congestion == CONGESTION_INVALID || congestion < sCongestionMaxThreshold);
        Utils.dLog(TAG, new StringBuilder()
                .append("isUsable:").append(isUsable)
                .append(" { ").append(mConnectType)
                .append(": RSSI:").append(rssi)
                .append(snr != SNR_INVALID ? " ; SNR:" + snr : "")
                .append(congestion != CONGESTION_INVALID ? " ; congestion:" + congestion : "")
                .append(" ; blacklisted:").append(mBlacklistTimeout != 0)
                .append(
                        mBlacklistTimeout != 0
                                ? " (last bad report:" + mLastBadReport + ")"
                                : "")
                .append(" }")
                .toString());

        return isUsable;
    }

    /**
     * Records a network error report and blacklists the network with an exponential backoff.
     */
    final void reportBadNetwork() {
        // Before leaving, clear current signal details so we can start clean after.
        clearSignal();

        // Determine exponential wait-time for next network use, then blacklist this network until
        // then
        mLastBadReport = System.currentTimeMillis();
        mBadReports++;
        // Exponential backoff of 5 minutes * 2^reports, capped at one day. One report blocks for
        // 10 minutes, two for 20, and eight for 76,800,000 ms. From the ninth report on,
        // 153,600,000 ms exceeds the cap, so the block is one day.
        mBlacklistTimeout = mLastBadReport + Math
                .min(MAX_SIGNAL_AGE * (long) Math.pow(2, mBadReports), ONE_DAY);
        Utils.dLog(TAG,
                "reportBadNetwork - " + mConnectType
                        + " { reports: " + mBadReports + " ; last@: " + mLastBadReport
                        + " ; blacklisted until: " + mBlacklistTimeout
                        + " }");

        // And persist, if possible
        if (sPreferencesEditor != null) {
            String storedXssid =
                    sPreferences.getString(KEY_PREFIX + mConnectType.toString() + KEY_NETWORK, "");
            if (!TextUtils.isEmpty(storedXssid) && !TextUtils.isEmpty(mXssid)
                    && mXssid.equals(storedXssid)) {
                sPreferencesEditor.putInt(KEY_PREFIX + mConnectType.toString() + KEY_REPORTS,
                        mBadReports);
                sPreferencesEditor.putLong(KEY_PREFIX + mConnectType.toString() + KEY_LAST_BAD,
                        mLastBadReport);
                sPreferencesEditor.putLong(KEY_PREFIX + mConnectType.toString() + KEY_BLACKLISTED,
                        mBlacklistTimeout);
            } else {
                Utils.dLog(TAG, "reportBadNetwork - can't apply metric pref update; "
                        + "no match found for network"
                        + (Utils.isDebuggable()
                            ? "(" + mXssid + " : " + storedXssid + ")"
                            : ""));
            }

            // The per-type lifetime total is incremented even when the network does not match the
            // persisted one.
            int totalBad = sPreferences.getInt(KEY_PREFIX + mConnectType.toString()
                    + KEY_REPORTS_TOTAL, 0);
            sPreferencesEditor.putInt(KEY_PREFIX + mConnectType.toString() + KEY_REPORTS_TOTAL,
                    ++totalBad);
            sPreferencesEditor.commit();
        }
    }

    /**
     * Returns the Received Signal Strength Indicator (RSSI) threshold
     * @return RSSI threshold
     */
    static int getRssiMinThreshold() {
        return sRssiMinThreshold;
    }

    /**
     * Updates the network average value
     * @param avg Source average value
     * @param sample New sample for average
     * @param invalid Value marking an invalid average or sample
     * @return New average value
     */
    static float updateAvg(float avg, int sample, int invalid) {
        if (sample != invalid) {
            // Weighted running average where the old value counts twice: avg -60 with sample -72
            // gives (2*-60 + -72)/3 = -64. The first valid sample simply replaces an invalid
            // average, and an invalid sample leaves the average unchanged.
            avg = avg == invalid ? sample : (2 * avg + sample) / 3;
        }
        return avg;
    }

    /**
     * Returns the Signal-to-Noise ratio (SNR) for the RSSI and noise values provided
     * @param rssi Received Signal Strength Indication
     * @param noise Noise
     * @return Signal-to-Noise (SNR) ratio
     */
    static int getSnr(int rssi, int noise) {
        // A noise value of 0 means unknown. For example, rssi -60 with noise -92 gives an SNR of
        // 32.
        return rssi != RSSI_INVALID && noise != 0 ? rssi - noise : (int) SNR_INVALID;
    }

    /**
     * Clears signal-related data
     */
    private void clearSignal() {
        mNoiseAvg = 0;
        mSnrAvg = SNR_INVALID;
        mCongestionAvg = CONGESTION_INVALID;
        mLastSignalUpdate = 0L;
        mFirstSignalUpdate = 0L;
    }
}
