/*
 * Runs a bound Android service that, while one client keeps it enabled, moves the device's wifi
 * between the home access point and one of two soft access points (5 GHz and 2.4 GHz), using
 * key/value info the client pushes through update(). Binder calls take the service lock, record
 * state, and post the real work to a main-thread Handler. Selection may first run a scan, then
 * scores the networks and hands off to updateNetworkConnection. A connect attempt stays
 * "processing" until processConnectResults or a timeout settles it through setConnectState, which
 * then replays any enable, disable, update or cleanup request queued in the meantime. While
 * enabled and settled, a self-rescheduling validation task pings the server and gateway and
 * publishes status and metrics to Settings.System, and shared preferences keep enough state for
 * onCreate to recover after a restart.
 */
package com.amazon.net.smartconnect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SmartConnectInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.android.service.AmazonWifiManager;
import com.amazon.android.service.networkmonitor.AmazonNetworkMonitor;
import com.amazon.connectivitymanager.RemoteServiceStatusCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.Inet6Address;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All mutable state lives in instance fields and is guarded by this instance's monitor. Binder
 * threads, broadcast receivers, Handler runnables and the AsyncTask validation thread all
 * synchronize on SmartConnectService.this before reading or changing it; only the atomic and
 * volatile fields are read without the lock.
 */
public class SmartConnectService extends Service {
    private static final String TAG = SmartConnectService.class.getSimpleName();

    /**
     * Static so BootReceiver can set it before startService creates the instance. onCreate reads
     * it to skip soft AP recovery, to run the cleanup task at once instead of after 15000 ms, and
     * to start a wifi scan, then resets it to false so later creations in the same process behave
     * normally.
     */
    private static boolean sPerformBootSetup = false;

    /**
     * SSIDs, compared after quotes are stripped, that make validateNetwork refuse the network; the
     * check only runs when debug logging is on.
     */
    private final static List<String> CORP_NETWORKS = Arrays.asList("wpa2", "Mobile", "ilaw", "Guest");

    /**
     * Keys left out of the "non-secure" copy of the info that updateInternal writes to Settings
     * and to the log when debug is off. Any key not in this list is written out as plain text, so
     * a new sensitive key must be added here.
     */
    private final static List<String> SMARTCONNINFO_SECURE_KEYS = Arrays.asList("ID",
            "SSID",
            "BSSID",
            "IPADDR",
            "SUBNETADDR",
            "GATEWAYADDR",
            "SOFTAP24SSID",
            "SOFTAP24BSSID",
            "SOFTAP24PASSWORD",
            "SOFTAP50SSID",
            "SOFTAP50BSSID",
            "SOFTAP50PASSWORD",
            "DSN",
            "IPADDRv6",
            "SUBNETADDRv6",
            "GATEWAYADDRv6",
            "DNSADDR",
            "DNSADDRv6");

    /**
     * updateScSelect only consults the system property override when the current mode still equals
     * this default.
     */
    private final static SelectType DEFAULT_SELECT_TYPE = SelectType.AUTO;

    /**
     * Created once by onBind and then reused. A non-null value tells onStartCommand the service
     * has been bound in this process; cleanup(true) drops it.
     */
    private IBinder mBinder;
    private ConnectivityManager mConnectivityManager;
    private PackageManager mPackageManager;
    /**
     * The WIFI_SERVICE object is cast to the extended manager because the code calls fastConnect,
     * getCongestion and getNoise on it as well as the platform methods.
     */
    private AmazonWifiManager mWifiManager;
    /**
     * Atomic so the validation task can read the info outside the lock while it pings. It is only
     * replaced with a new SmartConnectInfo, in onCreate and updateInternal, never edited through
     * this reference.
     */
    private AtomicReference<SmartConnectInfo> mSmartConnectInfo;
    private ContentResolver mContentResolver = null;
    private SharedPreferences mPreferences = null;
    /**
     * One editor is shared by every method, so puts made in one place are flushed by whichever
     * commit or apply runs next; for example, the soft AP BSSID put in updateNetworkConnection
     * goes out with the commit a few lines later.
     */
    private SharedPreferences.Editor mPreferencesEditor = null;
    private boolean mDebug = false;
    /**
     * True between the setup in ensureSetupComplete and cleanup. Every receiver and posted task
     * checks it first and returns when false, because cleanup has by then unregistered the
     * observer and nulled mContentResolver.
     */
    private AtomicBoolean mIsSetupComplete = new AtomicBoolean(false);
    /**
     * Starts true so the first selection pass cannot take the "nothing changed" early return.
     * updateInternal sets it when new info differs; updateNetworkConnection and cleanup clear it.
     */
    private boolean mScInfoChanged = true;
    private Handler mHandler = new Handler();
    /**
     * The enabling client's binder, its death recipient and its uid. The recipient being non-null
     * is what isEnabled tests, and a uid of -1 means no client holds the service.
     */
    private IBinder mCallerBinder = null;
    private IBinder.DeathRecipient mCallerBinderDeathRecipient = null;
    private int mCallerUid = -1;
    /**
     * An update that arrived while a connect was processing, with its caller uid. setConnectState
     * replays it through updateInternal once the connection settles; null means nothing is queued,
     * and a newer update overwrites an older one.
     */
    private int mQueuedUpdateCallerUid = -1;
    private Map<String, String> mQueuedUpdateInfo = null;
    /**
     * Uids of a disable or enable that arrived during a connect, -1 meaning none. setConnectState
     * replays the disable when it settles in the enabled state and the enable when it settles in
     * the disabled state; the enable's binder is kept for linkToDeath.
     */
    private int mQueuedDisableCallerUid = -1;
    private int mQueuedEnableCallerUid = -1;
    private IBinder mQueuedEnableBinder = null;
    /**
     * Created only when the device declares the connectivity_manager feature. The flag follows the
     * service-connected callback, and selection queries the device list only when both hold.
     */
    private com.amazon.connectivitymanager.ConnectivityManager mRemoteDeviceManager;
    private boolean mRemoteDeviceManagerAvail = false;
    /**
     * Set when cleanup is asked for while still enabled or mid-transition. setConnectState posts
     * the cleanup task once it settles disabled and clears the flag.
     */
    private boolean mQueuedCleanup = false;

    // update metrics
    private long mStartEnableTimestamp = 0;
    /**
     * Start times of the latest disable and update. restorePrimaryNetwork and
     * updateWifiNetworkSelection log the elapsed time in debug mode and reset them to 0, so one
     * request is measured once.
     */
    private long mStartDisableTimestamp = 0;
    private long mStartUpdateTimestamp = 0;

    // user selectable override (prop)
    private SelectType mScSelect = DEFAULT_SELECT_TYPE;
    /**
     * Set by updateScSelect when the mode changes. It makes the next selection reconnect even if
     * the chosen type is unchanged, and updateNetworkConnection clears it.
     */
    private boolean mScSelectChanged = false;

    // decision override info
    private ConnectType mConnectType = ConnectType.DEFAULT;
    /**
     * Result of the last selection pass, read by updateNetworkConnection to decide which network
     * to connect.
     */
    private ConnectType mSelectedWifiConnectType = ConnectType.HOMEAP;
    /**
     * The wifi type that last settled while enabled, persisted by ordinal under
     * "smartconn_last_connect". updateWifiNetworkSelection prefers it over a new result to avoid
     * flipping between networks, and every "state change" path resets it to DEFAULT to drop that
     * preference.
     */
    private ConnectType mLastEnabledWifiConnectType = ConnectType.DEFAULT;
    /**
     * Human-readable record of the last decision, mirrored to Settings "smartconn_decision" and
     * appended to the status string while enabled.
     */
    private String mWifiDecisionDetails = "no decision ; use existing ; client:" + mScSelect;

    // wifi scan info
    private BroadcastReceiver mWifiScanResultsReceiver = null;
    /**
     * Non-zero while a scan is outstanding, which is how the scan receiver and the scan timeout
     * know to act. Volatile because the timeout task reads it before taking the lock.
     */
    private volatile long mStartScanTimestamp = 0;
    /**
     * Time of the last non-empty scan. Results count as reusable for 300000 ms; setting it to 0
     * forces the next selection to scan again.
     */
    private volatile long mLastScanResultsTimestamp = 0;
    private volatile long mLastScanResultsCount = 0;
    /**
     * Network ids of temporary hidden-SSID entries added so a scan probes for the soft APs; -1
     * means none added. removeSoftApScanNetworks deletes them when the scan state is cleared.
     */
    private int mScan50NetId = -1;
    private int mScan24NetId = -1;

    // wifi connect info
    private int mSoftApNetId = -1;
    /**
     * True from setConnectingState until processConnectResults or the connect timeout settles the
     * attempt. While true, update, enable, disable and selection requests are queued rather than
     * run. Volatile because the timeout task reads it before locking.
     */
    private volatile boolean mProcessingConnect = false;
    /**
     * BSSID last handled by processConnectResults. NetworkStateChangedReceiver ignores broadcasts
     * carrying this BSSID or the all-zero placeholder, so repeated broadcasts for one connection
     * are handled once.
     */
    private String mProcessedBssid = "00:00:00:00:00:00";
    /**
     * Results of the latest validation run; both are reset by clearConnectionHandlers and at the
     * start of each run.
     */
    private boolean mInternetValidated = false;
    private String mConnectionValidStatus = null;
    /**
     * Seconds between validation runs. Success doubles it up to 30 (5, 10, 20, 30); any failure,
     * and every settled enabled state, set it back to 5.
     */
    private int mConnectionValidationPeriod = 5;
    /**
     * Set after enableInternal or disableInternal posts its work and cleared by setConnectState.
     * cleanup refuses to run while it is set.
     */
    private boolean mPendingStateChange = false;
    /**
     * Session bookkeeping for connect-duration and session-duration events. A session opens on the
     * first settled enabled state and closes when the service settles disabled or on DEFAULT.
     */
    private long mSessionStartTimestamp = 0;
    private int mSessionConnectSwitches = 0;
    private long mConnectStartTimestamp = 0;

    // saved networks
    private WifiNetwork mSoftAp50Network = new WifiNetwork(ConnectType.SOFTAP_5);
    /**
     * Records for the three candidate networks. mPendingNetwork holds the target of an in-flight
     * connect, and mConnectedNetwork is a copy of whatever is currently connected, seeded from the
     * home AP record.
     */
    private WifiNetwork mSoftAp24Network = new WifiNetwork(ConnectType.SOFTAP_24);
    private WifiNetwork mHomeApNetwork = new WifiNetwork(ConnectType.HOMEAP);
    private WifiNetwork mPendingNetwork = new WifiNetwork();
    private WifiNetwork mConnectedNetwork = new WifiNetwork(mHomeApNetwork);

