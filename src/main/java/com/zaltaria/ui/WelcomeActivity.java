/*
 * Starts the MoPub, AdColony and AppLovin ad SDKs when the screen is created, and 500 ms after
 * creation requests the server config. On success it stores the config values in preferences,
 * settles the international flag, and then either requests the config again or opens
 * WebViewActivity. On failure it retries up to a limit and then shows the error block, whose retry
 * button starts the cycle again. Install tracking sends its data only until a persistent lock is
 * set. Each success is published on a static replay subject that other code can subscribe to.
 */
package com.zaltaria.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cloud.itpub.api.PNDTracker;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.gson.JsonObject;
import com.zaltaria.R;
import com.zaltaria.application.BaseApp;
import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.MopubImpressionDataProvider;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import io.reactivex.subjects.ReplaySubject;

import java.util.Locale;

import static com.zaltaria.utils.statistics.providers.IStatSendable.STATS_PROVIDER.YA_METRICS;

public class WelcomeActivity extends BaseActivity {

    @BindView(R.id.request_error)
    View mRequestErrorBlock;
    @BindView(R.id.welcome_text_loading)
    TextView mWelcomeTextLoading;
    @BindView(R.id.logo)
    ImageView mLogo;
    @BindView(R.id.welcome_text_user_id)
    TextView mUserIdText;

    /**
     * Counts failed config attempts; only the retry button resets it, and a successful response or
     * a re-init leaves it unchanged.
     */
    private int triesForGetConfig = 0;
    /**
     * With a limit of 2, a config request can run three times: failures at counts 0 and 1 each
     * retry, and the failure at count 2 shows the error block.
     */
    private int maxTriesForGetConfig = 2;

    /**
     * Static, so all instances of the activity share it, and a ReplaySubject gives late
     * subscribers every earlier value, so code subscribing after tracking succeeded still receives
     * "adv" or "track".
     */
    private static ReplaySubject<String> source = ReplaySubject.create();

