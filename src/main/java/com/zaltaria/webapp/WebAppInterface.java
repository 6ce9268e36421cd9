/*
 * Bridges JavaScript running in a WebView to native features. The page calls invokeMethod with a
 * method name, a JSON argument string and a numeric callback id, and the switch routes the call to
 * a helper method class or to a private method here. Results go back by filling JS_TEMPLATE with
 * the callback id and a payload and passing it to the activity's evaluateJavascript;
 * removeCallback sends an empty payload so the page can release a pending callback. The session
 * token, refresh secret, user id and backend id are persisted through OapiSession and SharedPrefs,
 * and a backend change or logout tears down ad mediation. Replies to the page and ad calls are
 * dropped silently when the activity does not implement WebViewListener.
 */
package com.zaltaria.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cloud.itpub.api.PNDTracker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltaria.application.BaseApp;
import com.zaltaria.application.IHappy;
import com.zaltaria.fcm.FcmManager;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.oapi.OapiSession;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.webapp.fsstat.FsStatMethod;
import com.zaltaria.webapp.getpricies.GetPriciesMethod;
import com.zaltaria.webapp.location.GetLocationMethod;
import com.zaltaria.webapp.metricastat.MetricaStatMethod;
import com.zaltaria.webapp.pickerphoto.PickPhotoMethod;
import com.zaltaria.webapp.pndtracker.PndTrackerMethod;
import com.zaltaria.webapp.subscribe.SubscribeMethod;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WebAppInterface {

    /**
     * Script that delivers a result to the page: the first placeholder is the callback id, and the
     * second is a payload inserted as raw JavaScript, so callers turn JSON double quotes into
     * single quotes; for example, id 7 with {'gender':1} gives window.webviewBridgeJs.callback(7,
     * {'gender':1});.
     */
    public static String JS_TEMPLATE = "window.webviewBridgeJs.callback(%d, %s);";

    private Activity mActivity;
    /**
     * Null unless the activity implements WebViewListener; each use below checks it for null
     * first.
     */
    private WebViewListener mListener;

    public WebAppInterface(Activity activity) {
        mActivity = activity;
        if (activity instanceof WebViewListener) {
            this.mListener = (WebViewListener)mActivity;
        }
    }


    /**
     * The WebView calls this on a background thread, not the UI thread, so UI work below is posted
     * to the main looper. Unknown method names match no case and get no reply.
     */
    @JavascriptInterface
    public void invokeMethod(String method, String json, int callbackId) {
        // The name is trimmed before matching, but matching is case-sensitive: "openBrowser" is
        // camel case while the other names are snake case.
        switch (method.trim()) {
            case "metrica_stat":
                new MetricaStatMethod(json, mListener, callbackId).send();
                break;
            case "fs_stat":
                new FsStatMethod(json, mListener, callbackId).send();
                break;
            case "pnd_tracker":
                new PndTrackerMethod(mListener, callbackId, json);
                break;
            case "save_uid":
                saveUid(json);
                break;
            case "get_pricies":
                new GetPriciesMethod(mActivity, mListener, callbackId).getProductDetailsList(json);
                break;
            case "subscribe":
                new SubscribeMethod(mActivity, mListener, callbackId).processBuySubscription(json, callbackId);
                break;
            case "ads_load":
                adLoad(json);
                break;
            case "ads_show":
                adShow(json);
                break;
            case "ads_status":
                getAdStatusJson(json, callbackId);
                break;
            case "get_location":
                new GetLocationMethod(mActivity, callbackId, mListener);
                break;
            case "picker_photo":
                new PickPhotoMethod(mActivity, mListener, callbackId);
                break;
            case "save_token":
                saveToken(json, callbackId);
                break;
            case "save_secret":
                saveSecret(json, callbackId);
                break;
            case "refresh_token":
                refreshToken(json, callbackId);
                break;
            case "ads_load_inline":
                adInlineLoad(json);
                break;
            case "ads_inline_show":
                adInlineShow();
                break;
            case "ads_inline_hide":
                adInlineHide();
                break;
            case "change_backend":
                changeBackend(callbackId, json);
                break;
            case "logout":
                logout(callbackId);
                break;
            case "get_signup_gender":
                getSignupGender(callbackId);
                break;
            case "show_signup":
                showSignup(callbackId);
                break;
            case "set_badge":
                setBadgeCounter(json);
                break;
            case "firebase_event":
                sendFirebaseEvent(json);
                break;
            case "check_gdpr":
                checkGdpr();
                break;
            case "openBrowser":
                openBrowser(json);
                break;
            case "vibrate":
                vibrate();
                break;
        }
    }

    /**
     * Vibrates once for 200 ms. VibrationEffect needs API 26 (O), so older versions use the
     * duration-only call, and the method returns quietly if there is no vibrator service.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) IHappy.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)); }
        else {
            v.vibrate(200);
        }
    }

    /**
     * The view intent carries whatever url the page sent; with no "url" key it is built from an
     * empty string.
     */
    private void openBrowser(String json) {
        JsonObject jsonObject = new Gson()
                .fromJson(json, JsonObject.class);

        String openUrl = "";
        if (jsonObject.has("url")) {
            openUrl = jsonObject.get("url").getAsString();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        mActivity.startActivity(intent);
    }

    /**
     * Stores the session token if one was sent, answers the callback with an empty payload, then
     * calls FcmManager's register with the activity, which happens even when no token was present.
     */
    private void saveToken(String json, int callbackId) {
        JsonObject jsonObject = new Gson()
                .fromJson(json, JsonObject.class);

        if (jsonObject.has("token")) {
            String token = jsonObject.get("token").getAsString();
            OapiSession.getInstance().setToken(token);
        }
        removeCallback(callbackId);

        FcmManager.getInstance().register(mActivity);
    }

    /**
     * "secret" must be numeric because it is read with getAsLong; it is stored under
     * refresh_secret, the same key refreshToken reads back.
     */
    private void saveSecret(String json, int callbackId) {
        JsonObject jsonObject = new Gson()
                .fromJson(json, JsonObject.class);

        if (jsonObject.has("secret")) {
            long secret = jsonObject.get("secret").getAsLong();
            SharedPrefs.getInstance().set("refresh_secret", secret);
        }
        removeCallback(callbackId);
    }

    /**
     * Exchanges the stored refresh secret for a new token through an auth.authorize request with
     * type 4, the app id, the advertising id and the persisted trackId. On status OK it saves the
     * new token and secret and returns both to the page; any other status or a request error
     * answers with an empty payload.
     */
    private void refreshToken(String json, final int callbackId) {
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("app_id", IHappy.getAppId());
        parameters.put("type", 4);
        parameters.put("adv_id", BaseApp.getGoogleAid());
        parameters.put("refresh_secret", SharedPrefs.getInstance().getLong("refresh_secret"));
        parameters.put("track_id", SharedPrefs.getPersistInstance().get("trackId"));

        OapiRequest oapiRequest = new OapiRequest("auth.authorize", parameters);
        oapiRequest.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject responseJsonObject) {
                String status = responseJsonObject.get("status").getAsString();
                if (!status.equals("OK")) {
                    removeCallback(callbackId);
                    return;
                }

                String token = responseJsonObject.get("token").getAsString();
                long secret = responseJsonObject.get("refresh_secret").getAsLong();
                OapiSession.getInstance().setToken(token);
                SharedPrefs.getInstance().set("refresh_secret", secret);

                if (mListener != null) {
                    Gson gson = new Gson();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("token", token);
                    jsonObject.addProperty("secret", secret);
                    String stringJsonObject = gson.toJson(jsonObject);
                    // Gson's double quotes become single quotes so the object can sit inside
                    // JS_TEMPLATE as a JavaScript literal; for example, {"token":"ab","secret":5}
                    // becomes {'token':'ab','secret':5}.
                    stringJsonObject = stringJsonObject.replace("\"", "'");
                    String executeJs = String.format(Locale.ENGLISH, JS_TEMPLATE,
                            callbackId, stringJsonObject);
                    mListener.evaluateJavascript(executeJs);
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                removeCallback(callbackId);
            }
        });
    }

    /**
     * Asks the listener to load the ad for the given placement. Without "placement" nothing
     * happens, and no reply is ever sent for ads_load.
     */
    private void adLoad(String json) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();

        if (jsonObject.has("placement")) {
            String placementName = jsonObject.get("placement").getAsString();
            if (mListener != null) {
                mListener.startLoadAd(placementName);
            }
        }
    }

    /**
     * Both "placement" and "interval" are required, and if either is missing the request is
     * ignored. The interval is passed through as a long with no unit conversion.
     */
    private void adInlineLoad(String json) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();

        if (jsonObject.has("placement") && jsonObject.has("interval")) {
            String placementName = jsonObject.get("placement").getAsString();
            long interval = jsonObject.get("interval").getAsLong();
            if (mListener != null) {
                mListener.startLoadInlineAd(placementName, interval);
            }
        }
    }

    private void adInlineShow() {
        if (mListener != null) {
            mListener.showInlineAdvert();
        }
    }

    private void adInlineHide() {
        if (mListener != null) {
            mListener.hideInlineAdvert();
        }
    }

    /**
     * preloader_time defaults to 1500 when the page omits it, then goes to showAdvert along with
     * the placement.
     */
    private void adShow(String json) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();
        if (jsonObject.has("placement")) {
            String placementName = jsonObject.get("placement").getAsString();
            long preloaderTime = 1500;
            if (jsonObject.has("preloader_time")) {
                preloaderTime = jsonObject.get("preloader_time").getAsLong();
            }
            if (mListener != null) {
                mListener.showAdvert(placementName, preloaderTime);
            }
        }
    }

    /**
     * Replies with the listener's status for the placement. Without a "placement" key or a
     * listener, no reply is sent.
     */
    private void getAdStatusJson(String json, int callbackId) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();

        if (jsonObject.has("placement")) {
            String placementName = jsonObject.get("placement").getAsString();
            if (mListener != null) {
                // The json parameter is reused to hold the reply, written with single quotes
                // because it becomes a JavaScript object literal; a status of loaded gives
                // {'ad_placement_status': 'loaded'}.
                json = String.format("{'ad_placement_status': '%s'}", getAdStatus(placementName));
                String executeJs = String.format(Locale.ENGLISH, JS_TEMPLATE,
                                        callbackId, json);
                mListener.evaluateJavascript(executeJs);
            }
        }
    }

    /**
     * Returns "empty" when there is no listener; getAdStatusJson only calls it with a listener
     * present, so there the listener's value is always used.
     */
    private String getAdStatus(String placementName) {
        String status = "empty";
        if (mListener != null) {
            status = mListener.getAdStatus(placementName);
        }
        return status;
    }

    /**
     * Logs the raw JSON at error level under the tag Bridge, then stores uid as user_id.
     */
    private void saveUid(String json) {
        Log.e("Bridge", json);
        String uid = JsonParser
                .parseString(json)
                .getAsJsonObject()
                .get("uid")
                .getAsString();
        if (uid != null) {
            SharedPrefs.getInstance().set("user_id", uid);
            // The tracker's user id is set only while it is still null, so a later uid updates the
            // preference but not the tracker.
            if (PNDTracker.getInstance().getUserId() == null) {
                PNDTracker.getInstance().setUserId(uid);
            }
        }
    }

    /**
     * The count is applied to the launcher icon only on launchers ShortcutBadger supports;
     * otherwise it is dropped. "value" must be an integer.
     */
    private void setBadgeCounter(String json) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();

        if (jsonObject.has("value")) {
            int value = jsonObject.get("value").getAsInt();
            if (ifBadgerSupports()) {
                ShortcutBadger.applyCount(IHappy.getAppContext(), value);
            }
        }
    }

    private boolean ifBadgerSupports() {
        return ShortcutBadger.isBadgeCounterSupported(IHappy.getAppContext());
    }

    /**
     * Persists backend_id, answers the callback, tears down ad mediation and restarts at
     * WelcomeActivity. Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, and
     * CLEAR_TOP drops activities above an existing WelcomeActivity. Without "backend_id", nothing
     * happens and no reply is sent.
     */
    private void changeBackend(final int callbackId, String json) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();
        if (jsonObject.has("backend_id")) {
            int backendId = jsonObject.get("backend_id").getAsInt();
            SharedPrefs.getPersistInstance().set("internationalBackendId", backendId);
            removeCallback(callbackId);
            AdMediationProvider.getInstance().clearMediations();
            AdMediationProvider.getInstance().destroy();
            Intent intent = new Intent(mActivity, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            IHappy.getAppContext().startActivity(intent);
        }
    }

    /**
     * Clears the session token and the regular preferences, answers the callback and tears down ad
     * mediation. Cookie clearing is posted to the main looper, so it runs later on the UI thread
     * rather than on the bridge thread.
     */
    private void logout(int callbackId) {
        OapiSession.getInstance().clearToken();
        // Only the regular preference instance is cleared, which removes values such as
        // refresh_secret and user_id; values in the persistent instance, such as trackId and
        // internationalBackendId, survive logout.
        SharedPrefs.getInstance().clear();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (mListener != null) {
                mListener.clearCookies();
            }
        });
        removeCallback(callbackId);
        AdMediationProvider.getInstance().clearMediations();
        AdMediationProvider.getInstance().destroy();
    }

    /**
     * Reads signup_gender with a default of 1 and returns it, e.g. {'gender':1}. Without a
     * listener it falls back to removeCallback, which also does nothing without a listener.
     */
    private void getSignupGender(int callbackId) {
        if (mListener != null) {
            Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            int gender = SharedPrefs.getInstance().getInt("signup_gender", 1);
            jsonObject.addProperty("gender", gender);
            String stringJsonObject = gson.toJson(jsonObject);
            stringJsonObject = stringJsonObject.replace("\"", "'");
            String executeJs = String.format(Locale.ENGLISH, JS_TEMPLATE,
                    callbackId, stringJsonObject);
            mListener.evaluateJavascript(executeJs);
        } else {
            removeCallback(callbackId);
        }
    }

    /**
     * Posts showSignup to the main thread; no reply is sent for callbackId.
     */
    private void showSignup(int callbackId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (mListener != null) {
                mListener.showSignup();
            }
        });
    }

    /**
     * Sends an empty second argument, giving window.webviewBridgeJs.callback(n, ), so the page's
     * callback runs with no value.
     */
    private void removeCallback(int callbackId) {
        if (mListener != null) {
            String executeJs = String.format(Locale.ENGLISH, JS_TEMPLATE,
                    callbackId, "");
            mListener.evaluateJavascript(executeJs);
        }
    }

    /**
     * The consent manager is used only after the SDK is initialized and once whether GDPR applies
     * has been determined.
     */
    private void checkGdpr() {
        if (MoPub.isSdkInitialized()) {
            if (MoPub.getPersonalInformationManager() != null && MoPub.getPersonalInformationManager().gdprApplies() != null) {
                PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                if (personalInfoManager.shouldShowConsentDialog()) {
                    personalInfoManager.grantConsent();
                }
            }
        }
    }

    /**
     * Logs a Firebase event named by "name", with an optional "currency" string and an optional
     * numeric "value"; other keys are ignored, and without a name nothing is logged.
     */
    private void sendFirebaseEvent(String json) {
        JsonObject jsonObject = JsonParser
                .parseString(json)
                .getAsJsonObject();

        if (!jsonObject.has("name")) {
            return;
        }
        String eventName = jsonObject.get("name").getAsString();
        Bundle bundle = new Bundle();
        if (jsonObject.has("currency")) {
            String currency = jsonObject.get("currency").getAsString();
            bundle.putString("currency", currency);
        }
        if (jsonObject.has("value")) {
            double value = jsonObject.get("value").getAsDouble();
            bundle.putDouble("value", value);
        }
        FirebaseAnalytics.getInstance(IHappy.getAppContext()).logEvent(eventName, bundle);
    }
}
