// Stand-in for Google Play services (not served): a client for Play services APIs. connect()
// finishes on the main looper: onConnected, or onConnectionFailed when an added API cannot work
// on this device (the location API without Android's LocationManager).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
        this.apis = new ArrayList<>(builder.apis);
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) return;
            connecting = false;
            for (Api api : apis) {
                if ("location".equals(api.getName()) && context.getSystemService(Context.LOCATION_SERVICE) == null) {
                    Log.w(TAG, "connect failed: no LocationManager");
                    ConnectionResult failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                    for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(failure);
                    return;
                }
            }
            connected = true;
            Log.i(TAG, "connected to " + apis);
            for (ConnectionCallbacks callbacks : connectionCallbacks) callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
        Log.i(TAG, "disconnected");
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * This stub builds a client with no API added, unlike the SDK, whose build throws
         * IllegalArgumentException until at least one API is added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