    @Override
    public int getLayoutResource() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ad SDKs are started in onCreate, before the config request that init() sends later.
        mopubInit();
        maxInit();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The config request is deferred by 500 ms and runs on the main thread through the decor
        // view's message queue, where it can update mWelcomeTextLoading.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        Statistic.getInstance().increment(42);
        // The persistent "userBeenInApp" lock limits the two extra counters to the first launch
        // that reaches this point; counter 42 is incremented on every launch.
        if(!SharedPrefs.getPersistInstance().isLock("userBeenInApp")){
            SharedPrefs.getPersistInstance().lock("userBeenInApp");
           Statistic.getInstance().increment(1);
            Statistic.getInstance().increment(2186);
        }


    }

    private void mopubInit() {
        // The SDK is set up only once per process, but the impression listener below is registered
        // on every onCreate.
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build();
            AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
            MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                }
            });
        }
        MopubImpressionDataProvider.getInstance().registerEmitterListener();
    }



    private void maxInit() {
        // set your (pub) own mediation source name
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        // The lambda runs once AppLovin has finished initialising, and it reads the consent state
        // from the returned configuration.
        AppLovinSdk.initializeSdk( this, config -> {
            if ( config.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES )
            {
                // The user has not been asked here, so consent is recorded as not given.
                AppLovinPrivacySettings.setHasUserConsent(false, this);
            }
            // set your (pub) own mediation source name
            AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        } );
    }

    private void init() {
        OapiRequest.Parameters getConfigParams = new OapiRequest.Parameters();
        getConfigParams.put("build", 83);
        getConfigParams.put("deviceId", IHappy.getDeviceIdentifier());
        String pndId = PNDTracker.getInstance().getDeviceId();
        // The tracker ID is sent only when the tracker has one.
        if (pndId != null) {
            getConfigParams.put("pndtracker_id", pndId);
        }

        OapiRequest getConfigRequest = new OapiRequest("meeting.getConfig", getConfigParams);

        mWelcomeTextLoading.setText(R.string.loading);
        getConfigRequest.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(final JsonObject result) {
                MetricaManager.getInstance().send(YA_METRICS, "ACTIVITY_WELCOME", "get_config_success");
                // One editor collects all config values, and apply() below writes them to storage
                // in a single batch without blocking.
                SharedPreferences.Editor editor = SharedPrefs.getInstance().edit();

                if (result.has("assist_id")) {
                    editor.putInt("assistID", result.get("assist_id").getAsInt());
                }

                if (result.has("enableNativePageSignup")) {
                    editor.putBoolean("enable_native_page_signup", result.get("enableNativePageSignup").getAsBoolean());
                }

                if (result.has("supportId") && result.get("supportId").isJsonPrimitive()) {
                    editor.putString("supportID", result.get("supportId").getAsString());
                }

                // The Yandex Metrica provider is removed only if the key is present, is a
                // primitive and is true.
                if (result.has("disableYaMetricsLogging") && result.get("disableYaMetricsLogging").isJsonPrimitive() && result.get("disableYaMetricsLogging").getAsBoolean()) {
                    MetricaManager.getInstance().removeProvider(YA_METRICS);
                }

                // A missing key stores false, so a true value left from an earlier response is
                // overwritten.
                editor.putBoolean("loggerEnabled", result.has("loggerEnabled") && result.get("loggerEnabled").getAsBoolean());
                editor.apply();

                MetricaManager.getInstance().send(YA_METRICS, "ACTIVITY_WELCOME", "get_config_after_parse");

                boolean reInit = false;

                // When persistent storage has no frozen flag, values frozen in the regular
                // preferences are copied over first, so checkIfUserNotExist sees them.
                if (!checkIfInternationalPersistExist()) {
                    transferInterValuesFromPrefsIfExist();
                }


                boolean userNotExist = checkIfUserNotExist();

                // The server's value is used only when the app is currently international or no
                // user exists yet. After the first write the "international_frozen" lock stops it
                // from being changed again.
                if ((IHappy.isInternational() || userNotExist) && result.has("isInternational")) {
                    if (!SharedPrefs.getPersistInstance().isLock("international_frozen")) {


                        if (IHappy.isInternational()) {
                            // A re-init happens only when the flag changes from true to false. For
                            // example, with the app international and the response
                            // isInternational=false, reInit becomes true and the flag is set to
                            // false.
                            if (IHappy.isInternational() != result.get("isInternational").getAsBoolean()) {
                                reInit = true;
                            }
                            IHappy.setInternational(result.get("isInternational").getAsBoolean());
                        } else {
                            IHappy.setInternational(result.get("isInternational").getAsBoolean());
                        }

                        // If the response has no backend ID, 1 is stored.
                        SharedPrefs.getPersistInstance().set("internationalBackendId", result.has("internationalBackendId") ? result.get("internationalBackendId").getAsInt() : 1);
                        SharedPrefs.getPersistInstance().lock("international_frozen");

                    }
                }
                // This lock is set after every successful response, whether or not the flag was
                // changed.
                SharedPrefs.getPersistInstance().lock("international_set_from_query");



                // On a re-init the config is requested again. The second pass finds
                // "international_frozen" locked, skips the flag logic, keeps reInit false and
                // calls next().
                if (reInit) {
                    MetricaManager.getInstance().send(YA_METRICS, "ACTIVITY_WELCOME", "re_init");
                    init();
                } else {
                    next();
                }
            }


            @Override
            public void onError(OapiRequest.OapiError error) {
                if (triesForGetConfig < maxTriesForGetConfig) {
                    String errorCode = "get_config_error__";
                    String tries = "";
                    // For an international app on its first failure, the event name is
                    // "get_config_error__cloud_tries_0".
                    errorCode += (IHappy.isInternational() ? "cloud" : "fs") + "_";
                    tries += "tries_" + triesForGetConfig;

                    MetricaManager.getInstance().send("ACTIVITY_WELCOME", errorCode + tries);
                    MetricaManager.getInstance().send("ACTIVITY_WELCOME", "get_config_error_code_" + (error == null ? "empty" :  error.getCode()));

                    triesForGetConfig++;
                    init();
                } else {
                    MetricaManager.getInstance().send("ACTIVITY_WELCOME", "get_config_show_error_page");
                    mRequestErrorBlock.setVisibility(View.VISIBLE);
                }
                // Install tracking is also attempted on every failed config request, including the
                // one that shows the error block.
                trackInstall();
            }
        });
    }

    /**
     * If international variable stored internal memory
     *
     * @return bool
     */
    private boolean checkIfInternationalPersistExist() {
        return SharedPrefs.getPersistInstance().getBoolean("international_frozen");
    }

    /**
     * Copies the international values from the regular preferences
     * into persistent storage, if they were frozen there.
     */
    private void transferInterValuesFromPrefsIfExist() {
        // Copies happen only when the regular preferences hold a true "international_frozen";
        // otherwise persistent storage is left untouched.
        if (SharedPrefs.getInstance().getBoolean("international_frozen")) {
            boolean international = SharedPrefs.getInstance().getBoolean("international");
            if (international) {
                // A backend ID of 1 is written only for international users; other users get no
                // backend ID here.
                SharedPrefs.getPersistInstance().set("internationalBackendId", 1);
            }
            SharedPrefs.getPersistInstance().set("international_set", true);
            SharedPrefs.getPersistInstance().set("international", international);
            SharedPrefs.getPersistInstance().set("international_frozen", true);
        }
    }

    /**
     * True when there is no token and no persisted international value
     * @return bool
     */
    private boolean checkIfUserNotExist() {
        // Returns true only when there is no stored token and the persistent
        // "international_frozen" flag is false.
        return SharedPrefs.getInstance().getToken() == null && (!checkIfInternationalPersistExist());
    }

    private void next() {
        // Install tracking is attempted before the user leaves this screen.
        trackInstall();
        MetricaManager.getInstance().send(YA_METRICS, "ACTIVITY_WELCOME", "go_to_webview_1");
        Intent launch = new Intent(this, WebViewActivity.class);
        // CLEAR_TOP removes activities above an existing WebViewActivity instance in the task, and
        // NO_ANIMATION suppresses the transition.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launch);
    }

    private void trackInstall() {
        // The lock is set only inside the success callbacks, so each call made before one of them
        // arrives sends both requests again.
        if (!SharedPrefs.getPersistInstance().isLock("installTrackLock")) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            JsonObject fpData = new JsonObject();
            fpData.addProperty("os_version", Build.VERSION.RELEASE);
            // The carrier is the network operator name reported by TelephonyManager.
            fpData.addProperty("carrier", manager.getNetworkOperatorName());
            fpData.addProperty("language", Locale.getDefault().getLanguage());
            fpData.addProperty("country_code", Locale.getDefault().getCountry());
            fpData.addProperty("device_model", Build.MODEL);

            OapiRequest.Parameters installParams = new OapiRequest.Parameters();
            installParams.put("service_id", BaseApp.APP_SERVICE_ID);
            installParams.put("adv_id", BaseApp.getGoogleAid());
            installParams.put("fp_data", fpData);

            OapiRequest installRequest = new OapiRequest("statistic.install", installParams);
            installRequest.send(new OapiRequest.OapiCallbackObject() {
                @Override
                public void onSuccess(final JsonObject result) {
                    if (result.has("adv_id")) {
                        // The lock is set and "adv" is published only when the response contains
                        // adv_id; errors are ignored, so a later call can send again.
                        SharedPrefs.getPersistInstance().lock("installTrackLock");
                        source.onNext("adv");
                    }
                }

                @Override
                public void onError(OapiRequest.OapiError error) {

                }
            });

            OapiRequest.Parameters attributionParams = new OapiRequest.Parameters();
            attributionParams.put("adv_id", BaseApp.getGoogleAid());
            attributionParams.put("service_id", BaseApp.APP_SERVICE_ID);
            // The attribution value is always sent as an empty string.
            attributionParams.put("attribution", "");
            attributionParams.put("platform_id", 1);

            String pndId = PNDTracker.getInstance().getDeviceId();
            if (pndId != null) {
                attributionParams.put("pndtracker_id", pndId);
            }

            OapiRequest attributionRequest = new OapiRequest("statistic.install", attributionParams, 2);
            attributionRequest.send(new OapiRequest.OapiCallbackObject() {
                @Override
                public void onSuccess(final JsonObject result) {
                    // A true status sets the lock even when the response has no track_id; the
                    // track ID is stored and "track" is published only when track_id is present.
                    if (result.has("status") && result.get("status").getAsBoolean()) {
                        SharedPrefs.getPersistInstance().lock("installTrackLock");
                        if (result.has("track_id")) {
                            SharedPrefs.getPersistInstance().set("trackId", result.get("track_id").getAsString());
                            source.onNext("track");
                        }
                    }
                }

                @Override
                public void onError(final OapiRequest.OapiError error) {

                }
            });
        }
    }

    @OnClick(R.id.button_retry)
    public void retry(View view) {
        mRequestErrorBlock.setVisibility(View.GONE);
        // Resetting the counter gives the user a fresh set of three attempts.
        triesForGetConfig = 0;
        MetricaManager.getInstance().send("ACTIVITY_WELCOME", "click_retry_request");
        init();
    }

    /**
     * Returns the shared static subject, not a copy; values sent to it by any instance reach every
     * subscriber.
     */
    public static ReplaySubject<String> getInstallSubject() {
        return source;



    }
}
