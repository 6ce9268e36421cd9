/*
 * Runs the startup screen. On create it initializes the AppLovin SDK; half a second after it
 * appears, it updates launch counters and requests the remote config through meeting.getConfig. A
 * successful response is parsed into shared preferences, A/B test groups, advert settings and the
 * international and backend state, and then the code either requests the config again or opens
 * WebViewActivity. Failures are retried a bounded number of times before an error block is shown,
 * whose retry button restarts the cycle. Install tracking runs from both paths, guarded by a
 * persistent lock, and publishes its results through a static ReplaySubject exposed by
 * getInstallSubject.
 */
package com.galbeto.core.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cloud.itpub.api.Constants;
import cloud.itpub.api.PNDTracker;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.fcm.NotificationsDbUtils;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.PNDTrackerABTestsHelper;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.gson.JsonObject;

import io.reactivex.subjects.ReplaySubject;

import java.util.Locale;

public class WelcomeActivity extends BaseActivity {

    /**
     * Error block, shown when automatic retries run out and hidden again by retry.
     */
    @BindView(R.id.request_error) View mRequestErrorBlock;
    @BindView(R.id.welcome_text_loading) TextView mWelcomeTextLoading;
    @BindView(R.id.logo) ImageView mLogo;
    @BindView(R.id.welcome_text_user_id) TextView mUserIdText;

    /**
     * Failed config requests since the last manual retry; onError compares it with
     * maxTriesForGetConfig and retry resets it.
     */
    private int triesForGetConfig = 0;
    /**
     * With 2, a server that keeps failing sees three requests: failures at tries 0 and 1 are
     * retried, and the third failure shows the error block.
     */
    private int maxTriesForGetConfig = 2;
    /**
     * Static, so it outlives any one activity and is shared by all instances; a ReplaySubject
     * replays every past event ("adv", "track") to subscribers that join later.
     */
    private static ReplaySubject<String> source = ReplaySubject.create();

