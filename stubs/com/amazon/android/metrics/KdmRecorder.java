/*
 * Stand-in for the device platform's com.amazon.android.metrics.KdmRecorder: records each metric
 * event to the log instead of the device's metrics service.
 */
package com.amazon.android.metrics;

import android.util.Log;

public final class KdmRecorder {
    private static final String TAG = KdmRecorder.class.getSimpleName();

    private KdmRecorder() {
    }

    public static KdmEvent createEvent(String program, String name, double value, String unit) {
        return new KdmEvent(program, name, value, unit);
    }

    public static void record(KdmEvent event) {
        Log.i(TAG, "record - " + event);
    }
}
