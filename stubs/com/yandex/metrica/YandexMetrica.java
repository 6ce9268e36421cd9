// Stand-in for the Yandex Metrica SDK (not served): keeps the configuration and every reported
// event in memory and writes them to the log. No network.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";
    private static final List<String> reportedEvents = new ArrayList<>();
    private static YandexMetricaConfig config;
    private static boolean activityAutoTracking;

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, YandexMetricaConfig metricaConfig) {
        config = metricaConfig;
        Log.i(TAG, "activated" + (metricaConfig.getApiKey() == null || metricaConfig.getApiKey().isEmpty() ? " without an API key" : ""));
    }

    public static synchronized void enableActivityAutoTracking(Application application) {
        activityAutoTracking = true;
        Log.i(TAG, "activity auto tracking enabled");
    }

    public static void reportEvent(String eventName) {
        report(eventName);
    }

    public static void reportEvent(String eventName, String jsonValue) {
        report(eventName + " " + jsonValue);
    }

    private static synchronized void report(String event) {
        if (config == null) {
            Log.w(TAG, "event before activate: " + event);
        }
        reportedEvents.add(event);
        Log.i(TAG, "reportEvent " + event);
    }

    /** The events reported so far, each as "name" or "name json" (for inspection). */
    public static synchronized List<String> getReportedEvents() {
        return new ArrayList<>(reportedEvents);
    }

    public static synchronized boolean isActivityAutoTrackingEnabled() {
        return activityAutoTracking;
    }
}
