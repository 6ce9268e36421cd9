// Stand-in for Google Play services' advertising id (not served): an id for this device, made once
// and kept in the app's SharedPreferences; ad tracking is never limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // This stub has no main-thread check, unlike Play services, which throw
        // IllegalStateException when this is called on the main thread.
        if (context == null) throw new IllegalStateException("no context");
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, false);
        }
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
