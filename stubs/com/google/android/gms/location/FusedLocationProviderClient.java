// Stand-in for Google Play services location (not served): reports what Android's own
// LocationManager knows, so a location set on the host is what it reports.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private static final String TAG = "FusedLocation";
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The newest last-known location over the enabled providers, or null when none has one. Fails
     * with the SecurityException when the app may not read the location.
     */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return Tasks.forResult(null);
        }
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            Log.i(TAG, "last location: " + newest);
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            Log.w(TAG, "no permission for the location: " + e);
            return Tasks.forException(e);
        }
    }
}
