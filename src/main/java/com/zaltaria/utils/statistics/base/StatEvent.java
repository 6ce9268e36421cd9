/*
 * Holds one queued counter event (field name, amount and timestamp), which sendData joins into its
 * comma-separated fields, values and timestamps parameters.
 */
package com.zaltaria.utils.statistics.base;

public class StatEvent {

    private String mName;
    private int mValue;
    private long mTimestamp;

    public StatEvent(String name, int value, long timestamp) {
        mName = name;
        mValue = value;
        mTimestamp = timestamp;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

}
