/*
 * Stand-in for the device platform's android.net.wifi.SmartConnectInfo: the SC info map a client
 * sends, with typed reads. Only the members SmartConnectService calls.
 */
package android.net.wifi;

import java.util.HashMap;
import java.util.Map;

public class SmartConnectInfo {
    private final Map<String, String> mInfo;

    /**
     * Keeps its own copy of the given map; a null map counts as an empty one.
     */
    public SmartConnectInfo(Map<String, String> info) {
        mInfo = (info != null) ? new HashMap<>(info) : new HashMap<>();
    }

    public String get(String key) {
        return mInfo.get(key);
    }

    /**
     * Returns null when the key is missing or its value is not a number.
     */
    public Integer getAsInteger(String key) {
        String value = mInfo.get(key);
        try {
            return (value != null) ? Integer.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null when the key is missing or its value is neither "true" nor "false".
     */
    public Boolean getAsBoolean(String key) {
        String value = mInfo.get(key);
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    /**
     * Hands out a copy, so callers may change it.
     */
    public Map<String, String> getAll() {
        return new HashMap<>(mInfo);
    }

    @Override
    public String toString() {
        return mInfo.toString();
    }
}
