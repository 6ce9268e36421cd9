// Stand-in for the PNDTracker SDK (not served). No network: it keeps what it is given (user id,
// user properties, events, ads) in memory and writes it to the log. The first use in a process
// starts a session: a device id made once, a session number counted up on each start, and the
// first open time, all kept in the app's SharedPreferences (with the user id). An init listener is
// then told, on the main looper: onDeviceInfoInit, onAttributionInit and onSessionStart. There is
// no attribution source, so post attribution is not allowed and the deeplink listener is kept
// but not called.
package cloud.itpub.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PNDTracker {
    private static final String TAG = "PNDTracker";
    private static final String PREFS = "cloud.itpub.pndtracker";
    private static PNDTracker instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> loggedEvents = new ArrayList<>();
    private PNDTrackerInitListener initListener;
    private PNDTrackerDeeplinkListener deeplinkListener;
    private SharedPreferences prefs;
    private boolean started;
    private Context sessionContext;
    private String deviceId;
    private String userId;
    private long sessionId;
    private long sessionNumber;
    private long firstOpenTime;
    private boolean firstStart;
    private JSONObject userProperties = new JSONObject();

    private PNDTracker() {
    }

    public static synchronized PNDTracker getInstance() {
        if (instance == null) {
            instance = new PNDTracker();
        }
        instance.startSession();
        return instance;
    }

    public synchronized void setInitListener(final PNDTrackerInitListener listener) {
        initListener = listener;
        if (listener == null) return;
        mainHandler.post(() -> {
            listener.onDeviceInfoInit();
            listener.onAttributionInit();
            listener.onSessionStart();
        });
    }

    public synchronized void setDeeplinkListener(PNDTrackerDeeplinkListener listener) {
        deeplinkListener = listener;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized PNDTrackerDeviceInfo getDeviceInfo() {
        return new PNDTrackerDeviceInfo(deviceId, firstStart);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        if (prefs != null) prefs.edit().putString("user_id", userId).apply();
        Log.i(TAG, "setUserId " + userId);
    }

    public synchronized long getSessionId() {
        return sessionId;
    }

    public synchronized long getSessionNumber() {
        return sessionNumber;
    }

    public synchronized long getFirstOpenTime() {
        return firstOpenTime;
    }

    public boolean isAllowPostAttribution() {
        return false;
    }

    public void logAd(int placementId, String networkName, String networkPlacementId, float revenue, String precision, JSONObject params) {
        log(String.format(Locale.ENGLISH, "ad placement=%d network=%s place=%s revenue=%f precision=%s params=%s",
                placementId, networkName, networkPlacementId, revenue, precision, params));
    }

    public void logAdClick(int placementId, String networkName, String networkPlacementId, float revenue, String precision, JSONObject params) {
        log(String.format(Locale.ENGLISH, "ad_click placement=%d network=%s place=%s revenue=%f precision=%s params=%s",
                placementId, networkName, networkPlacementId, revenue, precision, params));
    }

    public void logSignIn(String userId) {
        log("sign_in user=" + userId);
    }

    public void logSignUp(String userId, JSONObject properties) {
        log("sign_up user=" + userId + " properties=" + properties);
    }

    public synchronized void setUserProperties(JSONObject properties) {
        userProperties = properties == null ? new JSONObject() : properties;
        log("set_user_properties " + userProperties);
    }

    public synchronized void updateUserProperties(JSONObject properties) {
        if (properties != null) {
            java.util.Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    userProperties.put(key, properties.get(key));
                } catch (org.json.JSONException ignore) {
                }
            }
        }
        log("update_user_properties " + userProperties);
    }

    public void logEvent(String name, JSONObject params) {
        log("event " + name + " params=" + params);
    }

    /** What was logged so far, one line each (for inspection). */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** The user properties as set and updated so far (for inspection). */
    public synchronized JSONObject getUserProperties() {
        return userProperties;
    }

    private synchronized void log(String line) {
        loggedEvents.add(line);
        Log.i(TAG, line);
    }

    /** Starts a session on first use, and again when the process has a new Application. */
    private synchronized void startSession() {
        Context context = applicationContext();
        if (started && (context == null || context == sessionContext)) return;
        started = true;
        sessionContext = context;
        long now = System.currentTimeMillis();
        if (context != null) {
            prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            deviceId = prefs.getString("device_id", null);
            if (deviceId == null) deviceId = UUID.randomUUID().toString();
            sessionNumber = prefs.getLong("session_number", 0) + 1;
            firstOpenTime = prefs.getLong("first_open_time", now);
            userId = prefs.getString("user_id", null);
            prefs.edit()
                    .putString("device_id", deviceId)
                    .putLong("session_number", sessionNumber)
                    .putLong("first_open_time", firstOpenTime)
                    .apply();
        } else {
            prefs = null;
            userId = null;
            deviceId = UUID.randomUUID().toString();
            sessionNumber = 1;
            firstOpenTime = now;
        }
        sessionId = now;
        firstStart = sessionNumber == 1;
        Log.i(TAG, "session " + sessionId + " started, number " + sessionNumber + ", device " + deviceId);
    }

    /**
     * The app's Application: the SDK gets no context from the app, so it asks the platform for the
     * process's application (null when there is none).
     */
    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
