// Stand-in for Firebase Instance ID (not served): gives this app instance a stable push token, a
// UUID made once and kept in the app's SharedPreferences until deleteInstanceId. Needs
// FirebaseApp.initializeApp first, else its Task fails. No network.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    /**
     * Unlike Firebase, whose getInstance throws IllegalStateException before
     * FirebaseApp.initializeApp, this stub always returns; a missing app shows up only as a failed
     * Task or an IOException.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        try {
            token = getOrCreateToken();
        } catch (IllegalStateException e) {
            Log.w(TAG, "getInstanceId failed: " + e.getMessage());
            return Tasks.forException(e);
        }
        Log.i(TAG, "token " + token);
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    public void deleteInstanceId() throws IOException {
        try {
            prefs().edit().remove(KEY_TOKEN).commit();
            Log.i(TAG, "instance id deleted");
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private synchronized String getOrCreateToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // A random UUID, not a token issued by the messaging backend as in Firebase.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