    @Override
    public int getLayoutResource() {
        return R.layout.activity_welcome;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDK initialization starts here, before the config request, and finishes asynchronously
        // in its callback.
        maxInit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Statistic.getInstance().increment(42);
        // Runs only while "userBeenInApp" is unlocked and locks it at once, so as long as that
        // lock persists, the two extra counters go up on the first launch only.
        if (!SharedPrefs.getPersistInstance().isLock("userBeenInApp")) {
            SharedPrefs.getPersistInstance().lock("userBeenInApp");
            Statistic.getInstance().increment(1);
            Statistic.getInstance().increment(2186);
        }

        // Start loading the config after a short delay
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);
    }

    private void maxInit(){
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder( getString(R.string.applovin_key) )
                .setMediationProvider( "max" )
                .build();

        AppLovinSdk.getInstance(this).initialize(initConfig, sdkConfiguration -> {
                    // Consent is set only when the SDK reports that the consent dialog applies;
                    // otherwise privacy settings are left as they are.
                    if ( sdkConfiguration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES ) {
                        AppLovinPrivacySettings.setHasUserConsent(true, this );
                    }
                }
        );
    }

    private void init() {
        // init is also called from the callbacks for re-init and retries, and each call builds and
        // sends a fresh request.
        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("build", 214);
        params.put("deviceId", CoreApp.getDeviceIdentifier());

        String pndTrackerId = PNDTracker.getInstance().getDeviceId();
        // Optional ids are sent only when available; a null tracker id or advertising id leaves
        // that key out.
        if (pndTrackerId != null) {
            params.put("pndtracker_id", pndTrackerId);
        }


        if (CoreApp.getGoogleAid() != null) {
            params.put("adv_id", CoreApp.getGoogleAid());
        }
        OapiRequest request = new OapiRequest("meeting.getConfig", params);
        mWelcomeTextLoading.setText(R.string.loading);
        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject json) {
                StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WELCOME", "get_config_success");
                SharedPreferences.Editor editor = SharedPrefs.getInstance().edit();
                // Stores the server timestamp together with the local clock reading taken when the
                // response arrived.
                if (json.has("system")) {
                    long ts = json.get("system").getAsJsonObject().get("ts").getAsLong();
                    long clientTs = System.currentTimeMillis();
                    editor.putLong("key_server_ts", ts).apply();
                    editor.putLong("key_client_ts", clientTs).apply();
                }

                // Optional keys are checked before they are read, and most also check the JSON
                // type, because Gson getAs* calls throw when an element has another type.
                if (json.has("testGroups") && json.get("testGroups").isJsonObject()) {
                    PNDTrackerABTestsHelper helper = new PNDTrackerABTestsHelper(json.get("testGroups").getAsJsonObject());
                    helper.assign();
                }

                if (json.has("assist_id")) {
                    editor.putInt("assistID", json.get("assist_id").getAsInt());
                }

                if (json.has("enableNativePageSignup")) {
                    editor.putBoolean("enable_native_page_signup", json.get("enableNativePageSignup").getAsBoolean());
                }

                if (json.has("stage") && json.get("stage").isJsonObject()) {
                    JsonObject stageInfo = json.get("stage").getAsJsonObject();

                    if (stageInfo.has("enabled") && stageInfo.get("enabled").isJsonPrimitive()) {
                        editor.putBoolean("stage_enable", stageInfo.get("enabled").getAsBoolean());
                    }

                    if (stageInfo.has("domain") && stageInfo.get("domain").isJsonPrimitive()) {
                        editor.putString("stage_domain", stageInfo.get("domain").getAsString());
                    }
                }

                if (json.has("supportId") && json.get("supportId").isJsonPrimitive()) {
                    editor.putString("supportID", json.get("supportId").getAsString());
                }

                // Only an explicit true removes the SNOW_PLOW provider; false or a missing key
                // keeps it.
                if (json.has("disableYaMetricsLogging") && json.get("disableYaMetricsLogging").isJsonPrimitive()
                        && json.get("disableYaMetricsLogging").getAsBoolean() == true) {
                    StatisticsManager.getInstance().removeProvider(IStatSendable.STATS_PROVIDER.SNOW_PLOW);
                }

                if (json.has("advert") && json.get("advert").isJsonObject()) {
                    JsonObject advertisementControlConfig = json.get("advert").getAsJsonObject();
                    AdvertSettingsProvider.getInstance().create(advertisementControlConfig);
                }

                // Unlike the other keys, loggerEnabled is written on every response, as false when
                // the key is absent, so an earlier true does not survive.
                editor.putBoolean("loggerEnabled", json.has("loggerEnabled") && json.get("loggerEnabled").getAsBoolean());
                // This single apply commits every value buffered on this editor.
                editor.apply();

                StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WELCOME", "get_config_after_parse");

                // Copies legacy international values from the regular prefs into the persistent
                // store when the persistent flag is missing. It must run before
                // checkIfUserNotExist, which reads that flag.
                if (!checkIfInternationalPersistExist()) {
                    transferInterValuesFromPrefsIfExist();
                }

                // A user with no token and no persisted international flag counts as new, and the
                // stored notifications are deleted.
                boolean userNotExist = checkIfUserNotExist();
                if (userNotExist) {
                    NotificationsDbUtils nUtils = new NotificationsDbUtils();
                    nUtils.deleteAllNotifications();
                }

                // The international flag and backend id are taken from the server only for an
                // international app or a new user, only when the response has isInternational, and
                // only while "international_frozen" is unlocked. The lock set at the end of this
                // block then holds them for later responses. A switch away from international,
                // e.g. current true and response false, forces a re-init; a non-international app
                // adopts the value without one.
                boolean needReinit = false;
                if ((CoreApp.isInternational() || userNotExist)
                        && json.has("isInternational")
                        && !SharedPrefs.getPersistInstance().isLock("international_frozen"))
                {
                    if (CoreApp.isInternational()){
                        if (CoreApp.isInternational() != json.get("isInternational").getAsBoolean()) {
                            needReinit = true;
                        }
                        CoreApp.setInternational(json.get("isInternational").getAsBoolean());
                    } else {
                        CoreApp.setInternational(json.get("isInternational").getAsBoolean());
                    }

                    SharedPrefs
                            .getPersistInstance()
                            .set(
                                    "internationalBackendId",
                                    json.has("internationalBackendId") ? json.get("internationalBackendId").getAsInt() : 1
                            );

                    SharedPrefs.getPersistInstance().lock("international_frozen");
                }

                // Uses the id from this response, not the stored one, and 1 when it sends none, as
                // above. 1 selects the WW region; any other value selects RR.
                if (!json.has("internationalBackendId") || json.get("internationalBackendId").getAsInt() == 1) {
                    PNDTracker.getInstance().setApiRegion(Constants.PND_API_REGION.WW);
                } else {
                    PNDTracker.getInstance().setApiRegion(Constants.PND_API_REGION.RR);
                }

                // A forced id overrides the stored one whether or not the frozen lock is set, and
                // always triggers another config request.
                if (json.has("forceChangeInternationalBackendId") && json.get("forceChangeInternationalBackendId").isJsonPrimitive()) {
                    SharedPrefs.getPersistInstance().set("internationalBackendId", json.get("forceChangeInternationalBackendId").getAsInt());
                    needReinit = true;
                }

                SharedPrefs.getPersistInstance().lock("international_set_from_query");

                // A re-init starts again at init without opening the web view; the activity moves
                // on only after a response that needs no re-init.
                if (needReinit) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WELCOME", "re_init");
                    init();
                } else {
                    next();
                }

            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                // Code 200 clears the token, the secret and the regular prefs and repeats the
                // request at once, without counting a try and without install tracking, because it
                // returns early.
                if (error != null && error.getCode() == 200) {
                    SharedPrefs.getInstance().clearToken();
                    SharedPrefs.getInstance().clearSecret();
                    SharedPrefs.getInstance().clear();
                    init();
                    return;
                } else if (triesForGetConfig < maxTriesForGetConfig) {
                    // Example event name: for an international app on its second failure this
                    // builds get_config_error__cloud_tries_1.
                    String statistic_record = "get_config_error__";
                    statistic_record = statistic_record + (CoreApp.isInternational() ? "cloud" : "fs") + "_";
                    statistic_record = statistic_record + "tries_" + triesForGetConfig;
                    StatisticsManager.getInstance().send("ACTIVITY_WELCOME", statistic_record);
                    // A null error is reported with the suffix "empty".
                    StatisticsManager.getInstance().send("ACTIVITY_WELCOME", "get_config_error_code_" + (error == null ? "empty" : error.getCode()));
                    triesForGetConfig += 1;
                    init();
                } else {
                    StatisticsManager.getInstance().send("ACTIVITY_WELCOME", "get_config_show_error_page");
                    // Posting to the main looper puts the visibility change on the UI thread,
                    // whatever thread delivers the callback.
                    new Handler(Looper.getMainLooper()).post(
                            () -> mRequestErrorBlock.setVisibility(View.VISIBLE)
                    );
                }
                // Reached after an automatic retry or after showing the error block; once tracking
                // has succeeded, the install lock turns repeat calls into no-ops.
                trackInstall();
            }
        });
    }

    private boolean checkIfInternationalPersistExist() {
        // Reads the persistent store; transferInterValuesFromPrefsIfExist reads the same key from
        // the regular prefs.
        return SharedPrefs.getPersistInstance().getBoolean("international_frozen");
    }

    private void transferInterValuesFromPrefsIfExist() {
        if (SharedPrefs.getInstance().getBoolean("international_frozen")) {
            boolean isInternational = SharedPrefs.getInstance().getBoolean("international");
            if (isInternational) {
                // Legacy international installs get backend id 1; non-international ones keep
                // whatever id is already stored.
                SharedPrefs.getPersistInstance().set("internationalBackendId", 1);
            }
            SharedPrefs.getPersistInstance().set("international_set", true);
            SharedPrefs.getPersistInstance().set("international", isInternational);
            SharedPrefs.getPersistInstance().set("international_frozen", true);
        }
    }

    private boolean checkIfUserNotExist() {
        // Both conditions must hold: either a stored token or a persisted international flag marks
        // an existing user.
        return SharedPrefs.getInstance().getToken() == null && !checkIfInternationalPersistExist();
    }


    private void next(){
        // Install tracking is started before leaving, and its requests finish asynchronously.
        trackInstall();
        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WELCOME", "go_to_webview_1");
        Intent intent = new Intent(this, WebViewActivity.class);
        // CLEAR_TOP closes any activities above an existing WebViewActivity in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void trackInstall(){
        // Both install requests are sent on every call until one succeeds and takes the persistent
        // lock, so a failed attempt is repeated on the next call.
        if (!SharedPrefs.getPersistInstance().isLock("installTrackLock")) {
            TelephonyManager manager = (TelephonyManager) getSystemService(getApplicationContext().TELEPHONY_SERVICE);

            JsonObject fpData = new JsonObject();
            fpData.addProperty("os_version", Build.VERSION.RELEASE);
            fpData.addProperty("carrier", manager.getNetworkOperatorName());
            fpData.addProperty("language", Locale.getDefault().getLanguage());
            fpData.addProperty("country_code", Locale.getDefault().getCountry());
            fpData.addProperty("device_model", Build.MODEL);

            OapiRequest.Parameters params = new OapiRequest.Parameters();
            params.put("service_id", 7007);
            params.put("adv_id", CoreApp.getGoogleAid());
            params.put("fp_data", fpData);

            OapiRequest request = new OapiRequest("statistic.install", params);
            request.send(new OapiRequest.OapiCallbackObject() {
                @Override
                public void onSuccess(JsonObject json) {
                    // Only a response containing adv_id takes the lock and emits "adv" to the
                    // subject.
                    if (json.has("adv_id")) {
                        SharedPrefs.getPersistInstance().lock("installTrackLock");
                        source.onNext("adv");
                    }
                }

                @Override
                public void onError(OapiRequest.OapiError error) {}
            });

            OapiRequest.Parameters paramsAttribution = new OapiRequest.Parameters();
            paramsAttribution.put("adv_id", CoreApp.getGoogleAid());
            paramsAttribution.put("service_id", 7007);
            paramsAttribution.put("attribution", "");
            paramsAttribution.put("platform_id", 1);

            String pndTrackerId = PNDTracker.getInstance().getDeviceId();
            if (pndTrackerId != null) {
                paramsAttribution.put("pndtracker_id", pndTrackerId);
            }

            OapiRequest requestForAttribution = new OapiRequest("statistic.install", paramsAttribution, 2);
            requestForAttribution.send(new OapiRequest.OapiCallbackObject() {
                @Override
                public void onSuccess(JsonObject json) {
                    // A true status takes the lock even without a track_id; the id is stored and
                    // "track" is emitted only when it is present.
                    if (json.has("status") && json.get("status").getAsBoolean()) {
                        SharedPrefs.getPersistInstance().lock("installTrackLock");
                        if (json.has("track_id")) {
                            SharedPrefs.getPersistInstance().set("trackId", json.get("track_id").getAsString());
                            source.onNext("track");
                        }
                    }
                }

                @Override
                public void onError(OapiRequest.OapiError error) {}
            });
        }
    }


    @OnClick(R.id.button_retry)
    public void retry(View v) {
        // Hides the error block and resets the counter, so a manual retry gets the full number of
        // automatic retries again.
        mRequestErrorBlock.setVisibility(View.GONE);
        triesForGetConfig = 0;
        StatisticsManager.getInstance().send("ACTIVITY_WELCOME", "click_retry_request");
        init();
    }

    /**
     * Every caller gets the same subject, and late subscribers still receive earlier emissions.
     */
    public static ReplaySubject<String> getInstallSubject() {
        return source;
    }
}
