/*
 * Fetches the device's last known location through Google Play services and hands it to a single
 * stored OnLocationCallback. checkLocation records the callback and then takes one of two paths.
 * When a stored flag says a fix was already obtained, it answers null at once; otherwise it
 * connects a GoogleApiClient. onConnected then checks the fine-location permission, asks the fused
 * provider for its last location and schedules a disconnect 30 seconds later. disconnectApi clears
 * the callback whenever it actually disconnects, and the callback, the client and the flag are
 * shared by every caller of the one instance.
 */
package com.zaltaria.utils.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zaltaria.application.IHappy;
import com.zaltaria.utils.BaseUtils;
import com.zaltaria.utils.SharedPrefs;

public class LocationUtils implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final int REQUEST_CODE_PERMISSIONS_GEO = 666;
    private String TAG = "SM GEO";
    private static LocationUtils instance;
    private GoogleApiClient mGoogleApiClient;
    private OnLocationCallback mCallback;
    private long lastLocationCheck = 0;

    private LocationUtils() {
    }

    public synchronized static LocationUtils getInstance() {
        if (instance == null) {
            instance = new LocationUtils();
        }
        return instance;
    }

    /**
     * Built once against the application context and reused by every later check; connection
     * results come back to this instance's callbacks.
     */
    private void initClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(IHappy.getAppContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * A null callback keeps the one stored by an earlier call, so a repeat check can report to the
     * previous listener.
     */
    public void checkLocation(OnLocationCallback callback) {
        if (callback != null) {
            mCallback = callback;
        }
        if (SharedPrefs.getInstance().getBoolean("userLocationReceivedSuccess", false)) {
            saveLocation(null, this.mCallback);
        } else {
            lastLocationCheck = System.currentTimeMillis();
            connect();
        }
    }

    public void connect() {
        initClient();
        if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Forwards the location and then disconnects, which also drops the stored callback.
        saveLocation(location, mCallback);
        disconnectApi();
    }

    /**
     * Only a connected client is disconnected, and only then is the callback cleared; when the
     * client is not connected the stored callback survives.
     */
    public void disconnectApi() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            if (mCallback != null) {
                mCallback = null;
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without fine-location permission the callback hears null and the client disconnects,
        // which also lets go of the callback.
        if (BaseUtils.isMarshmallowAndHigher() && ContextCompat.checkSelfPermission(IHappy.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            saveLocation(null, mCallback);
            disconnectApi();
            return;
        }

        LocationRequest mLastLocationRequest = new LocationRequest()
                .setInterval(5000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setNumUpdates(1);

        // The fused client is obtained separately from mGoogleApiClient, and its answer arrives
        // later on the success listener, after onConnected has returned.
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(IHappy.getAppContext());
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Both branches forward the result. It is null when the provider has no
                        // cached fix; then the client disconnects, so the next checkLocation
                        // connects and looks again. Only a fix sets the success flag, after which
                        // checkLocation answers null without connecting.
                        if (location != null) {
                            SharedPrefs.getInstance().set("userLocationReceivedSuccess", true);
                            saveLocation(location, mCallback);
                        } else {
                            saveLocation(null, mCallback);
                            disconnectApi();
                        }
                    }
                });
        // The Handler is tied to the looper of the thread running onConnected. After 30000 ms it
        // calls disconnectApi, so after a fix the client stays connected until this runs, and a
        // lookup still pending by then finds its callback already cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnectApi();
            }
        }, 30 * 1000);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reports null but keeps both the callback and the client, so a later connection can still
        // deliver to the same listener.
        if (mCallback != null) {
            mCallback.onLocationObserve(null);

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (mCallback != null) {
            mCallback.onLocationObserve(null);
        }
    }

    /**
     * Static helper; a null callback makes the call a no-op, which is how results are dropped
     * after disconnectApi has cleared the callback.
     */
    public static void saveLocation(Location location, OnLocationCallback callback) {
        if (callback != null) {
            callback.onLocationObserve(location);
        }
    }

}
