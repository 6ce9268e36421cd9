/*
 * Sets up process-wide state when the application starts and exposes it through static getters.
 * Every process stores the context and a Room database and sets up WebView directories and
 * AppMetrica, while ads, the advertising-ID lookup, tracker listeners, lifecycle callbacks and the
 * notification channel run only in the main process. Tracker session data is sent to the server
 * when a user ID is known, and otherwise parked in SharedPrefs with a "session_data_saved" flag.
 * The static helpers handle logout, the device-info JSON, the version query suffix and bucketing
 * of durations.
 */
package com.zaltaria.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import cloud.itpub.api.PNDTracker;
import cloud.itpub.api.PNDTrackerInitListener;

import com.zaltaria.R;
import com.zaltaria.db.AppDatabase;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.oapi.OapiSession;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.BaseUtils;
import com.zaltaria.utils.LifecycleHandler;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.zaltaria.utils.statistics.providers.YaMetricsProvider;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.common.MobileAds;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;
import sg.bigo.ads.api.AdConfig;

public class BaseApp extends MultiDexApplication {

    /**
     * Set only by the tracker's onDeviceInfoInit callback and never reset here, so it stays false
     * in processes other than the main one.
     */
    protected static boolean isPNDTrackerDeviceInfoInited;
    public static final int APP_SERVICE_ID = 7007;
    /**
     * Null until onCreate runs, so static callers that run earlier get null from getAppContext.
     */
    private static Context mAppContext;
    private static AppDatabase mAppDatabase;
    /**
     * Filled by the background thread in loadGoogleAdvId, or lazily from persistent prefs by
     * getGoogleAid.
     */
    private static String mGoogleAid;
    /**
     * Changes only when AdvertisingIdClient returns info, so it stays false if the lookup fails.
     */
    public static boolean isLimitAdTrackingEnabled;
    public static final String OAPI_TEST_STAGE = "";

    public static final int OAUTH_VER = 4;

    public static final int LOGIN_TYPE_ANDROID = 9;


