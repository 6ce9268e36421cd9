/*
 * Each increment worker thread calls this with its key when it finishes.
 */
package com.zaltaria.utils.statistics.base;

public interface ThreadStatisticsCallback {
    void onDone(String key);
}