    /**
     * Watches the debug and select settings registered by ensureSetupComplete. On a select-mode
     * change it drops the remembered last type and posts a selection pass, unless an update is
     * queued, since replaying that update posts a selection anyway.
     */
    private ContentObserver mContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            synchronized (SmartConnectService.this) {
                if (! mIsSetupComplete.get()) {
                    Utils.dLog(TAG, "mContentObserver.onChange - not setup (no client bound); skipping");
                    return;
                }
                mDebug = Utils.updateDebugState(mContentResolver);

                // check for network selection changes
                Utils.dLog(TAG, "mContentObserver.onChange - check for settings updates");
                int oldScSelectIndex = mScSelect.ordinal();
                if (updateScSelect()) {
                    Utils.dLog(TAG, "mContentObserver.onChange - update network selection using new select choice ("
                            + oldScSelectIndex + " -> " + mScSelect.ordinal() + ")");
                    if (mQueuedUpdateInfo == null) {
                        // clear last connection type on state change, resetting algorithmic preference
                        mLastEnabledWifiConnectType = ConnectType.DEFAULT;
                        mPreferencesEditor.putInt("smartconn_last_connect", mLastEnabledWifiConnectType.ordinal());
                        mPreferencesEditor.commit();

                        Utils.dLog(TAG, "mContentObserver.onChange - post internal update to handle selection change");
                        mHandler.post(mRequestNetworkSelectionUpdateTask);
                    }
                }
            }
        }
    };

    // kick off a post to update the network selection, i.e. if there is new scinfo (update)
    private Runnable mRequestNetworkSelectionUpdateTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SmartConnectService.this) {
                if (! mIsSetupComplete.get()) {
                    Utils.dLog(TAG, "mRequestNetworkSelectionUpdateTask runnable - not setup (no client bound); skipping");
                    return;
                }
                requestNetworkSelectionUpdate();
            }
        }
    };

    // clean up resources when service / client unbinds
    private Runnable mCleanupTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SmartConnectService.this) {
                cleanup(false);
            }
        }
    };

    // scan results timed out, process any results available to force
    // (manual) update and apply the latest results, as well as clean up
    private Runnable mScanResultsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (! mIsSetupComplete.get()) {
                Utils.dLog(TAG, "mScanResultsTimeoutTask - not setup (no client bound); skipping");
                return;
            }
            synchronized (SmartConnectService.this) {
                Utils.dLog(TAG, "mScanResultsTimeoutTask - wait for scan results timeout (10000ms)");

                if (mStartScanTimestamp != 0) {
                    Utils.dLog(TAG, "mScanResultsTimeoutTask - use available / previous scan results instead");
                    updateWifiNetworkSelection();
                }
            }
        }
    };

    // throw the connectivity checking into an async task
    private Runnable mConnectionValidationAsyncTask = new Runnable() {
        @Override
        public void run() {
            AsyncTask.execute(mConnectionValidationTask);
        }
    };

    // validate internet and server connectivity once connected
    private Runnable mConnectionValidationTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SmartConnectService.this) {
                if (! mIsSetupComplete.get()) {
                    Utils.dLog(TAG, "mConnectionValidationTask - not setup (no client bound); skipping");
                    return;
                }
                // Removing both pending posts keeps a single validation chain alive even when
                // receivers and callbacks trigger extra runs.
                mHandler.removeCallbacks(mConnectionValidationTask);
                mHandler.removeCallbacks(mConnectionValidationAsyncTask);
                mInternetValidated = false;
                mConnectionValidStatus = null;
                if (isDisabled() || mProcessingConnect) {
                    return;
                }
                Utils.dLog(TAG, "mConnectionValidationTask - validate internet and server connection");

                Network currentNetwork = null;
                // Takes the first Network reported as connected; the same search is used by
                // validateNetwork and updateStatusDetails.
                for (Network network : mConnectivityManager.getAllNetworks()) {
                    if (mConnectivityManager.getNetworkInfo(network).isConnected()) {
                        currentNetwork = network;
                        break;
                    }
                }
                NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
                // With no connected network the run retries in 5000 ms without pinging and without
                // touching the backoff period.
                if (currentNetwork == null || activeNetInfo == null || ! activeNetInfo.isConnected()) {
                    Utils.dLog(TAG, "mConnectionValidationTask - no active network; reschedule connection validation");
                    mHandler.postDelayed(mConnectionValidationAsyncTask, 5000);
                    return;
                }

                // internet validation from network capabilities and network monitor
                NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(currentNetwork);
                if (capabilities != null) {
                    // Internet counts as validated only when the platform marks the network both
                    // INTERNET-capable and VALIDATED, or, on devices with the monitor feature,
                    // when the monitor's last known state is CONNECTED; either source is enough.
                    mInternetValidated |= capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                } else {
                    Utils.dLog(TAG, "mConnectionValidationTask - no network capabilities found");
                }
                if (mPackageManager.hasSystemFeature("com.fireos.sdk.amazon_network_monitor")) {
                    AmazonNetworkMonitor.getCurrentConnectivity(SmartConnectService.this, null, null, 1000L);
                    mInternetValidated |= (AmazonNetworkMonitor.getLastKnownConnectionState(SmartConnectService.this)
                            == AmazonNetworkMonitor.ConnectionState.CONNECTED);
                }
            }

            // The pings run outside the lock so blocking network I/O never holds the service
            // monitor; the info is read through the atomic reference for the same reason. Only a
            // server ping result of 0 or more counts as success, and that value is reported as a
            // round-trip time in ms.
            int serverPingRtt = -1;

            boolean serverValidated = false;
            SmartConnectInfo scInfo = mSmartConnectInfo.get();
            if (scInfo != null) {
                String ipAddr = scInfo.get("IPADDR");
                if (! TextUtils.isEmpty(ipAddr)) {
                    serverPingRtt = Utils.ping(ipAddr, true);
                    serverValidated = serverPingRtt >= 0;
                    if (! serverValidated) {
                        Log.i(TAG, "mConnectionValidationTask - failure to ping server" + (mDebug ? " (" + ipAddr + ")" : ""));
                    }
                } else {
                    Utils.dLog(TAG, "mConnectionValidationTask - no server address found");
                }
                // The gateway ping is only logged and does not affect the status.
                String gatewayAddr = scInfo.get("GATEWAYADDR");
                if (! TextUtils.isEmpty(gatewayAddr)) {
                    boolean gatewayValid = Utils.ping(gatewayAddr, false) >= 0;
                    if (! gatewayValid) {
                        Log.i(TAG, "mConnectionValidationTask - failure to ping gateway"+ (mDebug ? " (" + gatewayAddr + ")" : ""));
                    }
                } else {
                    Utils.dLog(TAG, "mConnectionValidationTask - no gateway address found");
                }
            } else {
                Utils.dLog(TAG, "mConnectionValidationTask - no SC info available; can't validate server");
            }

            // Setup is checked again because cleanup may have run while the pings were in flight.
            synchronized (SmartConnectService.this) {
                if (! mIsSetupComplete.get()) {
                    Utils.dLog(TAG, "mConnectionValidationTask - not setup (no client bound); skipping rest");
                    return;
                }

                // Status examples: server reachable and internet validated gives "validated
                // (23ms)"; server reachable only gives "offline (23ms)"; server unreachable leaves
                // it null, even if internet is validated, and nothing is appended.
                mConnectionValidStatus = null;
                if (serverValidated && mInternetValidated) {
                    mConnectionValidStatus = "validated";
                } else if (serverValidated) {
                    mConnectionValidStatus = "offline";
                }
                if (! TextUtils.isEmpty(mConnectionValidStatus)) {
                    mConnectionValidStatus += " (" + serverPingRtt + "ms)";
                }
                updateStatusDetails(mConnectionValidStatus);

                // re-evaluate the network later when the connection has problems
                if ((! isEthernetConnected(mConnectivityManager.getActiveNetworkInfo()) && ! mConnectedNetwork.isUsable()) ||
                        TextUtils.isEmpty(mConnectionValidStatus)) {
                    Utils.dLog(TAG, "mConnectionValidationTask - connection has problems; post delayed update to re-evaluate");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dLog(TAG, "mConnectionValidationTask runnable - handle re-evaluation of network as needed");
                            synchronized (SmartConnectService.this) {
                                if (! mIsSetupComplete.get()) {
                                    Utils.dLog(TAG, "mConnectionValidationTask runnable - not setup (no client bound); skipping");
                                    return;
                                }
                                if ((! isEthernetConnected(mConnectivityManager.getActiveNetworkInfo()) && ! mConnectedNetwork.isUsable()) ||
                                        TextUtils.isEmpty(mConnectionValidStatus)) {
                                    // clear last connection type on state change, resetting algorithmic preference
                                    mLastEnabledWifiConnectType = ConnectType.DEFAULT;
                                    mPreferencesEditor.putInt("smartconn_last_connect", mLastEnabledWifiConnectType.ordinal());
                                    mPreferencesEditor.commit();
                                    mHandler.post(mRequestNetworkSelectionUpdateTask);
                                }
                            }
                        }
                    }, 30000);
                }

                // re-evaluate the found network periodically (based on connection status)
                if (! TextUtils.isEmpty(mConnectionValidStatus)) {
                    mConnectionValidationPeriod *= 2;
                    if (mConnectionValidationPeriod > 30) {
                        mConnectionValidationPeriod = 30;
                    }
                } else {
                    mConnectionValidationPeriod = 5;
                }
                Utils.dLog(TAG, "mConnectionValidationTask - schedule next connection validation check ("
                        + mConnectionValidationPeriod + "s)");
                mHandler.postDelayed(mConnectionValidationAsyncTask, mConnectionValidationPeriod * 1000);
            }
        }
    };

    // force timeout on connection switch with manual cleanup
    private Runnable mConnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (! mIsSetupComplete.get()) {
                Utils.dLog(TAG, "mConnectTimeoutTask - not setup (no client bound); skipping");
                return;
            }
            synchronized (SmartConnectService.this) {
                int timeout = 10000;
                if (isAutoJoinConnecting()) {
                    timeout = 15000;
                }
                Utils.dLog(TAG, "mConnectTimeoutTask - connect processing timeout (" + timeout + "ms)");

                if (mProcessingConnect) {
                    // update connection state handling
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    String bssid = wifiInfo.getBSSID();
                    int netId = wifiInfo.getNetworkId();

                    boolean connected = isWifiConnected(mConnectivityManager.getActiveNetworkInfo());

                    if (isPendingConnectionMatch(connected, netId, bssid)) {
                        Utils.dLog(TAG, "mConnectTimeoutTask - already connected to pending network; update state");
                        processConnectResults(true, netId, bssid);
                    } else if (! isAutoJoinConnecting()) {
                        String recoveryType = isSoftApConnecting() ? "soft AP switch" : "home AP restore";
                        String log = "mConnectTimeoutTask - " + recoveryType + " failure; update state";
                        Log.e(TAG, log);
                        processConnectResults(false, -1, "00:00:00:00:00:00");
                    } else {
                        String log = "mConnectTimeoutTask - auto-join not done (assume it will complete); update state";
                        Log.i(TAG, log);
                        processConnectResults(false, -1, "00:00:00:00:00:00");
                    }
                }
            }
        }
    };

    /**
     * Binder surface for the client. Each call checks the caller's permission before any state
     * changes, then delegates with the binder caller's uid, which is what the single-client checks
     * compare.
     */
    public class ISmartConnectServiceBinder extends ISmartConnectService.Stub {
        @Override
        public boolean update(Map info) {
            Utils.dLog(TAG, "update");
            enforcePermission();
            return updateInternal(info, getCallingUid());
        }
        @Override
        public boolean enable(IBinder binder) {
            Utils.dLog(TAG, "enable");
            enforcePermission();
            return enableInternal(binder, getCallingUid());
        }
        @Override
        public boolean disable() {
            Utils.dLog(TAG, "disable");
            enforcePermission();
            return disableInternal(getCallingUid());
        }
    } // ISmartConnectServiceBinder

    /**
     * Throws SecurityException, which propagates back to the remote caller, when the calling
     * process lacks the permission.
     */
    private void enforcePermission() {
        if (checkCallingPermission("com.amazon.permission.AMAZON_WIFI_MANAGER") != PackageManager.PERMISSION_GRANTED) {
            String log = "enforcePermission failed on com.amazon.permission.AMAZON_WIFI_MANAGER";
            Log.e(TAG, log);
            throw new SecurityException("Permission required for com.amazon.permission.AMAZON_WIFI_MANAGER");
        }
    }

    /**
     * Registered by setConnectState in one of two forms: while connecting it hears only
     * NETWORK_STATE_CHANGED; while enabled and settled it also hears CONNECTIVITY_ACTION and,
     * where supported, the monitor's up/down actions. clearConnectionHandlers unregisters the
     * previous instance first, so at most one is registered.
     */
    private BroadcastReceiver mNetworkStateChangedReceiver = null;
    private class NetworkStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (! mIsSetupComplete.get()) {
                Utils.dLog(TAG, "NetworkStateChangedReceiver - not setup (no client bound); skipping");
                return;
            }
            synchronized (SmartConnectService.this) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                // A monitor up/down event only triggers a validation run when enabled, settled,
                // and the monitor's state differs from the cached validation result.
                if (mPackageManager.hasSystemFeature("com.fireos.sdk.amazon_network_monitor") &&
                        (action.equals("com.amazon.tv.networkmonitor.INTERNET_DOWN") ||
                                action.equals("com.amazon.tv.networkmonitor.INTERNET_UP"))) {
                    if ((! isDisabled()) && (! mProcessingConnect)) {
                        AmazonNetworkMonitor.ConnectionState connectionState = AmazonNetworkMonitor.getLastKnownConnectionState(SmartConnectService.this);
                        boolean internetValidated = (connectionState == AmazonNetworkMonitor.ConnectionState.CONNECTED);
                        if (mInternetValidated != internetValidated) {
                            Utils.dLog(TAG, "NetworkStateChangedReceiver - handle " + action + "; trigger validation check");
                            mHandler.post(mConnectionValidationAsyncTask);
                        }
                    }
                } else {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    boolean isEthernetOnlyActiveNetwork = isEthernetActiveNetwork(mConnectivityManager.getActiveNetworkInfo());

                    // A disconnect matters here only for the transport in use: ethernet lost while
                    // the mode is ETHERNET, or wifi lost in a non-ethernet mode while ethernet is
                    // the active network. Either case goes through processConnectResults as a lost
                    // connection.
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && (networkInfo != null)) {
                        int type = networkInfo.getType();
                        if ((! networkInfo.isConnected()) &&
                                (((mConnectType == ConnectType.ETHERNET) && (type == ConnectivityManager.TYPE_ETHERNET)) ||
                                        ((mConnectType != ConnectType.ETHERNET) && (type == ConnectivityManager.TYPE_WIFI) && isEthernetOnlyActiveNetwork))) {
                            Utils.dLog(TAG, "NetworkStateChangedReceiver - handle " + action + "; update " + networkInfo.getTypeName() + " connected state (" + networkInfo.isConnected() + ")");
                            processConnectResults(false, -1, "00:00:00:00:00:00");
                        }
                    } else if ((! isEthernetOnlyActiveNetwork) && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) && (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                        // get current network info
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        String bssid = wifiInfo.getBSSID();
                        int netId = wifiInfo.getNetworkId();
                        int freq;
                        String xssid;

                        boolean connected = false;
                        boolean disconnected = false;

                        // Skipped when the BSSID is the all-zero placeholder (not ready) or equals
                        // mProcessedBssid (already handled).
                        if (TextUtils.equals(bssid, "00:00:00:00:00:00") ||
                                TextUtils.equals(bssid, mProcessedBssid)) {
                            // not ready, or unchanged network
                        } else {
                            freq = wifiInfo.getFrequency();
                            xssid = Utils.stripQuotes(wifiInfo.getSSID());
                            String pendingXssid = mPendingNetwork.mXssid;
                            int pendingNetId = mPendingNetwork.mNetId;

                            // Only the fully CONNECTED and fully DISCONNECTED states are acted on;
                            // intermediate states such as authenticating leave both flags false.
                            if ((networkInfo.getState() == NetworkInfo.State.CONNECTED) && (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)) {
                                Utils.dLog(TAG, "NetworkStateChangedReceiver - connected to network " + netId + " (" + xssid + " @ " + freq + " ; BSSID:" + bssid + ") - pending netId:" + pendingNetId + " ; pending netXssid:" + pendingXssid);
                                connected = true;
                            } else if ((networkInfo.getState() == NetworkInfo.State.DISCONNECTED) && (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)) {
                                Utils.dLog(TAG, "NetworkStateChangedReceiver - disconnected from network " + netId + " (" + xssid + " @ " + freq + " ; BSSID:" + bssid + ") - pending netId:" + pendingNetId + " ; pending netXssid:" + pendingXssid);
                                disconnected = true;
                            }
                        }

                        if (connected || disconnected) {
                            processConnectResults(connected, netId, bssid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered only while a scan is outstanding. The first SCAN_RESULTS_AVAILABLE broadcast runs
     * selection, which calls clearScanState and unregisters this receiver, so later broadcasts are
     * not seen.
     */
    private class WifiScanResultsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (! mIsSetupComplete.get()) {
                Utils.dLog(TAG, "WifiScanResultsReceiver - not setup (no client bound); skipping");
                return;
            }
            synchronized (SmartConnectService.this) {
                String action = intent.getAction();
                if ((action == null) || ! action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    return;
                }
                if (mStartScanTimestamp != 0) {
                    Utils.dLog(TAG, "WifiScanResultsReceiver - processing scan results to update wifi network selection");
                    updateWifiNetworkSelection();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    //   Service setup and Activity binding                      //
    ///////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // Runs on each creation of the service: it gets the system services, restores the
        // persisted info, decision and connection state, either keeps the current network or
        // starts restoring the home AP, and schedules a cleanup that a bind cancels.
        mConnectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (AmazonWifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mPackageManager = getApplicationContext().getPackageManager();
        mSmartConnectInfo = new AtomicReference<>();
        mContentResolver = getContentResolver();
        mPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        mPreferencesEditor = mPreferences.edit();
        // Gives WifiNetwork the same preferences file this service uses for its smartconn_ keys.
        WifiNetwork.setPreferences(mPreferences);
        if (mPackageManager.hasSystemFeature("com.fireos.sdk.connectivity_manager")) {
            mRemoteDeviceManager = new com.amazon.connectivitymanager.ConnectivityManager(getApplicationContext(), new RemoteServiceStatusCallback() {
                @Override
                public void onRemoteServiceConnected(boolean connected) {
                    mRemoteDeviceManagerAvail = connected;
                }
            });
        }
        // Setup comes first so the settings observers are registered and the select mode is read
        // before the restore logic uses mScSelect.
        ensureSetupComplete(true);

        mDebug = Utils.updateDebugState(mContentResolver);

        Utils.dLog(TAG, "onCreate - creating");

        // restore last SmartConnect info from prefs
        Map<String, String> mapInfo = new HashMap<>();
        String scinfo = mPreferences.getString("smartconn_scinfo", null);
        if (! TextUtils.isEmpty(scinfo)) {
            String[] subStrs = scinfo.substring(1).split("\\s");
            int idx;
            for (String subStr : subStrs) {
                idx = subStr.indexOf('=');
                if (idx > 0) {
                    mapInfo.put(subStr.substring(0, idx), subStr.substring(idx + 1, subStr.length() - 1));
                }
            }
        }
        // The info reference is never null after this point; with no saved string it holds an
        // empty map.
        mSmartConnectInfo.set(new SmartConnectInfo(mapInfo));
        mWifiDecisionDetails = Settings.System.getString(mContentResolver, "smartconn_decision");
        if ((mWifiDecisionDetails == null) || (mSmartConnectInfo.get() == null)) {
            mWifiDecisionDetails = "no decision ; use existing ; client:" + mScSelect;
            Settings.System.putString(mContentResolver, "smartconn_decision", mWifiDecisionDetails);
        }

        // restore last connect type / soft AP / home AP network info from prefs
        mLastEnabledWifiConnectType = ConnectType.values()[mPreferences.getInt("smartconn_last_connect",
                ConnectType.DEFAULT.ordinal())];

        if (isWifiConnected(mConnectivityManager.getActiveNetworkInfo())) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            int freq = wifiInfo.getFrequency();
            int netId = wifiInfo.getNetworkId();
            int rssi = wifiInfo.getRssi();
            String softApBssid = mPreferences.getString("smartconn_softap_bssid", "");
            // Recovery case: wifi is still on the soft AP whose BSSID was persisted when the
            // switch was made, and this is not a boot start. The home AP record is rebuilt from
            // the saved id, SSID and frequency with the minimum-threshold RSSI, flagged the same
            // way processScanResults flags estimated values.
            if (! sPerformBootSetup && ! TextUtils.isEmpty(softApBssid) &&
                    ! TextUtils.equals(softApBssid, "00:00:00:00:00:00") &&
                    TextUtils.equals(softApBssid, wifiInfo.getBSSID())) {
                mHomeApNetwork.update(mPreferences.getString("smartconn_homeap_ssid", ""),
                        null,
                        mPreferences.getInt("smartconn_homeap_netid", -1),
                        mPreferences.getInt("smartconn_homeap_freq", 0),
                        WifiNetwork.getRssiMinThreshold(), true);

                // The band of the current connection decides which soft AP record is rebuilt; then
                // marking it connecting and immediately processing a success puts the service in
                // the settled soft AP state.
                if (Utils.is5GHz(freq)) {
                    mSelectedWifiConnectType = ConnectType.SOFTAP_5;
                    mSoftAp50Network.update(null, softApBssid, netId, freq, rssi, false);
                } else {
                    mSelectedWifiConnectType = ConnectType.SOFTAP_24;
                    mSoftAp24Network.update(null, softApBssid, netId, freq, rssi, false);
                }
                setConnectingState(mSelectedWifiConnectType == ConnectType.SOFTAP_5 ? mSoftAp50Network : mSoftAp24Network);

                processConnectResults(true, netId, softApBssid);

                Log.i(TAG, "onCreate - restored previous (and existing) soft AP network state");
            } else {
                // Otherwise the current wifi connection is taken as the home AP.
                mHomeApNetwork.update(Utils.stripQuotes(wifiInfo.getSSID()),
                        wifiInfo.getBSSID(),
                        netId,
                        freq,
                        rssi, false);
            }
        }

        // No client has enabled the service yet, so a recovered soft AP connection is switched
        // back to the home AP rather than kept.
        if (isSoftApConnected()) {
            Utils.dLog(TAG, "onCreate - restore primary network (home AP)");
            restorePrimaryNetwork();
        } else {
            Utils.dLog(TAG, "onCreate - using existing wifi connection (home AP)");
            setConnectedState(ConnectType.DEFAULT);
        }

        // post a cleanup to be ignored (assuming bind) or executed (unbound)
        mHandler.postDelayed(mCleanupTask, sPerformBootSetup ? 0 : 15000);

        // After boot a scan starts now so results exist by the time a client asks for a selection.
        if (sPerformBootSetup) {
            if (! mWifiManager.startScan()) {
                Utils.dLog(TAG, "onCreate - start scan failed");
            }
            sPerformBootSetup = false;
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Utils.dLog(TAG, "onStartCommand - starting");
        int ret = START_STICKY;
        mContentResolver = getContentResolver();
        if ((mBinder == null) && TextUtils.isEmpty(Settings.System.getString(mContentResolver, "smartconn_last_update"))) {
            Utils.dLog(TAG, "onStartCommand - service not used before; stopping until needed");
            ret = START_NOT_STICKY;
            stopSelf();
        }

        return ret;
    }

    // return service binder interface; client is bound to service
    @Override
    public synchronized IBinder onBind(Intent intent) {
        Utils.dLog(TAG, "onBind - bind");
        if (mBinder == null) {
            mBinder = new ISmartConnectServiceBinder();
            Log.i(TAG, "onBind - new binder for clients");
        } else {
            Utils.dLog(TAG, "onBind - mBinder already exists");
        }
        ensureSetupComplete(true);
        Utils.dLog(TAG, "onBind - ensure service started also");
        Intent startServiceIntent = new Intent(getApplicationContext(), SmartConnectService.class);
        startService(startServiceIntent);
        return mBinder;
    }

    /**
     * Reached because onUnbind returns true; re-running setup cancels a cleanup still pending from
     * the unbind.
     */
    @Override
    public synchronized void onRebind(Intent intent) {
        Utils.dLog(TAG, "onRebind - rebind");
        ensureSetupComplete(true);
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        Utils.dLog(TAG, "onUnbind - unbind");
        if (! isDisabled()) {
            Log.i(TAG, "unbinding - ensure disabled");
            disableInternal(mCallerUid);
        }
        Utils.dLog(TAG, "onUnbind - post request to handle cleanup");
        mHandler.post(mCleanupTask);

        return true;
    }

    @Override
    public synchronized void onDestroy() {
        Utils.dLog(TAG, "onDestroy - cleanup");
        cleanup(true);
    }

    ///////////////////////////////////////////////////////////////
    //   Service logic and implementation                        //
    ///////////////////////////////////////////////////////////////

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        Utils.dLog(TAG, "dump - dump state");
        ensureSetupComplete(false);
        pw.println("-> status details { " + Settings.System.getString(mContentResolver, "smartconn_status") + " }");
        pw.println("-> decision details { " + mWifiDecisionDetails + " }");
        SmartConnectInfo scinfo = mSmartConnectInfo.get();
        if (scinfo != null) {
            // The full info is printed only in debug mode; otherwise the non-secure copy saved by
            // updateInternal is shown.
            pw.print("-> scinfo @("+ Settings.System.getString(mContentResolver, "smartconn_last_update") + ") { ");
            if (mDebug) {
                pw.print(scinfo);
            } else {
                pw.print(Settings.System.getString(mContentResolver, "smartconn_nonsecure_info"));
            }
            pw.println(" }");
        }
        if (mDebug) {
            pw.println("-> select mode: " + mScSelect);
            pw.println("-> wifi verbose logging: " + Settings.System.getString(mContentResolver, "wifi_verbose_logging_enabled"));
            pw.println("-> verbose logging: " + Settings.System.getString(mContentResolver, "smartconn_verbose_logging"));
        }
        pw.println("-> metrics:");
        pw.println("    -> select: " + Settings.System.getString(mContentResolver, "smartconn_select_metrics"));
        pw.println("    -> connect: " + Settings.System.getString(mContentResolver, "smartconn_connect_metrics"));
        pw.println("    -> soft AP 5G:" + Settings.System.getString(mContentResolver, "smartconn_" + ConnectType.SOFTAP_5 + "_metrics"));
        pw.println("    -> soft AP 2.4G:" + Settings.System.getString(mContentResolver, "smartconn_" + ConnectType.SOFTAP_24 + "_metrics"));
        pw.println("    -> home AP:" + Settings.System.getString(mContentResolver, "smartconn_" + ConnectType.HOMEAP + "_metrics"));

        pw.println("-> cached recovery prefs:");
        if (mDebug) {
            pw.println("    -> scinfo: " + mPreferences.getString("smartconn_scinfo", ""));
        }
        String prefValue = mPreferences.getString("smartconn_softap_bssid", "");
        // Saved identifiers are hashed unless debug logging is on.
        pw.println("    -> soft AP bssid: " + (mDebug ? prefValue : Utils.privacyHash(prefValue)));
        prefValue = mPreferences.getString("smartconn_homeap_ssid", "");
        pw.println("    -> home AP ssid: " + (mDebug ? prefValue : Utils.privacyHash(prefValue)));
        pw.println("    -> home AP netid: " + mPreferences.getInt("smartconn_homeap_netid", -1));
        pw.println("    -> home AP freq: " + mPreferences.getInt("smartconn_homeap_freq", 0));
    }

    /**
     * Stores new info and posts a selection pass. A second client is rejected while one holds the
     * service, and the update is queued while a connect is in flight. Returns true when the info
     * was accepted or queued, false on rejection.
     */
    private synchronized boolean updateInternal(Map<String, String> updateInfo, int callerUid) {
        mStartUpdateTimestamp = System.currentTimeMillis();

        String log = "updateInternal - SC info: " + updateInfo + " uid: " + callerUid;
        Utils.dLog(TAG, log);

        // The queue is cleared first; when setConnectState replays a queued update it passes those
        // same values in as arguments, so nothing is lost.
        mQueuedUpdateInfo = null;
        mQueuedUpdateCallerUid = -1;
        // While enabled by another uid the update is refused, unless a disable is already queued,
        // in which case the holder is about to leave.
        if (isEnabled() && (mQueuedDisableCallerUid == -1) && (callerUid != mCallerUid)) {
            Log.e(TAG, "updateInternal failure - only one client allowed: " + mCallerUid);
            return false;
        }

        ensureSetupComplete(true);

        // always save update timestamp
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy_hh:mm:ssaa_z");
        Date curDate = new Date();
        String curTimeStamp = dateFormat.format(curDate);
        Settings.System.putString(mContentResolver, "smartconn_last_update", curTimeStamp);
        // always save raw scinfo
        if (updateInfo != null) {
            mPreferencesEditor.putString("smartconn_scinfo", updateInfo.toString());
            mPreferencesEditor.commit();
        }

        // queue the update while processing a connection
        if (mProcessingConnect) {
            Utils.dLog(TAG, "updateInternal - processing another request; queue update");
            mQueuedUpdateInfo = updateInfo;
            mQueuedUpdateCallerUid = callerUid;

            return true;
        }

        // Info must carry this fixed ID value or it is rejected. Null info is accepted and becomes
        // an empty map, which replaces the current info.
        if ((updateInfo != null) && ! "78758AUS13180A".equals(updateInfo.get("ID"))) {
            Log.e(TAG, "updateInternal failed - invalid ID: " + updateInfo.get("ID"));
            return false;
        }
        if (updateInfo == null) {
            updateInfo = new HashMap<>();
        }

        Map<String, String> curInfoMap = null;
        String curTimeStampStr = null;
        SmartConnectInfo curInfo = mSmartConnectInfo.get();
        if (curInfo != null) {
            curInfoMap = curInfo.getAll();
        }
        // TIMESTAMP is removed from both maps so a change in timestamp alone does not count as new
        // info.
        if (curInfoMap != null) {
            curTimeStampStr = curInfoMap.remove("TIMESTAMP");
        }

        String timeStampStr = updateInfo.remove("TIMESTAMP");
        // When enabled and both timestamps parse with the same pattern, their difference in ms is
        // recorded as an info-latency event; a parse failure or zero difference records nothing.
        if (isEnabled() && !TextUtils.isEmpty(curTimeStampStr) && !TextUtils.isEmpty(timeStampStr)) {
            long updateLatency = 0;
            dateFormat = new SimpleDateFormat("MM/dd/yy_hh:mm:ssaa_z");
            Date curTimeStampDate = null;
            Date timeStampDate = null;
            try {
                curTimeStampDate = dateFormat.parse(curTimeStampStr);
                timeStampDate = dateFormat.parse(timeStampStr);
            } catch (ParseException e) {
                String msg = "updateInternal - exception parsing timestamps - " + e;
                Utils.dLog(TAG, msg);
            }
            if ((curTimeStampDate != null) && (timeStampDate != null)) {
                updateLatency = timeStampDate.getTime() - curTimeStampDate.getTime();
            }
            if (updateLatency != 0) {
                KdmRecorder.record(KdmRecorder.createEvent("wifiKDM", "wifi-sc-info-duration", updateLatency, "ms"));
            }
        }

        mScInfoChanged = false;
        // Runs when the maps differ.
        if ((curInfoMap == null) || ! updateInfo.equals(curInfoMap)) {

            StringBuilder update = new StringBuilder();
            for (Map.Entry<String, String> entry : updateInfo.entrySet()) {
                if (! SMARTCONNINFO_SECURE_KEYS.contains(entry.getKey())) {
                    if (! TextUtils.isEmpty(update)) {
                        update.append(" ");
                    }
                    update.append(entry.getKey() + "=" + entry.getValue());
                }
            }
            String updateInfoPrint = mDebug ? updateInfo.toString() : "(non-secure) {" + update.toString() + "}";
            Log.i(TAG, "updateInternal - change in SCInfo @(" + curTimeStamp + ") SC info " + updateInfoPrint);
            Settings.System.putString(mContentResolver, "smartconn_nonsecure_info", update.toString());
            String curInfoPrint = curInfo == null ? "{null}" : String.valueOf(curInfoMap);
            log = "updateInternal - current SCInfo " + curInfoPrint;
            Utils.dLog(TAG, log);

            // restore the timestamp and save the new SC info
            if (timeStampStr != null) {
                updateInfo.put("TIMESTAMP", timeStampStr);
            }
            mSmartConnectInfo.set(new SmartConnectInfo(updateInfo));
            mScInfoChanged = true;
        }

        Utils.dLog(TAG, "updateInternal - post request to update network selection with latest info");
        // A selection pass is posted even when nothing changed; requestNetworkSelectionUpdate then
        // returns early if the cached state is still valid.
        mHandler.post(mRequestNetworkSelectionUpdateTask);
        return true;
    }

    /**
     * Makes the binder's owner the single client and posts a connection update. Repeat calls from
     * the owner succeed without effect, other callers are refused, and calls during a connect are
     * queued.
     */
    private synchronized boolean enableInternal(IBinder binder, int callerUid) {
        mStartEnableTimestamp = System.currentTimeMillis();

        String log = "enableInternal - binder: " + binder + " uid: " + callerUid;
        Utils.dLog(TAG, log);

        mQueuedEnableCallerUid = -1;
        mQueuedEnableBinder = null;
        if (isEnabled()) {
            String stateLog = "enableInternal - already " + ((! mPendingStateChange && ! mProcessingConnect) ? "enabled" : "being enabled");
            Utils.dLog(TAG, stateLog);
            // With no disable pending, the owner's repeat enable is a no-op and any other uid
            // fails. If the owner has a disable queued, cancelling that disable is enough to stay
            // enabled.
            if (mQueuedDisableCallerUid == -1) {
                if (callerUid != mCallerUid) {
                    Log.e(TAG, "enableInternal failure - only one client allowed: " + mCallerUid);
                    return false;
                }
                return true;
            }
            if (callerUid == mQueuedDisableCallerUid) {
                Utils.dLog(TAG, "enableInternal - skip pending disable and re-enable");
                mQueuedDisableCallerUid = -1;
                return true;
            }
        }

        if (mProcessingConnect) {
            Utils.dLog(TAG, "enableInternal - processing another request; queue enable");
            mQueuedEnableCallerUid = callerUid;
            mQueuedEnableBinder = binder;
            return true;
        }

        ensureSetupComplete(true);

        // watch the client binder and disable when the client dies
        mCallerBinder = binder;
        mCallerUid = callerUid;
        mCallerBinderDeathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                Log.e(TAG, "binderDied: client uid=" + mCallerUid + " died; disable");
                mCallerBinder.unlinkToDeath(this, 0);
                disableInternal(mCallerUid);
            }
        };
        // linkToDeath throws RemoteException when the binder is already dead; the enable is then
        // undone and reported as failed.
        try {
            mCallerBinder.linkToDeath(mCallerBinderDeathRecipient, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "enableInternal - error on linkToDeath - " + e);
            disableInternal(mCallerUid);
            return false;
        }

        Utils.dLog(TAG, "enableInternal - post request to update network connection using available info");
        // The connection change runs later on the Handler; mPendingStateChange blocks cleanup
        // until setConnectState clears it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SmartConnectService.this) {
                    updateNetworkConnection();
                }
            }
        });
        mPendingStateChange = true;
        return true;
    }

    /**
     * Releases the client and posts a restore of the home network. Mirrors enableInternal:
     * disabling while disabled succeeds, a matching queued enable is cancelled, and during a
     * connect the disable is queued.
     */
    private synchronized boolean disableInternal(int callerUid) {
        mStartDisableTimestamp = System.currentTimeMillis();

        String log = "disableInternal - uid: " + callerUid;
        Utils.dLog(TAG, log);

        mQueuedDisableCallerUid = -1;
        if (isDisabled()) {
            String stateLog = "disableInternal - already " + ((! mPendingStateChange && ! mProcessingConnect) ? "disabled" : "being disabled");
            Utils.dLog(TAG, stateLog);
            if (mQueuedEnableCallerUid == -1) {
                return true;
            }
            if (callerUid == mQueuedEnableCallerUid) {
                Utils.dLog(TAG, "disableInternal - skip pending enable and re-disable");
                mQueuedEnableCallerUid = -1;
                mQueuedEnableBinder = null;
                return true;
            }
        }

        if (mProcessingConnect) {
            Utils.dLog(TAG, "disableInternal - processing another request; queue disable");
            mQueuedDisableCallerUid = callerUid;
            return true;
        }

        ensureSetupComplete(true);

        // Clearing the death recipient makes isEnabled false at once, before the network has
        // actually been restored.
        mCallerBinder.unlinkToDeath(mCallerBinderDeathRecipient, 0);
        mCallerBinderDeathRecipient = null;
        mCallerBinder = null;
        mCallerUid = -1;

        Utils.dLog(TAG, "disableInternal - post request to restore network connection back to primary network");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SmartConnectService.this) {
                    restorePrimaryNetwork();
                }
            }
        });
        mPendingStateChange = true;
        return true;
    }

    // update the network selection with the latest SC info, scanning for the soft APs as needed
    private boolean requestNetworkSelectionUpdate() {
        Utils.dLog(TAG, "requestNetworkSelectionUpdate - update network selection with latest info");

        // Any scan still outstanding is abandoned first so its receiver and timeout cannot run a
        // second pass.
        clearScanState();
        mHandler.removeCallbacks(mRequestNetworkSelectionUpdateTask);

        if (mProcessingConnect) {
            Utils.dLog(TAG, "requestNetworkSelectionUpdate - processing connection now; queue update");
            // The current info is queued as if it were an update, so the pass is repeated after
            // the connection settles.
            postponeUpdate();
            return false;
        }

        SmartConnectInfo scInfo = mSmartConnectInfo.get();
        if (scInfo != null && isWifiConnected(mConnectivityManager.getActiveNetworkInfo())) {
            getActiveWifiNetworkDetails(false, false);

            // handle bad report from client for connected network
            String badNetworkBssid = scInfo.get("BADNETWORKBSSID");
            if (isEnabled() && !TextUtils.isEmpty(badNetworkBssid) &&
                    TextUtils.equals(badNetworkBssid.toLowerCase(), mConnectedNetwork.mBssid)) {
                String badNetworkDetails = "requestNetworkSelectionUpdate - client reported bad network (" +
                        (mDebug ? badNetworkBssid : Utils.privacyHash(badNetworkBssid)) + ")";
                Utils.dLog(TAG, badNetworkDetails);
                mConnectedNetwork.reportBadNetwork();

                // clear last connection type on state change, resetting algorithmic preference
                mLastEnabledWifiConnectType = ConnectType.DEFAULT;
                mPreferencesEditor.putInt("smartconn_last_connect", mLastEnabledWifiConnectType.ordinal());
                mPreferencesEditor.commit();
            }

            // check if connected network is valid and meets requirements; otherwise continue
            boolean connectedNetworkUsable = mConnectedNetwork.isUsable();

            // Cached results are reusable for 300000 ms; for example, results from 200000 ms ago
            // are still valid, and a timestamp of 0 always fails.
            boolean validScanResults = ((System.currentTimeMillis() - mLastScanResultsTimestamp) < 300000);
            // Nothing to do when the current network is usable, the scan is fresh, and neither the
            // info nor the select mode changed since the last connection update.
            if (connectedNetworkUsable && validScanResults && !mScInfoChanged && !mScSelectChanged) {
                Log.i(TAG, "requestNetworkSelectionUpdate - no change to selection criteria; nothing to update");
                return true;
            }

            // check for valid previous scan info
            String softAp50Bssid = scInfo.get("SOFTAP50BSSID");
            if (!TextUtils.isEmpty(softAp50Bssid)) {
                softAp50Bssid = softAp50Bssid.toLowerCase();
            }
            Integer softAp50Freq = scInfo.getAsInteger("SOFTAP50FREQUENCY");
            softAp50Freq = (softAp50Freq == null) ? 0 : softAp50Freq;
            String softAp24Bssid = scInfo.get("SOFTAP24BSSID");
            if (!TextUtils.isEmpty(softAp24Bssid)) {
                softAp24Bssid = softAp24Bssid.toLowerCase();
            }
            Integer softAp24Freq = scInfo.getAsInteger("SOFTAP24FREQUENCY");
            softAp24Freq = (softAp24Freq == null) ? 0 : softAp24Freq;

            // Expected soft AP networks built from the info, with frequency 0 when the info has
            // none, used to check whether the cached records still describe the same APs.
            WifiNetwork softAp50networkScan = new WifiNetwork(ConnectType.SOFTAP_5, softAp50Bssid, softAp50Freq);
            WifiNetwork softAp24networkScan = new WifiNetwork(ConnectType.SOFTAP_24, softAp24Bssid, softAp24Freq);

            // Cached results are reused only if both soft AP records match the info and either a
            // soft AP is connected or the home AP record matches the current connection.
            boolean validNetworkMatches = connectedNetworkUsable && validScanResults &&
                    ((mSoftAp50Network.isSameNetworkAs(softAp50networkScan) &&
                            mSoftAp24Network.isSameNetworkAs(softAp24networkScan) &&
                            ((! isSoftApConnected() && mHomeApNetwork.isSameNetworkAs(mConnectedNetwork)) ||
                                    isSoftApConnected())));

            if (validNetworkMatches) {
                Utils.dLog(TAG, "requestNetworkSelectionUpdate - cached scan results valid; continue update attempt");
                return updateWifiNetworkSelection();
            } else {
                // Adding hidden-SSID entries makes the scan probe for the soft AP SSIDs. Each is
                // added at most once per scan attempt, and the same config object is reused with
                // its fields overwritten for the second entry. addNetwork returns -1 on failure,
                // which is only logged.
                WifiConfiguration tempNetwork = new WifiConfiguration();

                // prepare for hidden SSID scan if necessary
                String softAp24Ssid = scInfo.get("SOFTAP24SSID");
                if ((mScan24NetId == -1) && !TextUtils.isEmpty(softAp24Ssid)) {
                    tempNetwork.BSSID = softAp24Bssid;
                    tempNetwork.SSID = "\"" + softAp24Ssid + "\"";
                    tempNetwork.hiddenSSID = true;
                    mScan24NetId = mWifiManager.addNetwork(tempNetwork);
                    if (mScan24NetId == -1) {
                        Log.e(TAG, "requestNetworkSelectionUpdate failure - unable to add network; config {" + tempNetwork + "}");
                    }
                }
                String softAp50Ssid = scInfo.get("SOFTAP50SSID");
                if ((mScan50NetId == -1) && !TextUtils.isEmpty(softAp50Ssid)) {
                    tempNetwork.BSSID = softAp50Bssid;
                    tempNetwork.SSID = "\"" + softAp50Ssid + "\"";
                    tempNetwork.hiddenSSID = true;
                    mScan50NetId = mWifiManager.addNetwork(tempNetwork);
                    if (mScan50NetId == -1) {
                        Log.e(TAG, "requestNetworkSelectionUpdate failure - unable to add network; config {" + tempNetwork + "}");
                    }
                }

                // request scan results and post an update to process results or time out
                IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                mWifiScanResultsReceiver = new WifiScanResultsReceiver();
                registerReceiver(mWifiScanResultsReceiver, intentFilter);
                mStartScanTimestamp = System.currentTimeMillis();
                if (! mWifiManager.startScan()) {
                    Log.e(TAG, "requestNetworkSelectionUpdate - start scan failed");
                }
                mHandler.postDelayed(mScanResultsTimeoutTask, 10000);
                return true;
            }
        } else {
            return updateNetworkSelectionLimited();
        }
    }

    /**
     * Reads scan results if a scan was outstanding, refreshes signal data, picks a target type
     * from the info, the congestion reports and user or server overrides, records the decision,
     * and then reconnects only when the new pick differs from the current connection or the mode
     * changed.
     */
    private boolean updateWifiNetworkSelection() {
        // Captured before clearScanState zeroes it; non-zero means this pass follows a scan and
        // must read fresh results.
        long processScanInTimestamp = mStartScanTimestamp;
        clearScanState();

        if (mProcessingConnect) {
            Utils.dLog(TAG, "updateWifiNetworkSelection - processing connection now; queue update");
            postponeUpdate();
            return false;
        }

        SmartConnectInfo scInfo = mSmartConnectInfo.get();
        if (scInfo == null || ! isWifiConnected(mConnectivityManager.getActiveNetworkInfo())) {
            return updateNetworkSelectionLimited();
        }
        getActiveWifiNetworkDetails(false, false);

        long scanTime = System.currentTimeMillis();
        if (mDebug && (mLastScanResultsTimestamp != 0)) {
            Utils.dLog(TAG, "updateWifiNetworkSelection - previous scan found " + mLastScanResultsCount + " networks (" + (scanTime - mLastScanResultsTimestamp) + "ms ago)");
        }
        if (processScanInTimestamp != 0) {
            // update with latest scan results
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            Utils.dLog(TAG, "updateWifiNetworkSelection - scan took " + (scanTime - processScanInTimestamp) + " ms");

            // An empty or null result list leaves the timestamp 0, forcing a rescan on the next
            // pass; processScanResults can also zero it when it has to estimate an RSSI.
            mLastScanResultsTimestamp = 0;
            if (scanResults != null && ! scanResults.isEmpty()) {
                Utils.dLog(TAG, "updateWifiNetworkSelection - scan found " + scanResults.size() + " networks");
                mLastScanResultsTimestamp = scanTime;
                mLastScanResultsCount = scanResults.size();
            }

            processScanResults(scanResults);
        }

        ConnectType connectType;
        // Any "break selection" leaves connectType as DEFAULT and skips the decision details.
        selection:
        if (! isWifiConnected(mConnectivityManager.getActiveNetworkInfo())) {
            Log.e(TAG, "selectWifiNetwork - wifi is not connected; select home AP");
            connectType = ConnectType.HOMEAP;
        } else {
            SmartConnectInfo scinfo = mSmartConnectInfo.get();
            if (scinfo == null) {
                Log.e(TAG, "selectWifiNetwork - no SC info available; select home AP");
                connectType = ConnectType.HOMEAP;
            } else {
                // update thresholds in case they changed
                WifiNetwork.updateThresholds(scinfo.getAsInteger("RSSIMINTHRESHOLD"),
                        scinfo.getAsInteger("CONGESTIONMAXTHRESHOLD"),
                        scinfo.getAsInteger("SNRMINTHRESHOLD"));

                // The server's pick comes from substrings: "FORCE_" marks it forced, and "5G" is
                // checked before "2.4G". For example "FORCE_5G" gives a forced SOFTAP_5, "2.4G" an
                // unforced SOFTAP_24, and a missing key or "NONE" gives HOMEAP.
                String softApSelect = scinfo.get("SOFTAPSELECT");
                boolean forced = false;
                ConnectType serverConnectType = ConnectType.HOMEAP;
                if (softApSelect != null) {
                    forced = softApSelect.contains("FORCE_");
                    if (softApSelect.contains("5G")) {
                        serverConnectType = ConnectType.SOFTAP_5;
                    } else if (softApSelect.contains("2.4G")) {
                        serverConnectType = ConnectType.SOFTAP_24;
                    } else if (softApSelect.contains("NONE")) {
                        // config may have empty SSID fields, so rely on home AP connection
                        serverConnectType = ConnectType.HOMEAP;
                    }
                }

                // Congestion is normalized per band. Neither flag nor level means not congested; a
                // level other than "max" means not congested; a "max" level with no flag means
                // congested; a flag without a level is used as sent. Separately, "congestion OK"
                // needs the level to be exactly "min", or, with no level, the flag to be false.
                Boolean soft50Congested = scinfo.getAsBoolean("SOFTAP50CONGESTED");
                String soft50CongestedLvl = scinfo.get("SOFTAP50CONGESTLVL");
                if ((soft50Congested == null && soft50CongestedLvl == null) ||
                        (soft50CongestedLvl != null && ! TextUtils.equals(soft50CongestedLvl, "max"))) {
                    soft50Congested = false;
                } else if (soft50Congested == null) {
                    // only the maximum congestion level was reported
                    soft50Congested = true;
                }
                boolean usable50CongestionOK = (soft50CongestedLvl != null) ? TextUtils.equals(soft50CongestedLvl, "min") : ! soft50Congested;

                Boolean soft24Congested = scinfo.getAsBoolean("SOFTAP24CONGESTED");
                String soft24CongestedLvl = scinfo.get("SOFTAP24CONGESTLVL");
                if ((soft24Congested == null && soft24CongestedLvl == null) ||
                        (soft24CongestedLvl != null && ! TextUtils.equals(soft24CongestedLvl, "max"))) {
                    soft24Congested = false;
                } else if (soft24Congested == null) {
                    // only the maximum congestion level was reported
                    soft24Congested = true;
                }
                boolean usable24CongestionOK = (soft24CongestedLvl != null) ? TextUtils.equals(soft24CongestedLvl, "min") : ! soft24Congested;

                // The home AP flag gets the same normalization except the "max without flag" case,
                // and it is only used in the decision details.
                Boolean homeApCongested = scinfo.getAsBoolean("HOMEAPCONGESTED");
                String homeApCongestedLvl = scinfo.get("HOMEAPCONGESTLVL");
                if ((homeApCongested == null && homeApCongestedLvl == null) ||
                        (homeApCongestedLvl != null && ! TextUtils.equals(homeApCongestedLvl, "max"))) {
                    homeApCongested = false;
                }

                String homeApBssid = scinfo.get("BSSID");

                if (!TextUtils.isEmpty(homeApBssid)) {
                    homeApBssid = homeApBssid.toLowerCase();
                }
                Integer serverHomeApFreq = scinfo.getAsInteger("FREQ");
                serverHomeApFreq = (serverHomeApFreq == null) ? 0 : serverHomeApFreq;
                // don't consider multiple AP mode support if connected to a different AP with the same frequency
                boolean apMultiMode = (serverHomeApFreq == mHomeApNetwork.mFreq) && (homeApBssid != null) &&
                        ! TextUtils.equals(homeApBssid, mHomeApNetwork.mBssid);

                // check for paired or in-use wifi devices
                boolean deviceConnectedGuess = Utils.getPropertyBoolean("persist.sys.wifi.device.paired");
                if (mPackageManager.hasSystemFeature("com.fireos.sdk.connectivity_manager") && mRemoteDeviceManagerAvail) {
                    int[] remoteDeviceTypes = {2};
                    deviceConnectedGuess = ! mRemoteDeviceManager.getConnectedDeviceList(2, remoteDeviceTypes).isEmpty();
                }

                // initialize network selection based on criteria
                ConnectType idealConnectType = ConnectType.DEFAULT;
                // fallback order of soft APs when no ideal network is found (5G first unless 2.4G matches the home AP)
                boolean prefer24SoftAp = false;

                boolean usableHomeAp = mHomeApNetwork.isUsable();
                int homeApFreq = mHomeApNetwork.mFreq;
                boolean usable50SoftAp = mSoftAp50Network.isUsable();
                int soft50ApFreq = mSoftAp50Network.mFreq;
                boolean usable24SoftAp = mSoftAp24Network.isUsable();
                int soft24ApFreq = mSoftAp24Network.mFreq;

                // check for first connection or existing frequency band matching new frequency
                if (! isSoftApConnected() && deviceConnectedGuess && (homeApFreq == soft50ApFreq || homeApFreq == soft24ApFreq)) {
                    // select matching home / soft AP connection if possible
                    if (homeApFreq == soft50ApFreq) {
                        if (serverConnectType == ConnectType.SOFTAP_5) {
                            if (usable50SoftAp) {
                                idealConnectType = serverConnectType;
                            }
                        } else if (serverConnectType == ConnectType.HOMEAP) {
                            if (usableHomeAp && ! apMultiMode && usable50CongestionOK) {
                                idealConnectType = serverConnectType;
                            }
                        }
                    } else if (homeApFreq == soft24ApFreq) {
                        if (serverConnectType == ConnectType.SOFTAP_24) {
                            if (usable24SoftAp) {
                                idealConnectType = serverConnectType;
                            }
                        } else if (serverConnectType == ConnectType.HOMEAP) {
                            if (usableHomeAp && ! apMultiMode && usable24CongestionOK) {
                                idealConnectType = serverConnectType;
                            }
                        }
                        if (idealConnectType == ConnectType.DEFAULT) {
                            prefer24SoftAp = true;
                        }
                    }
                } else {
                    // no matching home and soft AP frequency (or currently connected to soft AP);
                    // select based on server select recommendation given network criteria
                    if (serverConnectType == ConnectType.SOFTAP_5) {
                        if (usable50SoftAp) {
                            idealConnectType = serverConnectType;
                        }
                    } else if (serverConnectType == ConnectType.SOFTAP_24) {
                        if (usable24SoftAp) {
                            idealConnectType = serverConnectType;
                        }
                    } else if (serverConnectType == ConnectType.HOMEAP) {
                        if (usableHomeAp && ! apMultiMode &&
                                (((homeApFreq == soft50ApFreq) && usable50CongestionOK) ||
                                        ((homeApFreq == soft24ApFreq) && usable24CongestionOK))) {
                            idealConnectType = serverConnectType;
                        }
                    }
                }

                // no matching AP to server recommendation; any usable, uncongested soft AP will do
                if (idealConnectType == ConnectType.DEFAULT) {
                    boolean usable50Uncongested = usable50SoftAp && ! soft50Congested;
                    boolean usable24Uncongested = usable24SoftAp && ! soft24Congested;
                    if (prefer24SoftAp ? usable24Uncongested : usable50Uncongested) {
                        idealConnectType = prefer24SoftAp ? ConnectType.SOFTAP_24 : ConnectType.SOFTAP_5;
                    } else if (prefer24SoftAp ? usable50Uncongested : usable24Uncongested) {
                        idealConnectType = prefer24SoftAp ? ConnectType.SOFTAP_5 : ConnectType.SOFTAP_24;
                    } else {
                        String log = "selectWifiNetwork - no ideal network found; default to home AP connection (unless FORCE used)";
                        Utils.dLog(TAG, log);
                        idealConnectType = ConnectType.HOMEAP;
                    }
                }
                // default to home AP connection
                ConnectType algorithmConnectType = idealConnectType;
                connectType = ConnectType.HOMEAP;

                // update choice with overrides; default to home AP if override not available
                WifiNetwork networkChoice = new WifiNetwork(mHomeApNetwork);
                // 5 GHz is chosen when the user forces it, when the server forces it in AUTO, or
                // in AUTO when the algorithm picked it and the server does not force 2.4 GHz or
                // HOMEAP. The forced cases need a valid RSSI for the soft AP, otherwise the
                // decision is DEFAULT and the details are skipped.
                if ((mScSelect == SelectType.FORCE_SOFTAP_5) ||
                        ((mScSelect == SelectType.AUTO) && forced && (serverConnectType == ConnectType.SOFTAP_5)) ||
                        ((mScSelect == SelectType.AUTO) &&
                                ! ((forced && ((serverConnectType == ConnectType.SOFTAP_24) || (serverConnectType == ConnectType.HOMEAP))) ||
                                        (algorithmConnectType != ConnectType.SOFTAP_5)))) {
                    if ((mScSelect == SelectType.FORCE_SOFTAP_5) ||
                            ((mScSelect == SelectType.AUTO) && forced && (serverConnectType == ConnectType.SOFTAP_5))) {
                        if (! mSoftAp50Network.isRssiValid()) {
                            Log.e(TAG, "selectWifiNetwork failure - 5G soft AP not available (FORCE 5G selected)");
                            connectType = ConnectType.DEFAULT;
                            break selection;
                        }
                    }
                    connectType = ConnectType.SOFTAP_5;
                    networkChoice.set(mSoftAp50Network);
                } else if ((mScSelect == SelectType.FORCE_SOFTAP_24) ||
                        ((mScSelect == SelectType.AUTO) && forced && (serverConnectType == ConnectType.SOFTAP_24)) ||
                        ((mScSelect == SelectType.AUTO) &&
                                ! (forced && (serverConnectType == ConnectType.HOMEAP)) &&
                                (algorithmConnectType != ConnectType.HOMEAP) && (connectType == ConnectType.HOMEAP))) {
                    if ((mScSelect == SelectType.FORCE_SOFTAP_24) ||
                            ((mScSelect == SelectType.AUTO) && forced && (serverConnectType == ConnectType.SOFTAP_24))) {
                        if (! mSoftAp24Network.isRssiValid()) {
                            Log.e(TAG, "selectWifiNetwork failure - 2.4G soft AP not available (FORCE 2.4G selected)");
                            connectType = ConnectType.DEFAULT;
                            break selection;
                        }
                    }
                    connectType = ConnectType.SOFTAP_24;
                    networkChoice.set(mSoftAp24Network);
                }

                // update details with current network info
                StringBuilder decisionDetails = new StringBuilder();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy_hh:mm:ssaa_z");
                Date curDate = new Date();
                String curTimeStamp = dateFormat.format(curDate);
                decisionDetails.append("@" + curTimeStamp);
                decisionDetails.append(" decision:" + connectType);
                decisionDetails.append(" ; algorithm:" + algorithmConnectType);
                decisionDetails.append(" ; client:" + mScSelect);
                decisionDetails.append(" ; server:" + serverConnectType);
                if (forced) {
                    decisionDetails.append("(FORCED)");
                }
                decisionDetails.append(" ; usable AP/5/2.4:" + usableHomeAp + "/" + usable50SoftAp + "/" + usable24SoftAp);
                decisionDetails.append(" ; freq AP/5/2.4:" + homeApFreq + "/" + soft50ApFreq + "/" + soft24ApFreq);
                decisionDetails.append(" ; RSSI AP");
                if (mHomeApNetwork.mRssiApprox) {
                    decisionDetails.append("*");
                }
                decisionDetails.append("/5");
                if (mSoftAp50Network.mRssiApprox) {
                    decisionDetails.append("*");
                }
                decisionDetails.append("/2.4");
                if (mSoftAp24Network.mRssiApprox) {
                    decisionDetails.append("*");
                }
                decisionDetails.append(":" + mHomeApNetwork.getRssi() + "/" + mSoftAp50Network.getRssi() + "/" + mSoftAp24Network.getRssi());
                decisionDetails.append(" ; multiple APs detected:" + apMultiMode);
                decisionDetails.append(" ; wifi device(s) paired/used:" + deviceConnectedGuess);

                decisionDetails.append(" ; server details [");
                String serverTimestamp = scinfo.get("TIMESTAMP");
                if (! TextUtils.isEmpty(serverTimestamp)) {
                    decisionDetails.append(" @" + serverTimestamp);
                }
                decisionDetails.append(" connection:");
                // An empty server SSID is shown as "Ethernet" in the details.
                String connectionID = Utils.stripQuotes(scinfo.get("SSID"));
                if (! TextUtils.isEmpty(connectionID)) {
                    decisionDetails.append(mDebug ? connectionID : Utils.privacyHash(connectionID));
                    if (! TextUtils.isEmpty(homeApBssid)) {
                        decisionDetails.append(" (" + (mDebug ? homeApBssid : Utils.privacyHash(homeApBssid)) + ")");
                    }
                    if (serverHomeApFreq != 0) {
                        decisionDetails.append(" @" + serverHomeApFreq);
                    }
                } else {
                    decisionDetails.append("Ethernet");
                }
                decisionDetails.append(" ; congested AP/5/2.4:" + ((homeApCongestedLvl != null) ? homeApCongestedLvl : homeApCongested));
                Integer homeApCongestion = scinfo.getAsInteger("HOMEAPCONGESTION");
                if ((homeApCongestion != null) && (homeApCongestion != -1)) {
                    decisionDetails.append("(" + homeApCongestion + ")");
                } else {
                    decisionDetails.append("(N/A)");
                }
                decisionDetails.append("/" + ((soft50CongestedLvl != null) ? soft50CongestedLvl : soft50Congested));
                Integer soft50Congestion = scinfo.getAsInteger("SOFTAP50CONGESTION");
                if ((soft50Congestion != null) && (soft50Congestion != -1)) {
                    decisionDetails.append("(" + soft50Congestion + ")");
                }
                decisionDetails.append("/" + ((soft24CongestedLvl != null) ? soft24CongestedLvl : soft24Congested));
                Integer soft24Congestion = scinfo.getAsInteger("SOFTAP24CONGESTION");
                if ((soft24Congestion != null) && (soft24Congestion != -1)) {
                    decisionDetails.append("(" + soft24Congestion + ")");
                }

                String rssi = scinfo.get("RSSI");
                if (! TextUtils.isEmpty(rssi)) {
                    decisionDetails.append(" ; RSSI:" + rssi);
                }
                String noise = scinfo.get("NOISE");
                if (! TextUtils.isEmpty(noise)) {
                    decisionDetails.append(" ; noise:" + noise);
                }
                String snr = scinfo.get("SNR");
                if (! TextUtils.isEmpty(snr)) {
                    decisionDetails.append(" ; SNR:" + snr);
                }
                String apMatch = scinfo.get("APMATCH");
                if (! TextUtils.isEmpty(apMatch)) {
                    decisionDetails.append(" ; APMatch:" + apMatch);
                }
                decisionDetails.append(" ]");
                mWifiDecisionDetails = decisionDetails.toString();
                Settings.System.putString(mContentResolver, "smartconn_decision", mWifiDecisionDetails);
                Log.i(TAG, "selectWifiNetwork - decision details { " + mWifiDecisionDetails + " }");

                // Logs the chosen network's signal figures plus its stored connect metrics; a
                // noise of 0 or a congestion of -1 leaves those fields out.
                StringBuilder choiceDetails = new StringBuilder();
                choiceDetails.append(connectType.toString());
                choiceDetails.append(" ( ");
                String id = networkChoice.mXssid;
                choiceDetails.append("ID:" + (mDebug ? id : Utils.privacyHash(id)));
                choiceDetails.append(" ; freq:" + networkChoice.mFreq);
                choiceDetails.append(" ; RSSI:" + networkChoice.getRssi());
                int netCongestion;
                int netNoise = networkChoice.getNoise();
                if (netNoise != 0) {
                    choiceDetails.append(" ; noise:" + netNoise);
                    choiceDetails.append(" ; SNR:" + networkChoice.getSnr());
                }
                netCongestion = networkChoice.getCongestion();
                if (netCongestion != -1) {
                    choiceDetails.append(" ; congestion:" + netCongestion);
                }

                choiceDetails.append(" )");
                choiceDetails.append(" { " + getConnectionMetrics(connectType) + " }");
                String log = "selectWifiNetwork - network choice metrics: " + choiceDetails;
                Log.i(TAG, log);
            }
        }
        mSelectedWifiConnectType = connectType;
        if (mDebug && (mStartUpdateTimestamp != 0)) {
            Utils.dLog(TAG, "updateWifiNetworkSelection - update took " + (System.currentTimeMillis() - mStartUpdateTimestamp) + " ms"
                    + ((processScanInTimestamp != 0) ? " (including scan)" : ""));
            mStartUpdateTimestamp = 0;
        }

        // When disabled, updateNetworkConnection only clears the change flags and returns false;
        // with a mode change it reconnects even if the pick is unchanged.
        if (! isEnabled() || mScSelectChanged) {
            return updateNetworkConnection();
        } else if (isSoftApConnected() && mConnectedNetwork.isUsable()) {
            Log.i(TAG, "updateWifiNetworkSelection - existing network usable (no bad reports); do nothing");
            return true;
        }
        // The last settled type wins over a different new pick; for example, a pick of SOFTAP_24
        // while SOFTAP_5 last settled keeps SOFTAP_5. Paths that detect a real change reset it to
        // DEFAULT to allow switching.
        if ((mLastEnabledWifiConnectType != ConnectType.DEFAULT) &&
                (mSelectedWifiConnectType != mLastEnabledWifiConnectType)) {
            Log.i(TAG, "updateWifiNetworkSelection - override selection with last selection (" +
                    mLastEnabledWifiConnectType + ")");

            mSelectedWifiConnectType = mLastEnabledWifiConnectType;
        }
        if (mSelectedWifiConnectType == mConnectType) {
            Utils.dLog(TAG, "updateWifiNetworkSelection - same network selection; do nothing");
            return true;
        }
        return updateNetworkConnection();
    }

    /**
     * Returns true only if a scan was outstanding; it unregisters the results receiver, cancels
     * the timeout and deletes the temporary scan networks.
     */
    private boolean clearScanState() {
        boolean scanCleared = false;
        if (mStartScanTimestamp != 0) {
            Utils.dLog(TAG, "clearScanState - clear wifi scan state");

            if (mWifiScanResultsReceiver != null) {
                unregisterReceiver(mWifiScanResultsReceiver);
                mWifiScanResultsReceiver = null;
            }
            mHandler.removeCallbacks(mScanResultsTimeoutTask);

            removeSoftApScanNetworks();

            mStartScanTimestamp = 0;
            scanCleared = true;
        }
        return scanCleared;
    }

    /**
     * Queues the current info under the current caller uid so setConnectState replays it through
     * updateInternal after the connect settles. It returns false and changes nothing when an
     * update is already queued.
     */
    private synchronized boolean postponeUpdate() {
        if (mQueuedUpdateInfo == null) {
            Map<String, String> curInfoMap = null;
            SmartConnectInfo curInfo = mSmartConnectInfo.get();
            if (curInfo != null) {
                curInfoMap = curInfo.getAll();
            }
            mQueuedUpdateInfo = curInfoMap;
            mQueuedUpdateCallerUid = mCallerUid;
            return true;
        }
        return false;
    }

    /**
     * Used when there is no info or no wifi connection: the pick is always HOMEAP, the decision
     * text is reset, and the next pass is forced to scan. It reconnects only when enabled and the
     * pick or mode actually changed.
     */
    private boolean updateNetworkSelectionLimited() {
        String idlog = "updateNetworkSelectionLimited - sc info ";
        idlog += (mSmartConnectInfo.get() == null) ? "not avail" : "avail";
        idlog += " ; wifi ";
        idlog += (! isWifiConnected(mConnectivityManager.getActiveNetworkInfo())) ? "not avail" : "avail";
        Utils.dLog(TAG, idlog);
        Utils.dLog(TAG, "updateNetworkSelectionLimited - force home AP selection (default)");

        mWifiDecisionDetails = "no decision ; use existing ; client:" + mScSelect;
        Settings.System.putString(mContentResolver, "smartconn_decision", mWifiDecisionDetails);

        mSelectedWifiConnectType = ConnectType.HOMEAP;

        mLastScanResultsTimestamp = 0; // force a new scan on the next update
        if (mScSelectChanged || (mSelectedWifiConnectType != mConnectType)) {
            Utils.dLog(TAG, "updateNetworkSelectionLimited - selection changed; continue update attempt");
            if (isEnabled()) {
                return updateNetworkConnection();
            }
        } else {
            Utils.dLog(TAG, "updateNetworkSelectionLimited - no change to selection criteria");
        }

        return true;
    }

    /**
     * A temporary scan entry whose id is now the pending or connected soft AP network is kept
     * rather than removed; the ids are reset to -1 either way.
     */
    private void removeSoftApScanNetworks() {
        int pendingNetId = mPendingNetwork.mNetId;
        if ((mScan24NetId != -1) && (mScan24NetId != pendingNetId) && (mScan24NetId != mSoftApNetId)) {
            removeSoftApNetwork(mScan24NetId, true);
        }
        mScan24NetId = -1;
        if ((mScan50NetId != -1) && (mScan50NetId != pendingNetId) && (mScan50NetId != mSoftApNetId)) {
            removeSoftApNetwork(mScan50NetId, true);
        }
        mScan50NetId = -1;
    }

    /**
     * Needs non-null info; both callers check this first. It refreshes the soft AP records from
     * the info, takes RSSI from the first scan result matching each BSSID, counts results on each
     * AP's frequency, and, for any AP with a BSSID (or SSID for the home AP) that was not seen,
     * stores an estimated RSSI and forces the next pass to rescan.
     */
    private void processScanResults(List<ScanResult> scanResults) {
        SmartConnectInfo scinfo = mSmartConnectInfo.get();
        WifiNetwork.updateThresholds(scinfo.getAsInteger("RSSIMINTHRESHOLD"),
                scinfo.getAsInteger("CONGESTIONMAXTHRESHOLD"),
                scinfo.getAsInteger("SNRMINTHRESHOLD"));

        // set up network details and defaults
        mSoftAp50Network.update(scinfo.get("SOFTAP50SSID"),
                scinfo.get("SOFTAP50BSSID"),
                scinfo.getAsInteger("SOFTAP50FREQUENCY"));

        mSoftAp24Network.update(scinfo.get("SOFTAP24SSID"),
                scinfo.get("SOFTAP24BSSID"),
                scinfo.getAsInteger("SOFTAP24FREQUENCY"));

        String softAp50Bssid = mSoftAp50Network.mBssid;
        int softAp50Freq = mSoftAp50Network.mFreq;
        int softAp50FreqMatch = 0;
        String softAp24Bssid = mSoftAp24Network.mBssid;
        int softAp24Freq = mSoftAp24Network.mFreq;
        int softAp24FreqMatch = 0;
        String homeApBssid = mHomeApNetwork.mBssid;
        int homeApFreq = mHomeApNetwork.mFreq;
        int homeApFreqMatch = 0;

        if (scanResults != null && ! scanResults.isEmpty()) {
            boolean foundSoftAp50 = false;
            boolean foundSoftAp24 = false;
            boolean foundHomeAp = false;
            int freq;
            // A 5 GHz result is checked against the 5 GHz entry when that entry has a BSSID, and
            // otherwise against the 2.4 GHz entry. The continue after a soft AP match skips the
            // home AP check for that result. The frequency counts record how many scanned networks
            // share each AP's channel.
            for (ScanResult networkResult : scanResults) {
                freq = networkResult.frequency;
                if (Utils.is5GHz(freq) && ! TextUtils.isEmpty(softAp50Bssid)) {
                    if (freq == softAp50Freq) {
                        softAp50FreqMatch++;
                    }
                    if (! foundSoftAp50 && networkResult.BSSID.equalsIgnoreCase(softAp50Bssid)) {
                        mSoftAp50Network.updateRssi(networkResult.level, false);
                        foundSoftAp50 = true;
                        continue;
                    }
                } else if (! TextUtils.isEmpty(softAp24Bssid)) {
                    if (freq == softAp24Freq) {
                        softAp24FreqMatch++;
                    }
                    if (! foundSoftAp24 && networkResult.BSSID.equalsIgnoreCase(softAp24Bssid)) {
                        mSoftAp24Network.updateRssi(networkResult.level, false);
                        foundSoftAp24 = true;
                        continue;
                    }
                }
                if (! TextUtils.isEmpty(homeApBssid)) {
                    if (freq == homeApFreq) {
                        homeApFreqMatch++;
                    }
                    if (! foundHomeAp && networkResult.BSSID.equalsIgnoreCase(homeApBssid)) {
                        mHomeApNetwork.updateRssi(networkResult.level, false);
                        foundHomeAp = true;
                    }
                }
            }
        }

        // RSSI_INVALID is the "nothing saved" value for stored RSSI, matching the default written
        // when a network's metrics are reset.
        int lastSoftApPrefRssi50 = mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_5 + "_rssi", WifiNetwork.RSSI_INVALID);
        int lastSoftApPrefRssi24 = mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_24 + "_rssi", WifiNetwork.RSSI_INVALID);
        // Captured before the 5 GHz estimate below, so the 2.4 GHz estimate never reuses a 5 GHz
        // value that was itself estimated in this pass.
        int currSoftApPrefRssi50 = mSoftAp50Network.getRssi();

        // For soft APs the BSSID is passed as the metrics id; the "_freqmatch" call also resets
        // that type's stored counters when the BSSID differs from the saved one.
        updateConnectMetrics(ConnectType.SOFTAP_5, softAp50Bssid, "_freqmatch", softAp50FreqMatch);
        if (! TextUtils.isEmpty(softAp50Bssid)) {
            if (! mSoftAp50Network.isRssiValid() || mSoftAp50Network.mRssiApprox) {
                Utils.dLog(TAG, "processScanResults - 5G soft AP not found in scan results");
                updateConnectMetrics(ConnectType.SOFTAP_5, softAp50Bssid, "_notfound");
                // approximate RSSI values when unable to find network with no previous values
                int approxRssi50 = WifiNetwork.getRssiMinThreshold();
                if (lastSoftApPrefRssi50 != WifiNetwork.RSSI_INVALID) {
                    approxRssi50 = lastSoftApPrefRssi50;
                } else if (mSoftAp24Network.getRssi() != WifiNetwork.RSSI_INVALID) {
                    approxRssi50 = mSoftAp24Network.getRssi();
                } else if (lastSoftApPrefRssi24 != WifiNetwork.RSSI_INVALID) {
                    approxRssi50 = lastSoftApPrefRssi24;
                }
                mSoftAp50Network.updateRssi(approxRssi50, true);
                // don't use stale scan results in case we lost the soft AP 5G connection
                Utils.dLog(TAG, "processScanResults - approximating 5G soft AP RSSI; clear scan results to force update");
                mLastScanResultsTimestamp = 0;
            } else {
                updateConnectMetrics(ConnectType.SOFTAP_5, softAp50Bssid, "_rssi", mSoftAp50Network.getRssi());
            }
        }
        updateConnectMetrics(ConnectType.SOFTAP_24, softAp24Bssid, "_freqmatch", softAp24FreqMatch);
        if (! TextUtils.isEmpty(softAp24Bssid)) {
            if (! mSoftAp24Network.isRssiValid() || mSoftAp24Network.mRssiApprox) {
                Utils.dLog(TAG, "processScanResults - 2.4G soft AP not found in scan results");
                updateConnectMetrics(ConnectType.SOFTAP_24, softAp24Bssid, "_notfound");
                // approximate RSSI values when unable to find network with no previous values
                int approxRssi24 = WifiNetwork.getRssiMinThreshold();
                // Estimate order for 2.4 GHz: saved 2.4 GHz RSSI, then the 5 GHz RSSI from this
                // scan, then saved 5 GHz RSSI, then the minimum threshold.
                if (lastSoftApPrefRssi24 != WifiNetwork.RSSI_INVALID) {
                    approxRssi24 = lastSoftApPrefRssi24;
                } else if (currSoftApPrefRssi50 != WifiNetwork.RSSI_INVALID) {
                    approxRssi24 = currSoftApPrefRssi50;
                } else if (lastSoftApPrefRssi50 != WifiNetwork.RSSI_INVALID) {
                    approxRssi24 = lastSoftApPrefRssi50;
                } else {
                    approxRssi24 = WifiNetwork.getRssiMinThreshold();
                }
                mSoftAp24Network.updateRssi(approxRssi24, true);
                // don't use stale scan results in case we lost the soft AP 2.4G connection
                Utils.dLog(TAG, "processScanResults - approximating 2.4G soft AP RSSI; clear scan results to force update");
                mLastScanResultsTimestamp = 0;
            } else {
                updateConnectMetrics(ConnectType.SOFTAP_24, softAp24Bssid, "_rssi", mSoftAp24Network.getRssi());
            }
        }

        // The home AP's metrics are keyed by SSID; when it is missing from the scan its saved RSSI
        // is reused, defaulting to the minimum threshold.
        String homeApXssid = mHomeApNetwork.mSsid;
        updateConnectMetrics(ConnectType.HOMEAP, homeApXssid, "_freqmatch", homeApFreqMatch);
        if (! TextUtils.isEmpty(homeApXssid)) {
            if (! mHomeApNetwork.isRssiValid() || mHomeApNetwork.mRssiApprox) {
                Utils.dLog(TAG, "processScanResults - home AP (" + homeApXssid + ") not found in scan results");
                updateConnectMetrics(ConnectType.HOMEAP, homeApXssid, "_notfound");
                // approximate RSSI value from the last known value
                int approxRssi = mPreferences.getInt("smartconn_" + ConnectType.HOMEAP + "_rssi", WifiNetwork.getRssiMinThreshold());
                mHomeApNetwork.updateRssi(approxRssi, true);
                // don't use stale scan results in case we lost the home AP connection
                Utils.dLog(TAG, "processScanResults - approximating home AP RSSI; clear scan results to force update");
                mLastScanResultsTimestamp = 0;
            } else {
                updateConnectMetrics(ConnectType.HOMEAP, homeApXssid, "_rssi", mHomeApNetwork.getRssi());
            }
        }
    }

    // update the network connection using the updated info and latest network selection for retry
    private boolean updateNetworkConnection() {
        Utils.dLog(TAG, "updateNetworkConnection - update network connection");
        // The change flags are consumed before the early returns, so a bail-out still counts as
        // having handled the change.
        mScSelectChanged = false;
        mScInfoChanged = false;

        if (! isEnabled()) {
            Utils.dLog(TAG, "updateNetworkConnection - skipping update since not enabled");
            return false;
        }
        if (mProcessingConnect) {
            Utils.dLog(TAG, "updateNetworkConnection - skipping since already processing a connection");
            return false;
        }

        NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
        SmartConnectInfo scinfo = mSmartConnectInfo.get();
        ConnectType connectType = ConnectType.DEFAULT;
        String log = "updateNetworkConnectionInternal - select:" + mScSelect + " ; netInfo {" + activeNetInfo + "}";
        Utils.dLog(TAG, log);
        // network validation to check against server details and avoid issues on main subnet
        connect:
        if (scinfo != null && activeNetInfo != null && activeNetInfo.isConnected() && ! validateNetwork(scinfo)) {
            String validateLog = "updateNetworkConnectionInternal - network validation failed (using existing)";
            Log.e(TAG, validateLog);
            connectType = ConnectType.DEFAULT;
        } else {
            // Ethernet stage: an active, connected ethernet link settles ETHERNET. In AUTO the
            // wifi stages below need wifi to be the active network, so they do not override it.
            if ((mScSelect == SelectType.FORCE_ETHERNET) ||
                    ((mScSelect == SelectType.AUTO) && (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET))) {
                if ((mScSelect == SelectType.FORCE_ETHERNET) && (activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_ETHERNET)) {
                    Log.i(TAG, "updateNetworkConnectionInternal - ethernet is NOT active network");
                    connectType = ConnectType.DEFAULT;
                    break connect;
                }
                Utils.dLog(TAG, "updateNetworkConnectionInternal - ethernet is active network");
                if (! activeNetInfo.isConnected()) {
                    Log.i(TAG, "updateNetworkConnectionInternal - ethernet is not connected");
                    connectType = ConnectType.DEFAULT;
                    break connect;
                }

                Utils.dLog(TAG, "updateNetworkConnectionInternal - using existing ethernet connection");
                connectType = ConnectType.ETHERNET;
                setConnectedState(connectType);
            }

            // Soft AP stage: runs when a soft AP is forced, or in AUTO with info and a connected
            // wifi. Only a SOFTAP_5 or SOFTAP_24 pick acts; a HOMEAP pick falls through to the
            // home AP stage.
            if ((mScSelect == SelectType.FORCE_SOFTAP_24) || (mScSelect == SelectType.FORCE_SOFTAP_5) ||
                    ((mScSelect == SelectType.AUTO) && (scinfo != null) && isWifiConnected(activeNetInfo))) {
                if ((mScSelect == SelectType.FORCE_SOFTAP_24) || (mScSelect == SelectType.FORCE_SOFTAP_5)) {
                    if (activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        Log.i(TAG, "updateNetworkConnectionInternal - wifi is NOT active network");
                        connectType = ConnectType.DEFAULT;
                        break connect;
                    }
                    Utils.dLog(TAG, "updateNetworkConnectionInternal - wifi is active network");
                    if (! activeNetInfo.isConnected()) {
                        Log.i(TAG, "updateNetworkConnectionInternal - wifi is not connected");
                        connectType = ConnectType.DEFAULT;
                        break connect;
                    }
                    if (scinfo == null) {
                        Log.i(TAG, "updateNetworkConnectionInternal - SmartConnectInfo does not exist");
                        connectType = ConnectType.DEFAULT;
                        break connect;
                    }
                }

                Log.i(TAG, "updateNetworkConnectionInternal - selection: " + mSelectedWifiConnectType + " { " + mWifiDecisionDetails + " }");
                if ((mSelectedWifiConnectType == ConnectType.SOFTAP_5) ||
                        (mSelectedWifiConnectType == ConnectType.SOFTAP_24)) {
                    connectType = mSelectedWifiConnectType;
                    log = "handleSoftApConnection - selection: " + connectType + " scInfo { " + scinfo + " }";
                    Utils.dLog(TAG, log);

                    String softApBssid = null;
                    String softApSsid = null;
                    String softApPass = null;
                    int softApFreq = 0;
                    // Credentials come from the info; a pick whose BSSID is missing from the info
                    // becomes HOMEAP.
                    if ((connectType == ConnectType.SOFTAP_5) && ! TextUtils.isEmpty(scinfo.get("SOFTAP50BSSID"))) {
                        softApBssid = scinfo.get("SOFTAP50BSSID").toLowerCase();
                        softApSsid = scinfo.get("SOFTAP50SSID");
                        softApPass = scinfo.get("SOFTAP50PASSWORD");
                        softApFreq = (scinfo.getAsInteger("SOFTAP50FREQUENCY") == null) ? 0 : scinfo.getAsInteger("SOFTAP50FREQUENCY");
                    } else if ((connectType == ConnectType.SOFTAP_24) && ! TextUtils.isEmpty(scinfo.get("SOFTAP24BSSID"))) {
                        softApBssid = scinfo.get("SOFTAP24BSSID").toLowerCase();
                        softApSsid = scinfo.get("SOFTAP24SSID");
                        softApPass = scinfo.get("SOFTAP24PASSWORD");
                        softApFreq = (scinfo.getAsInteger("SOFTAP24FREQUENCY") == null) ? 0 : scinfo.getAsInteger("SOFTAP24FREQUENCY");
                    } else {
                        // use home AP on default or empty config
                        String homeAPLog = "handleSoftApConnection - soft AP network NOT selected (" + connectType + "); select home AP";
                        Utils.dLog(TAG, homeAPLog);
                        connectType = ConnectType.HOMEAP;
                    }

                    // process new network
                    if (connectType != ConnectType.HOMEAP) {
                        // get current connection details
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        int curNetId = wifiInfo.getNetworkId();
                        int connectedFreq = wifiInfo.getFrequency();
                        String connectedBssid = wifiInfo.getBSSID();
                        String xssid = Utils.stripQuotes(wifiInfo.getSSID());
                        String currentNetworkDetails = "handleSoftApConnection - current connection ( id:" + curNetId + " ; freq:" + connectedFreq + " ; SSID:" + xssid + " ; BSSID:" + connectedBssid + " )";
                        Utils.dLog(TAG, currentNetworkDetails);

                        // Hidden WPA-PSK config; the SSID and passphrase are wrapped in double
                        // quotes as WifiConfiguration expects for text values.
                        WifiConfiguration softApConfig = new WifiConfiguration();

                        softApConfig.BSSID = softApBssid;
                        softApConfig.SSID = "\"" + softApSsid + "\"";
                        softApConfig.hiddenSSID = true;
                        softApConfig.preSharedKey = "\"" + softApPass + "\"";

                        softApConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        softApConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                        int netId = mWifiManager.addNetwork(softApConfig);
                        if (netId == -1) {
                            Log.e(TAG, "handleSoftApConnection failure - unable to add soft AP network; config: " + softApConfig);
                            connectType = ConnectType.HOMEAP;
                        } else {

                            // attempt to switch to the soft AP network's channel
                            String requestNetworkDetails = "handleSoftApConnection - connection request ( id:" + netId + " ; freq:" + softApFreq + " ; BSSID:" + softApBssid + " )";
                            Utils.dLog(TAG, requestNetworkDetails);

                            // Already on the requested soft AP (same id, frequency and BSSID): it
                            // is marked connecting and processed as an immediate success, so the
                            // usual settle steps still run.
                            if ((netId == curNetId) && (softApFreq == connectedFreq) && softApBssid.equalsIgnoreCase(connectedBssid)) {
                                Log.i(TAG, "handleSoftApConnection - already connected to requested network");

                                if (connectType == ConnectType.SOFTAP_5) {
                                    mSoftAp50Network.update(xssid, connectedBssid, curNetId, connectedFreq);
                                    setConnectingState(mSoftAp50Network);
                                } else {
                                    mSoftAp24Network.update(xssid, connectedBssid, curNetId, connectedFreq);
                                    setConnectingState(mSoftAp24Network);
                                }

                                // trigger post connecting state and process results to handle existing connection
                                processConnectResults(true, curNetId, connectedBssid);
                            } else if (! mWifiManager.fastConnect(netId, softApFreq)) {
                                Log.e(TAG, "handleSoftApConnection failure - fastConnect to soft AP failed (removing); use home AP");
                                updateConnectMetrics(connectType, softApBssid, "_failure");
                                if (connectType == ConnectType.SOFTAP_5) {
                                    mSoftAp50Network.reportBadNetwork();
                                } else {
                                    mSoftAp24Network.reportBadNetwork();
                                }
                                removeSoftApNetwork(netId, isSoftApConnected());
                                connectType = ConnectType.HOMEAP;
                            } else {
                                // update recent networks
                                mPreferencesEditor.putString("smartconn_softap_bssid", softApBssid);
                                // update home AP connection if previous connection was not a soft AP connection
                                if ((mSoftApNetId == -1) && (curNetId != -1) && (curNetId != netId)) {
                                    mHomeApNetwork.update(xssid, connectedBssid, curNetId, connectedFreq);
                                    mProcessedBssid = connectedBssid;
                                    mPreferencesEditor.putInt("smartconn_homeap_netid", curNetId);
                                    mPreferencesEditor.putInt("smartconn_homeap_freq", connectedFreq);
                                    mPreferencesEditor.putString("smartconn_homeap_ssid", xssid);
                                    String homeApDetails = "handleSoftApConnection - saving home AP connection ( id:" + curNetId + " ; freq:" + connectedFreq + " ; SSID: " + xssid + " )";
                                    Utils.dLog(TAG, homeApDetails);
                                }
                                mPreferencesEditor.commit();

                                // remove the previous soft AP network entry when switching soft AP networks
                                if (isSoftApConnected() && (mSoftApNetId != netId)) {
                                    removeSoftApNetwork(mSoftApNetId, false);
                                }
                                mSoftApNetId = -1;

                                if (connectType == ConnectType.SOFTAP_5) {
                                    mSoftAp50Network.update(softApSsid, softApBssid, netId, softApFreq);
                                    setConnectingState(mSoftAp50Network);
                                } else {
                                    mSoftAp24Network.update(softApSsid, softApBssid, netId, softApFreq);
                                    setConnectingState(mSoftAp24Network);
                                }
                                log = "handleSoftApConnection - soft AP network connect requested ( id:" + netId + " ; freq:" + softApFreq + " ; BSSID:" + softApBssid + " )";
                                Utils.dLog(TAG, log);
                            }
                        }
                    }
                    // A failed soft AP attempt is fatal only in the forced modes; in AUTO the home
                    // AP stage below takes over.
                    if (connectType != ConnectType.HOMEAP) {
                        log = "updateNetworkConnectionInternal - using soft AP (switch requested / already connected)";
                        Utils.dLog(TAG, log);
                    } else if (mScSelect == SelectType.FORCE_SOFTAP_24 || mScSelect == SelectType.FORCE_SOFTAP_5) {
                        Log.i(TAG, "updateNetworkConnectionInternal - forced soft AP usage failure");
                        connectType = ConnectType.DEFAULT;
                        break connect;
                    } else {
                        Log.i(TAG, "updateNetworkConnectionInternal - unable to use soft AP (unavailable / failure); use home AP");
                    }
                }
            }

            // Home AP stage: when HOMEAP is forced, or in AUTO after a HOMEAP or DEFAULT result
            // with wifi active. If a soft AP is connected the home AP is restored, and connectType
            // takes the state restorePrimaryNetwork set: HOMEAP after a successful fastConnect,
            // DEFAULT otherwise, which leads to the failure path below.
            if ((mScSelect == SelectType.FORCE_HOMEAP) ||
                    ((mScSelect == SelectType.AUTO) && ((connectType == ConnectType.HOMEAP) || (connectType == ConnectType.DEFAULT)) &&
                            (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI))) {
                if ((mScSelect == SelectType.FORCE_HOMEAP) && (activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
                    Log.i(TAG, "updateNetworkConnectionInternal - wifi is NOT active network");
                    connectType = ConnectType.DEFAULT;
                    break connect;
                }
                Utils.dLog(TAG, "updateNetworkConnectionInternal - wifi is active network");
                if (! activeNetInfo.isConnected()) {
                    Log.i(TAG, "updateNetworkConnectionInternal - wifi is not connected");
                    connectType = ConnectType.DEFAULT;
                    break connect;
                }

                if (isSoftApConnected()) {
                    Utils.dLog(TAG, "updateNetworkConnectionInternal - restore primary network (home AP)");
                    restorePrimaryNetwork();
                    connectType = mConnectType;
                } else {
                    Utils.dLog(TAG, "updateNetworkConnectionInternal - using existing wifi connection (home AP)");
                    connectType = ConnectType.HOMEAP;
                    setConnectedState(connectType);
                }
            }

            if (connectType == ConnectType.DEFAULT) {
                Log.i(TAG, "updateNetworkConnectionInternal - supported / requested network connection unavailable");
            }
        }

        if (mDebug && (mStartEnableTimestamp != 0)) {
            Utils.dLog(TAG, "updateNetworkConnection - enable took " + (System.currentTimeMillis() - mStartEnableTimestamp) + " ms");
            mStartEnableTimestamp = 0;
        }

        // update metrics
        int selectMetric = mPreferences.getInt("smartconn_" + mConnectType.toString() + "_select", 0);
        mPreferencesEditor.putInt("smartconn_" + mConnectType.toString() + "_select", ++selectMetric);
        mPreferencesEditor.apply();

        StringBuilder metrics = new StringBuilder();
        metrics.append(ConnectType.DEFAULT + "(" + mPreferences.getInt("smartconn_" + ConnectType.DEFAULT + "_select", 0) + ") ");
        metrics.append(ConnectType.ETHERNET + "(" + mPreferences.getInt("smartconn_" + ConnectType.ETHERNET + "_select", 0) + ") ");
        metrics.append(ConnectType.HOMEAP + "(" + mPreferences.getInt("smartconn_" + ConnectType.HOMEAP + "_select", 0) + ") ");
        metrics.append(ConnectType.SOFTAP_24 + "(" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_24 + "_select", 0) + ") ");
        metrics.append(ConnectType.SOFTAP_5 + "(" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_5 + "_select", 0) + ")");
        Settings.System.putString(mContentResolver, "smartconn_select_metrics", metrics.toString());
        log = "updateNetworkConnection - selected: " + mConnectType.toString() + " { " + metrics.toString() + " }";
        Utils.dLog(TAG, log);

        // On failure the service goes back to the previous network (restoring the home AP if on a
        // soft AP) and retries selection in 10000 ms with a forced rescan.
        if (connectType == ConnectType.DEFAULT) {
            Log.e(TAG, "updateNetworkConnection failed - unable to update network connection (using existing)");
            // setup to use previous net
            if (mConnectType != ConnectType.DEFAULT) {
                if (isSoftApConnected()) {
                    Utils.dLog(TAG, "updateNetworkConnection - restore primary network after failure");
                    restorePrimaryNetwork();
                } else {
                    Utils.dLog(TAG, "updateNetworkConnection - using existing connection (home AP)");
                    setConnectedState(ConnectType.DEFAULT);
                }
            }

            Utils.dLog(TAG, "updateNetworkConnection - trigger re-evaluation of selection on failure");
            mLastScanResultsTimestamp = 0;
            mHandler.postDelayed(mRequestNetworkSelectionUpdateTask, 10000);

            return false;
        }
        return true;
    }

    /**
     * Passes only when the local IPv4 address and IPv4 default gateway are known and, if the info
     * gives them, the server's subnet and gateway match. A missing server subnet passes without
     * comparison; a missing server gateway passes the gateway check.
     */
    private boolean validateNetwork(SmartConnectInfo scinfo) {
        if (mDebug) {
            String currXssid = Utils.stripQuotes(mWifiManager.getConnectionInfo().getSSID());
            String scinfoXssid = Utils.stripQuotes(scinfo.get("SSID"));
            if ((!TextUtils.isEmpty(currXssid) && CORP_NETWORKS.contains(currXssid))
                    || (!TextUtils.isEmpty(scinfoXssid) && CORP_NETWORKS.contains(scinfoXssid))) {
                Log.e(TAG, "validateNetwork failure - NOTE: Corporate network in use - " + currXssid);
                return false;
            }
        }

        String gateway = null;

        StringBuilder snetAddrsV6 = new StringBuilder();
        StringBuilder snetAddrsV4 = new StringBuilder();
        String scSubnet = scinfo.get("SUBNETADDR");

        Network currentNetwork = null;
        // Address and gateway come from the first connected Network, as in the validation task.
        for (Network network : mConnectivityManager.getAllNetworks()) {
            if (mConnectivityManager.getNetworkInfo(network).isConnected()) {
                currentNetwork = network;
                break;
            }
        }

        if (currentNetwork != null) {
            LinkProperties linkProperties = mConnectivityManager.getLinkProperties(currentNetwork);
            if (linkProperties != null) {
                for (LinkAddress addr : linkProperties.getLinkAddresses()) {
                    if (addr.getAddress() instanceof Inet6Address) {
                        if (! TextUtils.isEmpty(snetAddrsV6)) {
                            snetAddrsV6.append(",");
                        }
                        snetAddrsV6.append(addr.toString());
                    } else {
                        if (! TextUtils.isEmpty(snetAddrsV4)) {
                            snetAddrsV4.append(",");
                        }
                        snetAddrsV4.append(addr.toString());
                    }
                }

                for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                    // handle only looking for ipv4 routes
                    if (routeInfo.isDefaultRoute() && ! routeInfo.toString().contains(":")) {
                        gateway = routeInfo.getGateway().getHostAddress();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(snetAddrsV4.toString())) {
            Log.i(TAG, "validateNetwork failure - local subnet addresses not found; unable to compare subnets");
            return false;
        } else if (TextUtils.isEmpty(gateway)) {
            Log.i(TAG, "validateNetwork failure - local gateway address not found; unable to compare subnets");
            return false;
        } else if (TextUtils.isEmpty(scSubnet)) {
            Log.i(TAG, "validateNetwork - server side subnet addresses not found; unable to compare subnets");
        } else {
            // check for multiple subnets and use first
            int scSubnetIndex = scSubnet.indexOf(",");
            int snetIndex = snetAddrsV4.toString().indexOf(",");
            if (snetIndex != -1) {
                Utils.dLog(TAG, "validateNetwork - NOTE: multiple local subnet addresses found, using first");
                snetAddrsV4 = new StringBuilder(snetAddrsV4.toString().substring(0, snetIndex));
            }
            if (scSubnetIndex != -1) {
                Utils.dLog(TAG, "validateNetwork - NOTE: multiple SC subnet addresses found, using first");
                scSubnet = scSubnet.substring(0, scSubnetIndex);
            }

            // check for subnet match
            int localSubnet = Utils.getSubnet(snetAddrsV4.toString());
            int serverSubnet = Utils.getSubnet(scSubnet);
            if (localSubnet != serverSubnet) {
                String log = "validateNetwork failure - subnets don't match ( " + Integer.toHexString(localSubnet) + " : " + Integer.toHexString(serverSubnet) + " )";
                Log.e(TAG, log);
                KdmRecorder.record(KdmRecorder.createEvent("wifiKDM", "wifi-sc-subnet-mismatch", 1.0, "count"));
                return false;
            }

            String scGateway = scinfo.get("GATEWAYADDR");
            if (! TextUtils.isEmpty(scGateway)) {
                if (! gateway.equals(scGateway)) {
                    String log = "validateNetwork failure - gateways don't match ( " + gateway + " : " + scGateway + " )";
                    Log.e(TAG, log);
                    return false;
                }
            } else {
                Log.i(TAG, "validateNetwork - server side gateway address not found; unable to compare gateways");
            }
        }
        return true;
    }

    // restore the primary network connection, if necessary
    private boolean restorePrimaryNetwork() {
        boolean result = true;

        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        // With ethernet active there is no wifi to switch, so the soft AP entry is dropped and the
        // state settles on DEFAULT.
        if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            // ethernet is current network connection; no wifi to disable
            Utils.dLog(TAG, "restorePrimaryNetwork - ethernet is active network");
            if (netInfo.isConnected()) {
                Utils.dLog(TAG, "restorePrimaryNetwork - using ethernet");
            }
            clearSoftApNetwork();
            setConnectedState(ConnectType.DEFAULT);
        } else {
            if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                Utils.dLog(TAG, "restorePrimaryNetwork - wifi is active network");
            } else {
                Utils.dLog(TAG, "restorePrimaryNetwork - assume wifi will become active network");
            }

            // return to the previous (home AP) connection
            int netId = -1;
            int prevNetId = -1;
            if (isWifiConnected(netInfo)) {
                WifiInfo curNetwork = mWifiManager.getConnectionInfo();
                netId = curNetwork.getNetworkId();
            }
            prevNetId = mHomeApNetwork.mNetId;

            String log = "restorePrimaryNetwork - current network id: " + netId + " ; home AP network id: " + prevNetId;
            Utils.dLog(TAG, log);

            // With no home AP id the soft AP entry is dropped; then, if wifi is down or still on
            // the soft AP, a reconnect is left to auto-join (connecting, DEFAULT), and otherwise
            // the current network is accepted. A known home id with wifi down is re-enabled and
            // also waited on as auto-join. Being already on the home id settles at once.
            if ((netId == -1) || (prevNetId == -1) || (netId == prevNetId)) {
                if (prevNetId == -1) {
                    int previousNetId = mSoftApNetId;
                    clearSoftApNetwork();
                    if ((netId == -1) || (netId == previousNetId)) {
                        // reconnect and rely on auto-join to restore the previous network
                        if (! mWifiManager.reconnect()) {
                            Log.i(TAG, "restorePrimaryNetwork - failed to reconnect");
                        }
                        Log.i(TAG, "restorePrimaryNetwork - previous network not known; rely on auto-join");
                        setConnectingState(null);
                    } else {
                        Log.i(TAG, "restorePrimaryNetwork - assume previous network already connected; nothing to do");
                        setConnectedState(ConnectType.DEFAULT);
                    }
                } else if (netId == -1) {
                    Log.i(TAG, "restorePrimaryNetwork - no existing connection (yet) to restore from; re-enable home AP");
                    // enable network
                    if (! mWifiManager.enableNetwork(prevNetId, true)) {
                        Log.e(TAG, "restorePrimaryNetwork - failed to re-enable home AP network; rely on auto-join");
                        clearSoftApNetwork();
                    }
                    setConnectingState(null);
                } else if (prevNetId == netId) {
                    Log.i(TAG, "restorePrimaryNetwork - previous network already connected; nothing to do");
                    clearSoftApNetwork();
                    setConnectedState(ConnectType.DEFAULT);
                }
            } else {
                // On another network with a known home AP, fastConnect to the saved id and
                // frequency is tried; success waits on the home AP record, and failure counts a
                // home AP failure and falls back to enableNetwork plus auto-join.
                int freq = mHomeApNetwork.mFreq;
                String xssid = mHomeApNetwork.mSsid;
                result = mWifiManager.fastConnect(prevNetId, freq);
                if (! result) {
                    Log.e(TAG, "restorePrimaryNetwork failure - unable to fastConnect to previous connection");
                    updateConnectMetrics(ConnectType.HOMEAP, xssid, "_failure");
                    if (! mWifiManager.enableNetwork(prevNetId, true)) {
                        Log.e(TAG, "restorePrimaryNetwork - failed to re-enable home AP network; rely on auto-join");
                        clearSoftApNetwork();
                    }
                    setConnectingState(null);
                } else {
                    log = "restorePrimaryNetwork - saved wifi connection enable requested ( id:" + prevNetId + " ; freq:" + freq + " ; SSID:" + xssid + " )";
                    Utils.dLog(TAG, log);

                    setConnectingState(mHomeApNetwork);
                }
            }
        }
        if (mDebug && (mStartDisableTimestamp != 0)) {
            Utils.dLog(TAG, "restorePrimaryNetwork - disable took " + (System.currentTimeMillis() - mStartDisableTimestamp) + " ms");
            mStartDisableTimestamp = 0;
        }
        return result;
    }

    /**
     * Settles on a type without a pending network. With DEFAULT, updateAllConnectMetrics receives
     * null arguments, which changes no stored counter and only rewrites each type's published
     * metrics string.
     */
    private void setConnectedState(ConnectType newConnectType) {
        if (mDebug && !mProcessingConnect) {
            if (newConnectType == mConnectType) {
                String log = "setConnectedState - already set to connected " + newConnectType + "; process anyway";
                Utils.dLog(TAG, log);
            }
        }
        // clear metrics on internal init
        if (newConnectType == ConnectType.DEFAULT) {
            updateAllConnectMetrics(null, null);
        }
        setConnectState(false, newConnectType, null);
    }

    /**
     * A null network means waiting on auto-join, recorded as a DEFAULT pending type.
     */
    private void setConnectingState(WifiNetwork network) {
        ConnectType pendingConnectType = (network == null) ? ConnectType.DEFAULT : network.mConnectType;
        setConnectState(true, pendingConnectType, network);
    }

    // perform actions on enable / disable connection state changes
    private synchronized void setConnectState(boolean processing, ConnectType newConnectType, WifiNetwork pendingNetwork) {
        // clean up handlers with connection state change
        clearConnectionHandlers();

        // update metrics and timestamps for disconnect and init
        long curTime = System.currentTimeMillis();
        // Leaving a non-default type records how long it was connected. A change to another
        // non-default type while enabled counts as a switch; anything else closes the session and
        // records its length keyed by the number of switches, for example HOMEAP then SOFTAP_5
        // then DEFAULT records one switch.
        if ((mConnectType != ConnectType.DEFAULT) && (mSessionStartTimestamp != 0) &&
                (mConnectStartTimestamp != 0) && (newConnectType != mConnectType)) {
            long connectDuration = curTime - mConnectStartTimestamp;
            KdmEvent metric = KdmRecorder.createEvent("wifiKDM", "wifi-sc-connect-duration", connectDuration, "ms");
            metric.setDimension("key", mConnectType.toString());
            KdmRecorder.record(metric);
            mConnectStartTimestamp = 0;

            if (! isDisabled() && (newConnectType != ConnectType.DEFAULT)) {
                mSessionConnectSwitches++;
            } else {
                long sessionDuration = curTime - mSessionStartTimestamp;
                metric = KdmRecorder.createEvent("wifiKDM", "wifi-sc-session-duration", sessionDuration, "ms");
                metric.setDimension("key", Integer.toString(mSessionConnectSwitches));
                KdmRecorder.record(metric);
                mSessionStartTimestamp = 0;
                mSessionConnectSwitches = 0;
            }
        }
        // Timers start only for a settled, enabled state, and the session start is kept across
        // switches.
        if (isEnabled() && ! processing && (mConnectStartTimestamp == 0)) {
            if (mSessionStartTimestamp == 0) {
                mSessionStartTimestamp = curTime;
            }
            mConnectStartTimestamp = curTime;
        }

        mConnectType = newConnectType;
        mProcessingConnect = processing;
        mPendingStateChange = false;
        updateStatusDetails(null);
        // While connecting, only the wifi state broadcast is watched, with a timeout of 10000 ms,
        // or 15000 ms for auto-join.
        if (processing) {
            mPendingNetwork.set(pendingNetwork);
            String pendNetworkDetails = "setConnectState - connecting { connectType:" + newConnectType +
                    " ; pendingNetId:" + mPendingNetwork.mNetId +
                    " ; pendingXssid:" + mPendingNetwork.mXssid +
                    " ; pendingFreq:" + mPendingNetwork.mFreq + " }";
            Utils.dLog(TAG, pendNetworkDetails);

            mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mNetworkStateChangedReceiver, intentFilter);

            int timeout = 10000;
            if (isAutoJoinConnecting()) {
                timeout = 15000;
            }
            mHandler.postDelayed(mConnectTimeoutTask, timeout);

        } else {
            String details = "setConnectState - connected ";
            if (mConnectType == ConnectType.DEFAULT) {
                details += "(or forced DEFAULT for init / timeout / destroy) ";
            }
            details += "{ connectType:" + newConnectType + " }";
            Utils.dLog(TAG, details);

            // clear home AP connected details when not switching to a soft AP network
            if (! isSoftApConnected()) {
                mPreferencesEditor.putInt("smartconn_homeap_netid", -1);
                mPreferencesEditor.putString("smartconn_homeap_ssid", "");
                mPreferencesEditor.putInt("smartconn_homeap_freq", 0);
                mPreferencesEditor.putString("smartconn_softap_bssid", "");
                mPreferencesEditor.commit();
                Utils.dLog(TAG, "setConnectState - clearing home AP connection details from recovery cache");
            }

            // While enabled: the settled wifi type is remembered (ethernet is not), connectivity
            // and validated-wifi changes are watched, validation restarts at 5 s, and a queued
            // disable runs now.
            if (isEnabled()) {
                if (mConnectType != ConnectType.ETHERNET) {
                    // save last enable selection based on update (otherwise no selection change)
                    mLastEnabledWifiConnectType = mConnectType;
                    mPreferencesEditor.putInt("smartconn_last_connect", mLastEnabledWifiConnectType.ordinal());
                    mPreferencesEditor.commit();
                }

                Utils.dLog(TAG, "setConnectState - establish connection validation while enabled");
                mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                if (mPackageManager.hasSystemFeature("com.fireos.sdk.amazon_network_monitor")) {
                    intentFilter.addAction("com.amazon.tv.networkmonitor.INTERNET_UP");
                    intentFilter.addAction("com.amazon.tv.networkmonitor.INTERNET_DOWN");
                }
                registerReceiver(mNetworkStateChangedReceiver, intentFilter);

                final NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                mNetworkChangeCallback = new NetworkChangeCallback();
                mConnectivityManager.registerNetworkCallback(builder.build(), mNetworkChangeCallback);

                // use to validate connection of application to service while connection enabled
                mConnectionValidationPeriod = 5;
                mHandler.post(mConnectionValidationAsyncTask);

                // handle any queued disable request
                if (mQueuedDisableCallerUid != -1) {
                    Log.i(TAG, "setConnectState - process any queued disable requests");
                    disableInternal(mQueuedDisableCallerUid);
                }
            } else {
                // While disabled, a non-DEFAULT state is moved to DEFAULT in a later post if no
                // new connect has started by then. A queued enable runs now, and a queued cleanup
                // is posted and drops any queued update.
                if (mConnectType != ConnectType.DEFAULT) {
                    Log.i(TAG, "setConnectState - disable complete; post request to transition back to DEFAULT");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dLog(TAG, "setConnectState runnable - handle transition back to DEFAULT when disabled");
                            synchronized (SmartConnectService.this) {
                                if (! mProcessingConnect && (mConnectType != ConnectType.DEFAULT)) {
                                    setConnectedState(ConnectType.DEFAULT);
                                }
                            }
                        }
                    });
                }

                // handle any queued enable request
                if (mQueuedEnableCallerUid != -1) {
                    Log.i(TAG, "setConnectState - process any queued enable requests");
                    enableInternal(mQueuedEnableBinder, mQueuedEnableCallerUid);
                }
                if (mQueuedCleanup) {
                    Log.i(TAG, "setConnectState - post request to handle queued cleanup requests");
                    mHandler.post(mCleanupTask);
                    mQueuedCleanup = false;
                    if (mQueuedUpdateInfo != null) {
                        Log.i(TAG, "setConnectState - clear queued update request due to cleanup (unbind)");
                        mQueuedUpdateInfo = null;
                        mQueuedUpdateCallerUid = -1;
                    }
                }
            }

            // handle any queued update
            if (mQueuedUpdateInfo != null) {
                Log.i(TAG, "setConnectState - process any queued update requests");
                updateInternal(mQueuedUpdateInfo, mQueuedUpdateCallerUid);
            }
        }
    }

    /**
     * Leaves no validation posts, connect timeout, receiver or network callback registered, and
     * resets the validation results.
     */
    private void clearConnectionHandlers() {
        mHandler.removeCallbacks(mConnectTimeoutTask);
        mHandler.removeCallbacks(mConnectionValidationTask);
        mHandler.removeCallbacks(mConnectionValidationAsyncTask);
        if (mNetworkStateChangedReceiver != null) {
            unregisterReceiver(mNetworkStateChangedReceiver);
            mNetworkStateChangedReceiver = null;
        }
        if (mNetworkChangeCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkChangeCallback);
            mNetworkChangeCallback = null;
        }
        mInternetValidated = false;
        mConnectionValidStatus = null;
    }

    /**
     * Settles a connect attempt or reacts to a lost connection. Losing a settled connection counts
     * it against the network (except ethernet or DEFAULT), restores the home network and retries
     * selection in 10 s. A pending attempt adopts the pending network, updates metrics and either
     * settles or recovers on failure.
     */
    private void processConnectResults(boolean connected, int netId, String bssid) {
        boolean pending = isPendingConnectionMatch(connected, netId, bssid);
        String pendingXssid = mPendingNetwork.mXssid;
        int pendingNetId = mPendingNetwork.mNetId;
        String log = "processConnectResults - connected:" + connected +
                " ; expectedConnection:" + pending +
                " ; connectType:" + mConnectType +
                " ; BSSID:" + bssid +
                " / pending netXssid:" + pendingXssid +
                " ; netId:" + netId + " / pending netId:" + pendingNetId;
        Utils.dLog(TAG, log);
        // Recorded so the receiver ignores further broadcasts for this BSSID.
        mProcessedBssid = bssid;

        if (! mProcessingConnect && ! connected) {
            Log.e(TAG, "processConnectResults - connection lost; attempt to restore primary network");

            // check for unintended connection loss (excluding wired connection)
            if ((mConnectType != ConnectType.ETHERNET) && (mConnectType != ConnectType.DEFAULT) &&
                    ! isEthernetActiveNetwork(mConnectivityManager.getActiveNetworkInfo())) {
                KdmEvent metric = KdmRecorder.createEvent("wifiKDM", "wifi-sc-network-lost", 1.0, "count");
                metric.setDimension("key", mConnectType.toString());
                KdmRecorder.record(metric);
                mConnectedNetwork.reportBadNetwork();

                // clear last connection type on state change, resetting algorithmic preference
                mLastEnabledWifiConnectType = ConnectType.DEFAULT;
                mPreferencesEditor.putInt("smartconn_last_connect", mLastEnabledWifiConnectType.ordinal());
                mPreferencesEditor.commit();
            }

            restorePrimaryNetwork();

            Utils.dLog(TAG, "processConnectResults - trigger re-evaluation of selection on failure");
            mLastScanResultsTimestamp = 0;
            mHandler.postDelayed(mRequestNetworkSelectionUpdateTask, 10000);
        } else if (! mProcessingConnect) {
            Utils.dLog(TAG, "processConnectResults - no pending wifi connection to process");
        } else {
            mConnectedNetwork.set(mPendingNetwork);
            mPendingNetwork.clear();

            // update metrics for the connection attempt
            if (! isAutoJoinConnecting()) {
                updateAllConnectMetrics(pendingXssid, pending ? "_success" : "_failure");
            }

            if (isSoftApConnecting()) {
                Utils.dLog(TAG, "processConnectResults - soft AP switch " + (pending ? "success" : "failure"));

                // The pending id is kept even on failure, so clearSoftApNetwork can remove that
                // entry and reset the id to -1.
                mSoftApNetId = pendingNetId;
                if (! pending) {
                    mConnectedNetwork.reportBadNetwork();
                    clearSoftApNetwork();
                }
            } else { // home AP or existing connection
                String restoreLog = "processConnectResults - ";
                restoreLog += (mConnectType == ConnectType.HOMEAP) ? "home AP restore " : "auto-join recovery ";
                restoreLog += pending ? "success" : "failure";
                Utils.dLog(TAG, restoreLog);

                // After a home AP restore or auto-join any leftover soft AP entry is removed; a
                // DEFAULT pending record is replaced by the home AP record.
                clearSoftApNetwork();
                if (mConnectedNetwork.mConnectType == ConnectType.DEFAULT) {
                    Utils.dLog(TAG, "setConnectState - use home AP network for default network connection");
                    mConnectedNetwork.set(mHomeApNetwork);
                }
            }

            // check for fastconnect failures
            if (! pending && (! isAutoJoinConnecting())) {
                String errorLog = "processConnectResults - handle fastconnect failure; attempt to restore primary network";
                Log.e(TAG, errorLog);

                restorePrimaryNetwork();

                Utils.dLog(TAG, "processConnectResults - trigger re-evaluation of selection on failure");
                mLastScanResultsTimestamp = 0;
                mHandler.postDelayed(mRequestNetworkSelectionUpdateTask, 10000);
            } else {
                setConnectedState(mConnectType);
            }
        }
    }

    /**
     * Enabled exactly while a client's death recipient is installed, set in enableInternal and
     * cleared in disableInternal and cleanup(true).
     */
    private boolean isEnabled() {
        return mCallerBinderDeathRecipient != null;
    }

    private boolean isDisabled() {
        return ! isEnabled();
    }

    private boolean isSoftApConnectType() {
        return  (mConnectType == ConnectType.SOFTAP_5) || (mConnectType == ConnectType.SOFTAP_24);
    }

    private boolean isSoftApConnecting() {
        return mProcessingConnect && isSoftApConnectType();
    }

    /**
     * Settled on a soft AP type with its network id recorded by processConnectResults.
     */
    private boolean isSoftApConnected() {
        return ! mProcessingConnect && isSoftApConnectType() && mSoftApNetId != -1;
    }

    private boolean isAutoJoinConnecting() {
        return mProcessingConnect && mConnectType == ConnectType.DEFAULT;
    }

    private static boolean isWifiConnected(NetworkInfo networkInfo) {
        return (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                && (networkInfo.isConnected()));
    }

    private static boolean isEthernetActiveNetwork(NetworkInfo networkInfo) {
        return  (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET));
    }

    private static boolean isEthernetConnected(NetworkInfo networkInfo) {
        return  (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                && (networkInfo.isConnected()));
    }

    /**
     * A connect event matches the pending attempt when connected and either auto-join accepts any
     * network, a soft AP attempt's reported BSSID equals the pending network's mXssid, or a home
     * AP attempt's network id equals the pending id.
     */
    private boolean isPendingConnectionMatch(boolean connected, int netId, String bssid) {
        return connected &&
                (isAutoJoinConnecting() ||
                        (isSoftApConnecting() && TextUtils.equals(bssid, mPendingNetwork.mXssid)) ||
                        (mProcessingConnect && (mConnectType == ConnectType.HOMEAP) && (netId == mPendingNetwork.mNetId)));
    }

    /**
     * Publishes a one-line status to Settings "smartconn_status", for example "HOMEAP [ connected
     * - IP:ipv4,ipv6 ( ... ) ; enabled (1200ms ; 5400ms ; 2 switches) ; validated (23ms) ] {
     * decision }". Addresses are shown in full only in debug mode.
     */
    private void updateStatusDetails(String connectStatus) {
        StringBuilder statusBuilder = new StringBuilder();

        statusBuilder.append(mConnectType.toString());
        statusBuilder.append(" [ ");
        if (mProcessingConnect) {
            if (isSoftApConnectType()) {
                statusBuilder.append("connecting");
            } else {
                statusBuilder.append("restoring");
            }
            statusBuilder.append(" ; ");
        } else if (isEnabled()) {
            statusBuilder.append("connected");

            Network currentNetwork = null;
            for (Network network : mConnectivityManager.getAllNetworks()) {
                if (mConnectivityManager.getNetworkInfo(network).isConnected()) {
                    currentNetwork = network;
                    break;
                }
            }

            // limit LinkAddresses to one V6 and one V4
            if (currentNetwork != null) {
                LinkProperties linkProperties = mConnectivityManager.getLinkProperties(currentNetwork);
                if (linkProperties != null) {
                    StringBuilder ipAddrs = new StringBuilder();

                    boolean foundV6 = false;
                    boolean foundV4 = false;
                    Iterator<LinkAddress> linkAddrIter = linkProperties.getLinkAddresses().iterator();
                    // At most one IPv6 and one IPv4 address are listed, in the order the link
                    // reports them.
                    while (linkAddrIter.hasNext() && (! foundV4 || ! foundV6)) {
                        LinkAddress addr = linkAddrIter.next();
                        boolean isV6 = addr.getAddress() instanceof Inet6Address;
                        if (! foundV6 && isV6) {
                            if (! TextUtils.isEmpty(ipAddrs)) {
                                ipAddrs.append(",");
                            }
                            ipAddrs.append(mDebug ? addr.toString() : "ipv6");
                            foundV6 = true;
                        } else if (! foundV4 && ! isV6) {
                            if (! TextUtils.isEmpty(ipAddrs)) {
                                ipAddrs.append(",");
                            }
                            ipAddrs.append(mDebug ? addr.toString() : "ipv4");
                            foundV4 = true;
                        }
                    }
                    statusBuilder.append(" - IP:" + ipAddrs.toString());
                }
            }

            if (! isEthernetActiveNetwork(mConnectivityManager.getActiveNetworkInfo())) {
                String networkDetails = getActiveWifiNetworkDetails(isSoftApConnected(), true);
                if (networkDetails != null) {
                    statusBuilder.append(networkDetails);
                } else {
                    statusBuilder.append(" (pending)");
                }
            }
            statusBuilder.append(" ; ");
        }

        if (isEnabled()) {
            statusBuilder.append("enabled");
            if (! mProcessingConnect) {
                long curTime = System.currentTimeMillis();
                // The session time is shown only when it differs from the current connection's
                // start, that is after at least one switch; switches appear only when non-zero.
                statusBuilder.append(" (").append(curTime - mConnectStartTimestamp).append("ms")
                        .append((mSessionStartTimestamp != mConnectStartTimestamp) ? " ; " + (curTime - mSessionStartTimestamp) + "ms" : "")
                        .append((mSessionConnectSwitches != 0) ? " ; " + mSessionConnectSwitches + " switches" : "")
                        .append(")");
            }
        } else {
            statusBuilder.append("disabled");
        }
        if (! TextUtils.isEmpty(connectStatus)) {
            statusBuilder.append(" ; " + connectStatus);
        }
        statusBuilder.append(" ]");

        if (isEnabled() && (mConnectType != ConnectType.ETHERNET) && (mWifiDecisionDetails != null)) {
            statusBuilder.append(" { " + mWifiDecisionDetails + " }");
        }
        Settings.System.putString(mContentResolver, "smartconn_status", statusBuilder.toString());
        Log.i(TAG, "updateStatusDetails - status: " + statusBuilder);
    }

    private NetworkChangeCallback mNetworkChangeCallback = null;
    /**
     * Registered only while enabled and settled, for validated wifi with internet. Any capability
     * change of such a network triggers a validation run.
     */
    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Utils.dLog(TAG, "mNetworkChangeCallback.onCapabilitiesChanged - trigger validation check");
            mHandler.post(mConnectionValidationAsyncTask);
        }
    }

    /**
     * Refreshes mConnectedNetwork from the current wifi info, samples signal averages, copies the
     * record back to the matching soft AP or home AP record, and optionally builds a details
     * string. Returns null when wifi is not the connected active network or no details were asked
     * for.
     */
    private String getActiveWifiNetworkDetails(boolean includeMac, boolean buildStr) {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (! isWifiConnected(mConnectivityManager.getActiveNetworkInfo()) || wifiInfo == null) {
            Utils.dLog(TAG, "getActiveWifiNetworkDetails - unavailable; wifi not avail");
            return null;
        }
        mConnectedNetwork.update(Utils.stripQuotes(wifiInfo.getSSID()),
                wifiInfo.getBSSID(),
                wifiInfo.getNetworkId(),
                wifiInfo.getFrequency());

        int noise;
        int congestion = -1;
        // get and update average signal values
        WifiNetwork network = mConnectedNetwork;
        int rssi = wifiInfo.getRssi();
        noise = getNoise();
        if (mPackageManager.hasSystemFeature("com.fireos.sdk.amazon_wifi_manager") &&
                mPackageManager.hasSystemFeature("com.fireos.sdk.amazon_wifi_manager", 10)) {
            congestion = mWifiManager.getCongestion();
        }

        long curTime = System.currentTimeMillis();
        // Samples are taken at most every 5000 ms; for example, an update 3000 ms after the last
        // is skipped. A clock earlier than or equal to the last sample also takes a sample.
        if (curTime <= network.mLastSignalUpdate || curTime - network.mLastSignalUpdate > 5000L) {
            network.updateRssi(rssi, false);
            network.mNoiseAvg = WifiNetwork.updateAvg(network.mNoiseAvg, noise, 0);
            network.mSnrAvg = WifiNetwork.updateAvg(network.mSnrAvg, WifiNetwork.getSnr(rssi, noise), -127);
            network.mCongestionAvg = WifiNetwork.updateAvg(network.mCongestionAvg, congestion, -1);
            network.mLastSignalUpdate = System.currentTimeMillis();
            if (network.mFirstSignalUpdate == 0) {
                network.mFirstSignalUpdate = network.mLastSignalUpdate;
            }
        }

        // update network info
        if ((mConnectedNetwork.mConnectType == ConnectType.SOFTAP_5) &&
                mConnectedNetwork.isSameNetworkAs(mSoftAp50Network)) {
            mSoftAp50Network.set(mConnectedNetwork);
        } else if ((mConnectedNetwork.mConnectType == ConnectType.SOFTAP_24) &&
                mConnectedNetwork.isSameNetworkAs(mSoftAp24Network)) {
            mSoftAp24Network.set(mConnectedNetwork);
        } else if (mConnectedNetwork.mConnectType == ConnectType.HOMEAP) {
            // reset algorithmic selection on home AP network change
            if (!mConnectedNetwork.isSameNetworkAs(mHomeApNetwork)) {
                mLastEnabledWifiConnectType = ConnectType.DEFAULT;
                mPreferencesEditor.putInt("smartconn_last_connect", mLastEnabledWifiConnectType.ordinal());
                mPreferencesEditor.commit();
                Log.i(TAG, "getActiveWifiNetworkDetails - home AP network change; trigger re-evaluation of selection");
                mLastScanResultsTimestamp = 0;
                mHandler.post(mRequestNetworkSelectionUpdateTask);
            }
            mHomeApNetwork.set(mConnectedNetwork);
        } else {
            // current connection in transition; don't update saved network details
            Utils.dLog(TAG, "getActiveWifiNetworkDetails - network still in transition; don't update base network yet");
        }

        StringBuilder activeNetworkDetails = null;
        if (buildStr) {
            activeNetworkDetails = new StringBuilder();

            activeNetworkDetails.append(" ( ");
            activeNetworkDetails.append("SSID:" + (mDebug ? mConnectedNetwork.mSsid : Utils.privacyHash(mConnectedNetwork.mSsid)));
            activeNetworkDetails.append(" ; ");
            if (includeMac) {
                activeNetworkDetails.append("DEV:" + (mDebug ? wifiInfo.getMacAddress() : Utils.privacyHash(wifiInfo.getMacAddress())));
                activeNetworkDetails.append(" -> ");
            }
            activeNetworkDetails.append("ID:" + (mDebug ? mConnectedNetwork.mBssid : Utils.privacyHash(mConnectedNetwork.mBssid)));
            activeNetworkDetails.append(" ; freq:" + mConnectedNetwork.mFreq);
            rssi = mConnectedNetwork.getRssi();
            activeNetworkDetails.append(" ; RSSI:" + rssi);

            noise = mConnectedNetwork.getNoise();
            if (noise != 0) {
                activeNetworkDetails.append(" ; noise:" + noise);
                activeNetworkDetails.append(" ; SNR:" + mConnectedNetwork.getSnr());
            }
            congestion = mConnectedNetwork.getCongestion();
            if (congestion != -1) {
                activeNetworkDetails.append(" ; congestion:" + congestion);
            }

            activeNetworkDetails.append(" ; usable:" + mConnectedNetwork.isUsable());
            activeNetworkDetails.append(" )");
        }
        return (activeNetworkDetails == null) ? null : activeNetworkDetails.toString();
    }

    /**
     * Builds the per-type summary from preferences; "blacklisted" shows whether the stored
     * _blacklist value is non-zero.
     */
    private String getConnectionMetrics(ConnectType connectType) {
        StringBuilder metric = new StringBuilder();
        String prefix = "smartconn_" + connectType.toString();
        String id = mPreferences.getString(prefix + "_xssid", "");
        metric.append("ID:" + (mDebug ? id : Utils.privacyHash(id)));
        metric.append(" ; success:" + mPreferences.getInt(prefix + "_success", 0));
        metric.append(" ; failure:" + mPreferences.getInt(prefix + "_failure", 0));
        metric.append(" ; not found:" + mPreferences.getInt(prefix + "_notfound", 0));
        metric.append(" ; last RSSI:" + mPreferences.getInt(prefix + "_rssi", WifiNetwork.RSSI_INVALID));
        metric.append(" ; AP freq matches:" + mPreferences.getInt(prefix + "_freqmatch", 0));
        metric.append(" ; bad reports:" + mPreferences.getInt(prefix + "_badreport", 0));
        long blacklistTimeout = mPreferences.getLong(prefix + "_blacklist", 0);
        metric.append(" ; blacklisted:" + (blacklistTimeout != 0));
        return metric.toString();
    }

    /**
     * Applies the same metric to all three types, but updateConnectMetrics only counts for the
     * type whose saved id equals xssid. Success or failure also republishes the all-time totals to
     * Settings.
     */
    private void updateAllConnectMetrics(String xssid, String metricPref) {
        updateConnectMetrics(ConnectType.SOFTAP_5, xssid, metricPref);
        updateConnectMetrics(ConnectType.SOFTAP_24, xssid, metricPref);
        updateConnectMetrics(ConnectType.HOMEAP, xssid, metricPref);
        if (TextUtils.equals(metricPref, "_success") || TextUtils.equals(metricPref, "_failure")) {
            StringBuilder totals = new StringBuilder();
            totals.append(ConnectType.SOFTAP_5 + "(success:" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_5 + "_total_success", 0) +
                    " ; failure:" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_5 + "_total_failure", 0) +
                    " ; bad report:" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_5 + "_total_badreport", 0) + ") ");
            totals.append(ConnectType.SOFTAP_24 + "(success:" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_24 + "_total_success", 0) +
                    " ; failure:" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_24 + "_total_failure", 0) +
                    " ; bad report:" + mPreferences.getInt("smartconn_" + ConnectType.SOFTAP_24 + "_total_badreport", 0) + ") ");
            totals.append(ConnectType.HOMEAP + "(success:" + mPreferences.getInt("smartconn_" + ConnectType.HOMEAP + "_total_success", 0) +
                    " ; failure:" + mPreferences.getInt("smartconn_" + ConnectType.HOMEAP + "_total_failure", 0) +
                    " ; bad report:" + mPreferences.getInt("smartconn_" + ConnectType.HOMEAP + "_total_badreport", 0) + ")");
            Settings.System.putString(mContentResolver, "smartconn_connect_metrics", totals.toString());

            String log = "updateAllConnectMetrics - total connects { " + totals.toString() + " }";
            Utils.dLog(TAG, log);
        }
    }

    /**
     * Shorthand for metrics that take no value.
     */
    private void updateConnectMetrics(ConnectType connectType, String xssid, String metricPref) {
        updateConnectMetrics(connectType, xssid, metricPref, 0);
    }

    /**
     * "_freqmatch" is the reset point: when the saved id is empty or differs, the type's id, RSSI,
     * success, failure and not-found entries are reset (the totals are not), then the match count
     * is stored. Other metrics change preferences only when xssid equals the saved id. The type's
     * summary is then republished to Settings.
     */
    private void updateConnectMetrics(ConnectType connectType, String xssid, String metricPref, int value) {
        // initialize pref names
        String prefix = "smartconn_" + connectType.toString();
        String xssidPref = prefix + "_xssid";
        String rssiPref = prefix + "_rssi";
        String successPref = prefix + "_success";
        String failurePref = prefix + "_failure";
        String notfoundPref = prefix + "_notfound";
        String freqMatchPref = prefix + "_freqmatch";
        String totalSuccessPref = prefix + "_total_success";
        String totalFailurePref = prefix + "_total_failure";
        String metric = prefix + "_metrics";

        // initialize preferences for new network
        String prefXssid = mPreferences.getString(xssidPref, "");
        boolean connectDetails = false;

        if (TextUtils.equals(metricPref, "_freqmatch")) {
            if (TextUtils.isEmpty(prefXssid) || ! xssid.equals(prefXssid)) {
                String msg = "updateConnectMetrics - initializing preference metrics for new network (" + xssid + ")";
                Utils.dLog(TAG, msg);
                mPreferencesEditor.putString(xssidPref, xssid);
                mPreferencesEditor.putInt(rssiPref, WifiNetwork.RSSI_INVALID);
                mPreferencesEditor.putInt(successPref, 0);
                mPreferencesEditor.putInt(failurePref, 0);
                mPreferencesEditor.putInt(notfoundPref, 0);
                prefXssid = xssid;
            }
            mPreferencesEditor.putInt(freqMatchPref, value);
            mPreferencesEditor.commit();
        } else {
            if (TextUtils.isEmpty(xssid) || TextUtils.isEmpty(prefXssid) || !xssid.equals(prefXssid)) {
                // nothing to increment
            } else {
                String incrPref = null;
                String totalIncrPref = null;

                // Success and failure also bump the all-time totals; success also adds the live
                // connection details to the published string.
                if (metricPref.equals("_success")) {
                    incrPref = successPref;
                    totalIncrPref = totalSuccessPref;
                    connectDetails = true;
                } else if (metricPref.equals("_failure")) {
                    incrPref = failurePref;
                    totalIncrPref = totalFailurePref;
                } else if (metricPref.equals("_notfound")) {
                    incrPref = notfoundPref;
                } else if (metricPref.equals("_rssi")) {
                    mPreferencesEditor.putInt(rssiPref, value);
                } else {
                    Utils.dLog(TAG, "updateConnectMetrics - unhandled metric preference");
                    return;
                }

                if (incrPref != null) {
                    int cur = mPreferences.getInt(incrPref, 0);
                    mPreferencesEditor.putInt(incrPref, ++cur);

                    if (totalIncrPref != null) {
                        cur = mPreferences.getInt(totalIncrPref, 0);
                        mPreferencesEditor.putInt(totalIncrPref, ++cur);
                    }
                }
                mPreferencesEditor.apply();
            }
        }

        StringBuilder metricDetails = new StringBuilder();
        if (connectDetails) {
            metricDetails.append(" connected");
            if (! isEthernetActiveNetwork(mConnectivityManager.getActiveNetworkInfo())) {
                String details = getActiveWifiNetworkDetails(false, true);
                if (details != null) {
                    metricDetails.append(details);
                } else {
                    metricDetails.append(" (pending)");
                }
            }
        }
        if (! TextUtils.isEmpty(prefXssid)) {
            metricDetails.append(" { ");
            metricDetails.append(getConnectionMetrics(connectType));
            metricDetails.append(" }");
        }

        // update metrics
        if (! TextUtils.isEmpty(metricDetails)) {
            Settings.System.putString(mContentResolver, metric, metricDetails.toString());

            if (mDebug && (TextUtils.equals(metricPref, "_success") ||
                    TextUtils.equals(metricPref, "_failure"))) {
                String log = "updateConnectMetrics - " + connectType + ":" + metricDetails;
                Utils.dLog(TAG, log);
            }
        }
    }

    /**
     * Reads the mode index from Settings "smartconn_select", defaulting to the current mode. The
     * deprecated system property is consulted only when the setting shows no change and the mode
     * is still AUTO. Returns the change flag, which stays true until updateNetworkConnection
     * consumes it.
     */
    private boolean updateScSelect() {
        int scSelectIndex = Settings.System.getInt(mContentResolver, "smartconn_select", mScSelect.ordinal());

        if ((scSelectIndex == mScSelect.ordinal()) && (mScSelect == DEFAULT_SELECT_TYPE)) {
            // check for system property override instead of settings override
            int propSelect = Utils.getPropertyInt("persist.wifi.sc.select");
            if (propSelect != mScSelect.ordinal()) {
                String log = "updateScSelect - property override selection mode is (" + scSelectIndex + ")";
                Utils.dLog(TAG, log);
                Utils.dLog(TAG, "updateScSelect - NOTE: property setting is deprecated - use settings instead");
                scSelectIndex = propSelect;
            }
        }
        if (scSelectIndex != mScSelect.ordinal()) {
            String selectDetails = "updateScSelect - override selection mode is (" + scSelectIndex + ")";
            Utils.dLog(TAG, selectDetails);
            // keep current selection for invalid value
            if (scSelectIndex >= SelectType.LAST.ordinal()) {
                scSelectIndex = mScSelect.ordinal();
            }
            mScSelect = SelectType.values()[scSelectIndex];

            mScSelectChanged = true;
        }
        String log = "updateScSelect - network selection mode is (" + mScSelect + ")";
        Utils.dLog(TAG, log);

        return mScSelectChanged;
    }

    /**
     * Only while disabled and with wifi on, removes saved configs matching either saved soft AP
     * id, or whose quoted SSID has the fixed soft AP prefix and suffix. For soft APs the saved
     * _xssid value holds the BSSID, because processScanResults passes BSSIDs as the id.
     */
    private void clearStaleSoftApNetworks() {
        // verify that Wi-Fi is available before checking network state
        if (isDisabled()) {
            if (mWifiManager.isWifiEnabled() && (mPreferences != null)) {
                String bssid24 = mPreferences.getString("smartconn_" + ConnectType.SOFTAP_24 + "_xssid", "");
                String bssid50 = mPreferences.getString("smartconn_" + ConnectType.SOFTAP_5 + "_xssid", "");

                if (mDebug && (!TextUtils.isEmpty(bssid24) || !TextUtils.isEmpty(bssid50))) {
                    String log = "clearStaleSoftApNetworks - checking for soft APs - 2.4: " + bssid24 + " / 5.0: " + bssid50;
                    Utils.dLog(TAG, log);
                }
                // clear out saved soft AP networks for auto join
                List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
                if (configuredNetworks != null && configuredNetworks.size() != 0) {
                    WifiConfiguration config;
                    for (int i = configuredNetworks.size() - 1; i >= 0; i--) {
                        config = configuredNetworks.get(i);

                        if ((!TextUtils.isEmpty(bssid24) && bssid24.equalsIgnoreCase(config.BSSID)) ||
                                (!TextUtils.isEmpty(bssid50) && bssid50.equalsIgnoreCase(config.BSSID)) ||
                                (config.SSID.startsWith("\"Amazon-") && config.SSID.endsWith("-FTVSAP\""))) {
                            String details = "clearStaleSoftApNetworks - removing soft AP network " + config.networkId + " (" + config.SSID + ")";
                            Utils.dLog(TAG, details);
                            removeSoftApNetwork(config.networkId, true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Removes the connected soft AP entry, saving the config, and forgets its id.
     */
    private void clearSoftApNetwork() {
        if (mSoftApNetId != -1) {
            removeSoftApNetwork(mSoftApNetId, true);
            mSoftApNetId = -1;
        }
    }

    /**
     * Never touches id -1 or 0, and does nothing while wifi is off. Disable, remove and save
     * failures are only logged; save is skipped when the caller passes false.
     */
    private void removeSoftApNetwork(int netId, boolean save) {
        String details = "removeSoftApNetwork - netId: " + netId;
        Utils.dLog(TAG, details);

        if (mWifiManager == null || ! mWifiManager.isWifiEnabled()) {
            Utils.dLog(TAG, "removeSoftApNetwork - wifi not enabled; skipped");
        } else if (netId == -1) {
            Utils.dLog(TAG, "removeSoftApNetwork - network id is invalid; skipped");
        } else if (netId == 0) {
            Log.e(TAG, "removeSoftApNetwork - network id for primary network (0); skipped");
        } else {
            if (! mWifiManager.disableNetwork(netId)) {
                Log.e(TAG, "removeSoftApNetwork - failed to disable soft AP network");
            }
            if (! mWifiManager.removeNetwork(netId)) {
                Log.e(TAG, "removeSoftApNetwork - failed to remove soft AP network");
            }
            if (save && ! mWifiManager.saveConfiguration()) {
                Log.e(TAG, "removeSoftApNetwork - failed to save config state");
            }
        }
    }

    /**
     * An empty or unparseable noise string gives 0, and callers treat 0 as "no noise value" and
     * leave noise and SNR out of their details.
     */
    private int getNoise() {
        String currNoise = mWifiManager.getNoise();
        int noise = 0;
        if (! TextUtils.isEmpty(currNoise)) {
            try {
                noise = Integer.parseInt(currNoise);
            } catch (NumberFormatException e) {}
        }
        return noise;
    }

    /**
     * Without destroy, cleanup waits while enabled or mid-transition by setting mQueuedCleanup.
     * Otherwise it forces the state to DEFAULT, drops queued work, unregisters handlers, receivers
     * and observers, removes soft AP and scan networks, and marks the service not set up. Destroy
     * also forgets the client and all queued enable and disable requests and removes every Handler
     * post.
     */
    private synchronized void cleanup(boolean destroy) {
        String log = "cleanup" + (destroy ? "(destroy)" : "") + ": setup=" + mIsSetupComplete.get();
        Utils.dLog(TAG, log);

        if (! destroy && (! isDisabled() || mPendingStateChange || mProcessingConnect)) {
            Utils.dLog(TAG, "cleanup - still disabling; postpone cleanup until disabled");
            mQueuedCleanup = true;
            return;
        }

        mHandler.removeCallbacks(mCleanupTask);
        mQueuedCleanup = false;

        if (mConnectType != ConnectType.DEFAULT) {
            Utils.dLog(TAG, "cleanup - force back to DEFAULT");
            setConnectedState(ConnectType.DEFAULT);
        }
        mQueuedUpdateCallerUid = -1;
        mQueuedUpdateInfo = null;
        if (destroy) {
            mCallerBinder = null;
            mCallerBinderDeathRecipient = null;
            mCallerUid = -1;
            mQueuedDisableCallerUid = -1;
            mQueuedEnableCallerUid = -1;
            mQueuedEnableBinder = null;
        }
        mScSelectChanged = false;
        mScInfoChanged = false;

        clearConnectionHandlers();
        clearScanState();
        mHandler.removeCallbacks(mRequestNetworkSelectionUpdateTask);
        if (destroy) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // always remove soft AP network on cleanup, forcing a disconnect on destroy (if connected)
        if (mSoftApNetId != -1) {
            Utils.dLog(TAG, "cleanup - force disconnect and removal of soft AP network");
            if (destroy && mWifiManager.isWifiEnabled()){
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if (mSoftApNetId == wifiInfo.getNetworkId()) {
                    mWifiManager.disconnect();
                }
            }
            clearSoftApNetwork();
        }
        removeSoftApScanNetworks();
        clearStaleSoftApNetworks();

        if (mContentResolver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
            mContentResolver = null;
        }
        if (destroy) {
            Log.i(TAG, "cleanup(destroy) - binder released");
            mBinder = null;
        }
        mIsSetupComplete.set(false);
    }

    /**
     * Returns whether setup was already complete. With keepsetup it cancels any pending cleanup or
     * performs the setup. Without keepsetup it only sets up when needed and then posts a cleanup,
     * so the setup does not outlast the caller.
     */
    private synchronized boolean ensureSetupComplete(boolean keepsetup) {
        boolean setupState = mIsSetupComplete.get();
        String log = "ensureSetupComplete - keep(" + keepsetup + ") setupComplete(" + setupState + ")";
        Utils.dLog(TAG, log);

        // keep setup and already setup, skip setup, clear cleanup
        if (keepsetup && setupState) {
            Utils.dLog(TAG, "ensureSetupComplete - already setup; clear any pending cleanup task");
            mHandler.removeCallbacks(mCleanupTask);
            mQueuedCleanup = false;
            return true;
        } else if (! setupState) {
            Utils.dLog(TAG, "setup");

            if (mIsSetupComplete.get()) {
                Utils.dLog(TAG, "setup - already setup; skipping");
            } else {
                Utils.dLog(TAG, "setup - clear any pending cleanup task");
                mHandler.removeCallbacks(mCleanupTask);
                mQueuedCleanup = false;

                if (mContentResolver == null) {
                    mContentResolver = getContentResolver();
                }
                // The wifi verbose logging flag lives in Settings.Global, while the service's own
                // keys live in Settings.System.
                mContentResolver.registerContentObserver(Settings.Global.getUriFor("wifi_verbose_logging_enabled"), false, mContentObserver);
                mContentResolver.registerContentObserver(Settings.System.getUriFor("smartconn_verbose_logging"), false, mContentObserver);
                mContentResolver.registerContentObserver(Settings.System.getUriFor("smartconn_select"), false, mContentObserver);

                updateScSelect();

                // The current BSSID is recorded so the state receiver does not treat the existing
                // connection as a new event.
                if (isWifiConnected(mConnectivityManager.getActiveNetworkInfo())) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    mProcessedBssid = wifiInfo.getBSSID();
                }
                mIsSetupComplete.set(true);
            }

            if (! keepsetup) {
                Utils.dLog(TAG, "ensureSetupComplete - don't keep setup; post cleanup request");
                mHandler.post(mCleanupTask);
            }
        }
        return setupState;
    }

    ///////////////////////////////////////////////////////////////
    //   Helper classes and enumerations                         //
    ///////////////////////////////////////////////////////////////

    // definition for wifi connection types selectable by the algorithm
    enum ConnectType {
        /**
         * Ordinals are persisted under "smartconn_last_connect" and names form preference and
         * Settings keys such as "smartconn_HOMEAP_rssi", so reordering or renaming values changes
         * stored data. DEFAULT stands for no service-chosen network: auto-join or the existing
         * connection.
         */
        DEFAULT,
        ETHERNET,
        HOMEAP,
        SOFTAP_24,
        SOFTAP_5
    };

    // definition for user selectable override (w/ default value)
    private enum SelectType {
        /**
         * Ordinals are the integer values of Settings "smartconn_select" and of the property
         * override.
         */
        AUTO,
        FORCE_ETHERNET,
        FORCE_HOMEAP,
        FORCE_SOFTAP_24,
        FORCE_SOFTAP_5,
        /**
         * Upper bound only; updateScSelect rejects indexes at or beyond it.
         */
        LAST
    };

    /**
     * On boot completed, sets the static boot flag before starting the service so onCreate
     * performs the boot-time setup.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((action != null) && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.d(TAG, "BootReceiver - auto starting SmartConnect service");
                sPerformBootSetup = true;
                Intent startServiceIntent = new Intent(context, SmartConnectService.class);
                context.startService(startServiceIntent);
            }
        }
    } // BootReceiver
}