    @Override
    public void onCreate() {

        // Stored first so that code called later in onCreate can already use getAppContext.
        mAppContext = getApplicationContext();

        // Room's build() does not open the database; it opens on the first query.
        mAppDatabase = Room.databaseBuilder(this, AppDatabase.class, "app_database").build();
        super.onCreate();

        // Must run before anything in this process creates a WebView, because Android P and later
        // reject a data-directory suffix once WebView is initialised.
        setDiffrentResourcesDirForWebview();


        // Runs in every process, before the process checks below.
        initAppMetrica();


        MobileAds.enableDebugErrorIndicator(false);

        // The check looks at the package name, not the process name, so it gives the same answer
        // in every process of the app.
        if (!isMetricaProcess()) {
            FirebaseApp.initializeApp(this);
            Log.d("ProcessLoader", "LightProcessLoaded");
        }

        // The main process is the one whose name equals the package name, so secondary processes
        // stop here.
        if (isMainProcess()) {
            Log.d("ProcessLoader", "MainProcessLoaded");

            initAds();
            loadGoogleAdvId();
            registerActivityLifecycleCallbacks(new LifecycleHandler());
            // Saves each deeplink value in prefs and also reports it as a "deeplink" statistics
            // event.
            PNDTracker.getInstance().setDeeplinkListener(propertyId -> {
                SharedPrefs.getInstance().set("key_pnd_user_campaign_deeplink", propertyId);
                HashMap<String, String> deepLinkMap = new HashMap<>();
                deepLinkMap.put("name", "deeplink");
                deepLinkMap.put("data", propertyId);
                Statistic.getInstance().addEventV3(deepLinkMap);
            });
            PNDTracker.getInstance().setInitListener(new PNDTrackerInitListener() {
                @Override
                public void onAttributionInit() {

                }

                @Override
                public void onSessionStart() {
                    // Sends the session only when the tracker has a non-empty user ID; otherwise
                    // the same five values are saved for later.
                    if (PNDTracker.getInstance().getUserId() != null && PNDTracker.getInstance().getUserId().length() > 0) {
                        sendSessionInfo(
                                PNDTracker.getInstance().getSessionId(),
                                PNDTracker.getInstance().getSessionNumber(),
                                PNDTracker.getInstance().getDeviceInfo().isFirstStart(),
                                PNDTracker.getInstance().getFirstOpenTime(),
                                PNDTracker.getInstance().isAllowPostAttribution());
                        // Cleared after sending, so values parked by an earlier session are no
                        // longer marked as pending.
                        SharedPrefs.getInstance().remove("session_data_saved");
                    } else {
                        // Nothing in this class reads these keys back; they are only written here.
                        SharedPrefs.getInstance().set("session_id", PNDTracker.getInstance().getSessionId());
                        SharedPrefs.getInstance().set("session_number", PNDTracker.getInstance().getSessionNumber());
                        SharedPrefs.getInstance().set("session_first", PNDTracker.getInstance().getDeviceInfo().isFirstStart());
                        SharedPrefs.getInstance().set("first_time_open", PNDTracker.getInstance().getFirstOpenTime());
                        SharedPrefs.getInstance().set("allow_attribution", PNDTracker.getInstance().isAllowPostAttribution());
                        SharedPrefs.getInstance().set("session_data_saved", true);
                    }
                }

                @Override
                public void onSessionEnd() {

                }

                @Override
                public void onDeviceInfoInit() {
                    isPNDTrackerDeviceInfoInited = true;
                }
            });

            initThirdPartyLibs();
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                AudienceNetworkAds.initialize(this); // Audience Network is skipped on API 23
            }
            createNotificationChannels();
        }
    }

    /**
     * Packs the five session values into one "user.sessionStarted" request; both callbacks are
     * empty, so the result and any error are ignored.
     */
    private void sendSessionInfo(long sessionId, long sessionNumber, boolean sessionFirst, long firstOpenTime, boolean isAllowPostAttribution) {
        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("session_id", sessionId);
        params.put("session_number", sessionNumber);
        params.put("session_first_start", sessionFirst);
        params.put("first_open_time", firstOpenTime);
        params.put("is_allow_post_attribution", isAllowPostAttribution);
        new OapiRequest("user.sessionStarted", params, 1).send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
            }

            @Override
            public void onError(OapiRequest.OapiError error) {

            }
        });
    }

    /**
     * Runs on a new thread because getAdvertisingIdInfo must not be called on the main thread.
     * Every outcome except a null info object writes mGoogleAid and "oapi_cookie_name": the real
     * ID, or a random UUID when the ID is null or a listed exception is thrown.
     */
    private void loadGoogleAdvId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            try {

                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BaseApp.this.getApplicationContext());
                if (adInfo != null) {
                    String adid = adInfo.getId();
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                    if (adid != null) {
                        mGoogleAid = adid;
                        SharedPrefs.getPersistInstance().set("oapi_cookie_name", mGoogleAid);
                    } else {
                        // A random UUID takes the ID's place and the metric records "null" as the
                        // reason.
                        mGoogleAid = UUID.randomUUID().toString();
                        SharedPrefs.getPersistInstance().set("oapi_cookie_name", mGoogleAid);
                        MetricaManager.getInstance().send("GET_GOOGLE_ID", "null");
                    }
                }
            } catch (IllegalStateException | SecurityException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                // A new UUID replaces the stored value on each launch where the lookup fails, so
                // the persisted identifier can differ from one launch to the next.
                mGoogleAid = UUID.randomUUID().toString();
                SharedPrefs.getPersistInstance().set("oapi_cookie_name", mGoogleAid);
                MetricaManager.getInstance().send("GET_GOOGLE_ID", "error");
            }
            }
        }).start();
    }

    /**
     * Only on Android P and later, each non-main process gets its own WebView data directory,
     * suffixed with its process name. Any exception is swallowed, so startup continues without the
     * suffix.
     */
    private void setDiffrentResourcesDirForWebview() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String processName = getProcessName();
                String packageName = getPackageName();
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Uses the public API on P and later; older releases call ActivityThread.currentProcessName by
     * reflection. Any reflection failure is rethrown as a RuntimeException, which would escape
     * isMainProcess and onCreate.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        try {
            final Class<?> activityThread = Class.forName("android.app.ActivityThread");
            @SuppressLint("PrivateApi") final Method methodCurrentProcessName = activityThread.getDeclaredMethod("currentProcessName");
            return (String) methodCurrentProcessName.invoke(null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isMainProcess() {
        return getPackageName().equals(getProcessName());
    }

    /**
     * Returns true when the package name contains "metrica".
     */
    private boolean isMetricaProcess() {
        if(getPackageName().contains("metrica")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Registers the Yandex provider and gives Statistic the default SharedPreferences on a
     * background thread. shutdown() still lets this queued task finish, then lets the thread end.
     */
    private void initThirdPartyLibs() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            MetricaManager.getInstance().addProvider(new YaMetricsProvider(), IStatSendable.STATS_PROVIDER.YA_METRICS);
            Statistic.getInstance().setSharedPrefs(PreferenceManager.getDefaultSharedPreferences(BaseApp.this));
        });
        executorService.shutdown();
    }
    /**
     * The API key comes from a string resource, and auto tracking follows activity lifecycle
     * events from this application.
     */
    private void initAppMetrica(){
        final YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(
                IHappy.getAppContext().getString(R.string.metrica_api_key)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
    }

    /**
     * Builds a JSON string with app, os, device, operator and connection. connection is an empty
     * string when there is no active network, and otherwise joins the type and subtype names with
     * a space, for example "MOBILE LTE".
     */
    public static String getDeviceInfo() {
        TelephonyManager tel = (TelephonyManager) IHappy.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager systemService = (ConnectivityManager) IHappy.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = systemService.getActiveNetworkInfo();
        JsonObject info =  new JsonObject();
        info.addProperty("app", "Likerro 1.1.35 (193)");
        info.addProperty("os", "Android " + Build.VERSION.RELEASE);
        info.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        info.addProperty("operator", tel.getNetworkOperatorName());
        info.addProperty("connection", activeNetwork != null ? activeNetwork.getTypeName() + " " + activeNetwork.getSubtypeName() : "");
        return info.toString();
    }

    /**
     * Only on Oreo and later. Creating a channel whose ID already exists does not change its
     * importance on installed devices; only its name and description are updated.
     */
    private void createNotificationChannels() {

        if (BaseUtils.isOreoAndHigher()) {

            CharSequence channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {

                notificationManager.createNotificationChannel(channel);

            }

        }

    }

    /**
     * Clears cookies, the API token and the regular prefs store in that order, then opens
     * WelcomeActivity. The persistent store that holds the advertising ID is left alone, and
     * NEW_TASK with CLEAR_TASK drops the whole back stack.
     */
    public static void logout(BaseActivity activity) {

        CookieManager.getInstance().removeAllCookies(null);

        OapiSession.getInstance().clearToken();
        SharedPrefs.getInstance().clear();

        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.goToActivity(intent);
        activity.finish();

    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static AppDatabase getAppDb() { return mAppDatabase; }

    /**
     * Reads the value saved on an earlier launch when the background lookup has not finished yet.
     * On a first launch it can therefore still return null.
     */
    public static String getGoogleAid() {
        if(mGoogleAid == null) {
            mGoogleAid = SharedPrefs.getPersistInstance().get("oapi_cookie_name");
        }
        return mGoogleAid;
    }

    /**
     * With OAUTH_VER 4 this returns "&v=4&app_version=1.1.35".
     */
    public static String versionParams() {
        return "&v=" + OAUTH_VER + "&app_version=1.1.35";
    }

    /**
     * Bigo is the only ad SDK started here; Audience Network is started separately in onCreate.
     */
    private void initAds() {
        initBigoAd();
    }

    private void initBigoAd() {

        AdConfig.Builder builder = new AdConfig.Builder();
        builder.setAppId(getString(R.string.big_ads_sdk_id));

        // Consent is set only after the SDK reports that initialization is done. The user has not
        // been asked here, so it is recorded as not given.
        BigoAdSdk.initialize(this, builder.build(), () -> {
            BigoAdSdk.setUserConsent(BaseApp.this, ConsentOptions.GDPR, false);
        });
    }
    /**
     * Upper bounds are inclusive: 250 gives "100-250ms" and 251 gives "250-500ms". Zero and
     * negative values land in "0-100ms", and the initial "null" is always overwritten by one of
     * the branches.
     */
    public static String getTimeDiaposone(long time) {
        String timeDiap = "null";
        if (time <= 100) {
            timeDiap = "0-100ms";
        } else if (time <= 250) {
            timeDiap = "100-250ms";
        } else if (time <= 500) {
            timeDiap = "250-500ms";
        } else if (time <= 750) {
            timeDiap = "500-750ms";
        } else if (time <= 1000) {
            timeDiap = "750-1000ms";
        } else if (time <= 5000) {
            timeDiap = "1000-5000ms";
        } else if (time <= 10000) {
            timeDiap = "5000-10000ms";
        } else if (time <= 15000) {
            timeDiap = "10000-15000ms";
        } else if (time <= 20000) {
            timeDiap = "15000-20000ms";
        } else if (time <= 25000) {
            timeDiap = "20000-25000ms";
        } else if (time <= 30000) {
            timeDiap = "25000-30000ms";
        } else {
            timeDiap = "30000+ ms";
        }
        return timeDiap;
    }
}
