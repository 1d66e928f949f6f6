/*
 * Stand-in for the device platform's com.amazon.android.metrics.KdmEvent: one metric event with
 * its dimensions, made by KdmRecorder.createEvent.
 */
package com.amazon.android.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class KdmEvent {
    private final String mProgram;
    private final String mName;
    private final double mValue;
    private final String mUnit;
    private final Map<String, String> mDimensions = new LinkedHashMap<>();

    KdmEvent(String program, String name, double value, String unit) {
        mProgram = program;
        mName = name;
        mValue = value;
        mUnit = unit;
    }

    public void setDimension(String key, String value) {
        mDimensions.put(key, value);
    }

    @Override
    public String toString() {
        return mProgram + ":" + mName + " = " + mValue + " " + mUnit + " " + mDimensions;
    }
}
