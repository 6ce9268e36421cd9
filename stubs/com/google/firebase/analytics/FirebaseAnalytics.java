// Stand-in for Firebase Analytics (not served): keeps each logged event in memory and writes it to
// the log. No network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub, whereas Firebase Analytics uses it to reach the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Names and params go unchecked here, whereas Firebase Analytics does not log an event with an
     * invalid name.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            text.append(' ').append('{');
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) text.append(", ");
                text.append(key).append('=').append(params.get(key));
                first = false;
            }
            text.append('}');
        }
        loggedEvents.add(text.toString());
        Log.i(TAG, "logEvent " + text);
    }

    /** The events logged so far, each as "name {key=value, ...}" (for inspection). */
    public List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    public static class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
