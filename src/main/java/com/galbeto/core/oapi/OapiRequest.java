/*
 * Sends one named API method as a signed multipart POST through a shared OkHttp client and
 * delivers the JSON "result", or an error, to a callback on the main thread. A call runs from a
 * constructor to send, which builds the form and signature in prepareRequest and enqueues it.
 * Transport failures and "too many requests" replies are retried with growing pauses, and every
 * parsed reply goes through processResponse. That method dispatches backend analytics events and
 * turns token errors into a session restore through "auth.authorize", which resends the original
 * request. Shared state includes the static client, the static restore counter and the OapiSession
 * token and eRf.
 */
package com.galbeto.core.oapi;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cloud.itpub.api.PNDTracker;

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.fcm.FcmManager;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.BaseUtils;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.BackendFirebaseEvents;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.conversion_events.ConversionEventsManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

public class OapiRequest {
    private final static int DEFAULT_API_VERSION = 1;
    private final static String DEFAULT_MIME_TYPE = "image/jpeg";

    public final static String VENDOR_ANDROID = "2";

    /**
     * Server error codes read from the "error" object. processResponse acts on 4, 5, 7, 15 and 103
     * by restoring the session, the send callback retries on 6, and 200 is produced locally when a
     * restore cannot succeed.
     */
    public final static int CODE_UNKNOWN_ERROR = 1;
    public final static int CODE_APP_IS_OFF = 2;
    public final static int CODE_UNKNOWN_METHOD = 3;
    public final static int CODE_INVALID_TOKEN = 4;
    public final static int CODE_WRONG_TOKEN_TYPE = 5;
    public final static int CODE_TOO_MANY_REQUESTS = 6;
    public final static int CODE_EXPIRED_TOKEN = 7;
    public final static int CODE_INVALID_REQUEST = 8;
    public final static int CODE_DISABLED_METHOD = 23;
    public final static int CODE_CANT_AUTHORIZE_USER = 200;
    public final static int CODE_INVALID_APP_ID = 101;
    public final static int CODE_INVALID_USER_ID = 103;
    public final static int CODE_NOT_FOUND = 16;
    public final static int CODE_ACCESS_DENIED = 15;

    /**
     * One client serves every instance, so connection pooling and the timeouts below apply to all
     * requests.
     */
    private final static OkHttpClient mHttpClient;
    private final static JsonParser jsonParser;

    /**
     * Static and private, and only ever incremented, so at most two secret-based restores are
     * attempted in the lifetime of the process.
     */
    private static int sRestoreTokenCounter;

    private static int mAllRequestsCounter;

    private final static ConnectionSpec spec;

    private final String method;
    private final Parameters parameters;
    private final int version;

    /**
     * Held across retries and resends because send re-enters itself with this callback.
     * resetCallback clears it so later results of this request are dropped.
     */
    private OapiCallback mCallback;
    /**
     * When false, the first failure goes straight to processResponse with an empty object, which
     * reports an OapiNetworkError.
     */
    private boolean retry = true;
    /**
     * Per-instance attempt count, incremented on each send, including resends after a token
     * restore. It drives the retry limit and the backoff length.
     */
    private int mRequestCounter = 0;
    private boolean dontRestoreTokenWithWebView = false;

    static {
        sRestoreTokenCounter = 0;
        mAllRequestsCounter = 0;

        spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
                )
                .build();

        // Connect timeout of 7 seconds and write and read timeouts of 10 seconds each, for every
        // request sent through this client.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(7, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(spec))

                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                // Bodies carry tokens and secrets, so only request and response lines are logged
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(new Interceptor() {
                    @NotNull
                    @Override
                    public Response intercept(@NotNull Chain chain) throws IOException {
                        return chain.proceed(chain.request());
                    }
                })
                .build();

        jsonParser = new JsonParser();
    }

    public OapiRequest(String method, Parameters parameters) {
        this(method, parameters, DEFAULT_API_VERSION);
    }

    public OapiRequest(String method) {
        this(method, new Parameters(), DEFAULT_API_VERSION);
    }

    public OapiRequest(String method, int version) {
        this(method, new Parameters(), version);
    }

    /**
     * Parameters are held by reference, so entries added here, or later by the caller before send,
     * are included when prepareRequest builds the body.
     */
    public OapiRequest(String method, Parameters parameters, int version) {
        this.method = method;
        this.parameters = parameters;
        this.version = version;
        // Writes into the caller's Parameters map itself, so a map reused for several requests
        // keeps the "bi_country_code" entry.
        if (CoreApp.isPNDTrackerDeviceInfoInited() && PNDTracker.getInstance().getDeviceInfo() != null && PNDTracker.getInstance().getDeviceInfo().getCountry() != null) {
            parameters.put("bi_country_code", PNDTracker.getInstance().getDeviceInfo().getCountry());
        }
    }


    public static String getOapiUrl() {

        return "https://" + CoreApp.getDomain() + "/oapi/method/";
    }

    private static String getOauthUrl() {
        return "https://" + CoreApp.getDomain() + "/oauth/authorize";
    }

    /**
     * Values may be File objects, sent as file parts, or any other object, sent as its toString().
     * Null values are skipped when the body is built.
     */
    public static class Parameters extends HashMap<String, Object> {
        public Parameters() {

        }

        public Parameters(int capacity) {
            super(capacity);
        }

        public Parameters(int capacity, float loadFactor) {
            super(capacity, loadFactor);
        }

        public Parameters(@NotNull Map<? extends String, ?> map) {
            super(map);
        }
    }

    public interface OapiCallback {
        void onSuccess(JsonElement result);

        void onError(OapiError error);
    }

    /**
     * Narrows the result to a JSON object. Any other result shape is reported through onError with
     * a null error, so implementations of onError must accept null.
     */
    public static abstract class OapiCallbackObject implements OapiCallback {
        @Override
        public final void onSuccess(JsonElement result) {
            if (result.isJsonObject()) {
                onSuccess(result.getAsJsonObject());
            } else {
                onError(null);
            }
        }

        public abstract void onSuccess(JsonObject result);
    }

    public static abstract class OapiCallbackArray implements OapiCallback {
        @Override
        public final void onSuccess(JsonElement result) {
            if (result.isJsonArray()) {
                onSuccess(result.getAsJsonArray());
            } else {
                onError(null);
            }
        }

        public abstract void onSuccess(JsonArray result);
    }

    public static abstract class OapiCallbackPrimitive implements OapiCallback {
        @Override
        public final void onSuccess(JsonElement result) {
            if (result.isJsonPrimitive()) {
                onSuccess(result.getAsJsonPrimitive());
            } else {
                onError(null);
            }
        }

        public abstract void onSuccess(JsonPrimitive result);
    }

    /**
     * Carries a numeric code and a message parsed from the server's "error" field or given
     * directly.
     */
    public static class OapiError {
        public final static int CODE_NETWORK_UNAVAILABLE = -100;

        private int code;
        private String message;

        public OapiError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * An array or JSON null leaves the code at 0 and the message null, since neither parse
         * branch runs.
         */
        public OapiError(JsonElement error) {
            if (error.isJsonObject()) {
                this.parseJson(error.getAsJsonObject());
            } else if (error.isJsonPrimitive()) {
                this.parseJson(error.getAsJsonPrimitive());
            }
        }

        private void parseJson(JsonPrimitive error) {
            code = 0;
            message = error.isString() ? error.getAsString() : "";
        }

        /**
         * Missing keys default to code 0 and an empty message. A "code" that is not a number
         * primitive throws from getAsInt.
         */
        private void parseJson(JsonObject error) {
            code = error.has("code") ? error.getAsJsonPrimitive("code").getAsInt() : 0;
            message = error.has("message") ? error.getAsJsonPrimitive("message").getAsString() : "";
        }

        public int getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Distinguishes the locally built "no reply" error from server errors by subclass, not by
         * code.
         */
        public boolean isNetworkError() {
            return this instanceof OapiNetworkError;
        }

        @Override
        public String toString() {
            return "OapiError{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Used by processResponse whenever the parsed reply has neither a usable result nor an "error"
     * field, including after all retries fail and after an unparseable body.
     */
    public static class OapiNetworkError extends OapiError {
        public OapiNetworkError() {
            super(CODE_NETWORK_UNAVAILABLE, "Network is unavailable");
        }
    }

    /**
     * Only consulted when the method is "meeting.getConfig". It receives short reason strings such
     * as "no_internet_connection" or "status_code_500".
     */
    private IOapiRequestErrorCallback mGetConfigErrorCallback;

    public void setGetConfigErrorCallback(IOapiRequestErrorCallback callback) {
        mGetConfigErrorCallback = callback;
    }

    /**
     * Returns the enqueued Call, or null when the routing gate below holds the request back.
     * Results arrive asynchronously and the callback is posted to the main looper.
     */
    public Call send(final OapiCallback callback) {
        mCallback = callback;
        Request request = prepareRequest();
        // The counters are incremented before the gate, so a held-back request still uses up one
        // attempt.
        mRequestCounter++;
        mAllRequestsCounter++;
        // Until the persisted lock "international_set_from_query" is set, only "meeting.getConfig"
        // and "auth.authorize" go out. Every other method returns null here and its callback is
        // never invoked.
        if (!SharedPrefs.getPersistInstance().isLock("international_set_from_query") && !method.equals("meeting.getConfig") && !method.equals("auth.authorize")) {
            Log.e("Oapi", "we not send request");
            Log.i("==routing", "method:" + method + ";no");
            return null;
        } else {
            Log.i("==routing", "method:" + method + ";yes");
        }
        // prepareRequest above has already run, so each retry or resend is rebuilt with the
        // current token, timestamp and signature.
        Call call = mHttpClient.newCall(request);

        long startRequestTimer = Calendar.getInstance().getTimeInMillis();

        call.enqueue(new Callback() {

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {


                // A DNS failure on the config call is reported as having no internet connection.
                // Other IOExceptions on that call fall through to the retry logic without a
                // report.
                if (method.equals("meeting.getConfig")) {
                    if (e instanceof UnknownHostException) {
                        if (mGetConfigErrorCallback != null) {
                            mGetConfigErrorCallback.onRequestError("no_internet_connection");
                        }
                        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "WAITING_GET_CONFIG", "no_internet_connection");
                    }
                }
                // mRequestCounter has already been incremented by this attempt. With the first
                // send at 1, failures resend at 2, 3 and 4, and the fourth failure reports an
                // error, so there are four attempts in total.
                if (retry && mRequestCounter <= 3) {
                    if (mRequestCounter > 1) {
                        // Pauses run on the OkHttp callback thread: none before the second
                        // attempt, then 2×750 = 1500 ms and 3×750 = 2250 ms.
                        sleep(mRequestCounter * 750);
                    }
                    send(mCallback);
                } else {
                    // An empty object has no "error", so processResponse reports an
                    // OapiNetworkError to the callback.
                    processResponse(mCallback, new JsonObject());

                }
            }

            @Override
            public void onResponse(@NotNull Call call, Response response) throws IOException {
                boolean isMeetingConfig = method.equals("meeting.getConfig");

                // The time from enqueue to response is logged for every method except these
                // logging and statistics calls.
                if (!method.equals("meeting.log") &&
                        !method.equals("statistic.push") &&
                        !method.equals("statistic.authorize")) {
                    RequestLogger.getInstance().addLog(method + ":" + (Calendar.getInstance().getTimeInMillis() - startRequestTimer));
                }

                if (response != null) {
                    // Reads the body once; a body that is not a JSON object becomes an empty
                    // object and so later reports a network error.
                    JsonObject parsedResponse = parseJsonResponse(response);
                    // Only the config call reports non-2xx status codes separately, and it still
                    // goes on to the normal handling below.
                    if (!response.isSuccessful() && isMeetingConfig) {
                        String error = String.format(Locale.getDefault(), "%s_%d", "status_code", response.code());
                        if (mGetConfigErrorCallback != null) {
                            mGetConfigErrorCallback.onRequestError(error);
                        }
                        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "WAITING_GET_CONFIG", error);
                    }
                    // Error code 6 is sent back through onFailure, so it uses the same retry count
                    // and backoff as a network failure.
                    if (parsedResponse.has("error") && new OapiError(parsedResponse.get("error")).getCode() == CODE_TOO_MANY_REQUESTS) {
                        onFailure(call, new IOException("too many requests"));
                    } else {
                        // A 404 on the config call goes straight to onError, skipping
                        // processResponse and any session restore. The error is delivered on the
                        // OkHttp thread, not posted to the main looper.
                        if (isMeetingConfig && response.code() == 404) {
                            if (mCallback != null) {
                                mCallback.onError(new OapiError(404, "Not found"));
                            }
                        } else {
                            processResponse(mCallback, parsedResponse);
                        }
                    }
                } else {
                    // With no response object, the callback is not invoked; only the config call
                    // records the case.
                    if (isMeetingConfig) {
                        if (mGetConfigErrorCallback != null) {
                            mGetConfigErrorCallback.onRequestError("response_null");
                        }
                        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "WAITING_GET_CONFIG", "response_null");
                    }

                }
            }
        });
        return call;
    }

    /**
     * Later results of this request, including retries already in flight, are delivered to null,
     * which processResponse skips. A restore in progress still holds the callback it was given.
     */
    public void resetCallback() {
        mCallback = null;
    }

    /**
     * Returns this so it can be chained before send.
     */
    public OapiRequest setNoRetry() {
        this.retry = false;
        return this;
    }

    public OapiRequest dontRestoreTokenWithWebView() {
        this.dontRestoreTokenWithWebView = true;
        return this;
    }

    /**
     * With no callback, backend events in the reply are still dispatched and session restores
     * still run; only delivery is skipped.
     */
    public Call send() {
        return send(null);
    }

    /**
     * Runs on the OkHttp callback thread. Side effects such as event dispatch happen there, and
     * only the callbacks are posted to the main looper.
     */
    protected void processResponse(final OapiCallback callback, final JsonObject response) {
        boolean isGetConfigMethod = method.equals("meeting.getConfig");

        // The callbacks are posted through this handler so that callers can touch UI from
        // onSuccess and onError.
        final Handler handler = new Handler(CoreApp.getAppContext().getMainLooper());
        // Success needs no "error" key and a non-null "result". A reply holding both "result" and
        // "error" is treated as an error.
        if (!response.has("error") && response.has("result") && response.get("result") != null && !response.get("result").isJsonNull()) {
            //check for update FCM token
            if (response.has("token_refresh")) {
                renewFCMToken(response.get("token_refresh").getAsBoolean());
            }
            // Each kind of backend event is looked up by its own key inside an object result.
            // Non-object results skip all four kinds.
            if (response.has("result") && response.get("result").isJsonObject() && response.get("result").getAsJsonObject().has("backendEvents")) {
                sendFirebaseEvents(response.get("result").getAsJsonObject());
            }

            if (response.has("result") && response.get("result").isJsonObject() && response.get("result").getAsJsonObject().has("backendEventsFirebase")) {
                sendFirebaseEventsDetail(response.get("result").getAsJsonObject().get("backendEventsFirebase"));
            }
            if (response.has("result") && response.get("result").isJsonObject() && response.get("result").getAsJsonObject().has("backendEventsBi")) {
                sendBiEvents(response.get("result").getAsJsonObject());
            }
            if (response.has("result") && response.get("result").isJsonObject() && response.get("result").getAsJsonObject().has("backendEventsFacebook")) {
                sendFacebookEvents(response.get("result").getAsJsonObject());
            }
            // The callback receives the raw "result" element; the typed callback classes then
            // check its shape.
            if (callback != null) {
                handler.post(() -> callback.onSuccess(response.get("result")));
            }

        } else {
            // Token-related codes end here without calling the callback directly. The restore path
            // reports to the callback itself, either through the resent request or through an
            // error.
            if (response.has("error")) {
                int errorCode = new OapiError(response.get("error")).getCode();

                // Invalid, wrong-type and expired tokens each trigger a secret-based restore,
                // limited by sRestoreTokenCounter.
                if (errorCode == CODE_INVALID_TOKEN || errorCode == CODE_WRONG_TOKEN_TYPE || errorCode == CODE_EXPIRED_TOKEN) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "TOKEN", "bad_token_" + errorCode);
                    tryRestoreSession(callback);

                    return;
                }


                // Access-denied and invalid-user codes also trigger a restore. For the config call
                // they are first reported as, for example, "error_code_15".
                if (errorCode == CODE_ACCESS_DENIED || errorCode == CODE_INVALID_USER_ID) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "TOKEN", "bad_token_" + errorCode);
                    if (isGetConfigMethod) {
                        String error = String.format(Locale.getDefault(), "%s_%d", "error_code", errorCode);
                        if (mGetConfigErrorCallback != null) {
                            mGetConfigErrorCallback.onRequestError(error);
                        }
                        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "WAITING_GET_CONFIG", error);
                    }

                    tryRestoreSession(callback);
                    return;
                }
            }
            // Reached for other server error codes and for replies without "error", which become
            // OapiNetworkError.
            if (callback != null) {
                handler.post(() -> {
                    callback.onError(
                            response.has("error") ? new OapiError(response.get("error")) : new OapiNetworkError()
                    );

                    // For the two startup methods a reply without an "error" field is also
                    // recorded, using "null" when "result" is absent or JSON null.
                    if (!response.has("error") && (method.equals("meeting.getConfig") || method.equals("user.getMyInfo"))) {
                        String message = String.format(
                                Locale.getDefault(),
                                "%s:%s",
                                method,
                                response.get("result") == null || response.get("result").isJsonNull() ? "null" : response.get("result").getAsString()
                        );
                        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WELCOME", message);
                    }
                });
            }
        }
    }

    /**
     * Each event name is logged to the Facebook SDK and mirrored as a "conversion_event_sent"
     * statistic with type "facebook_c2s". Any failure is swallowed, so delivery to the callback
     * still happens.
     */
    private void sendFacebookEvents(JsonObject result) {
        try {
            JsonElement events = result.get("backendEventsFacebook");
            // Expects a JSON array of strings, such as ["purchase"]; another shape throws and ends
            // the loop inside the catch.
            ArrayList<String> eventsList = new Gson().fromJson(events, new TypeToken<ArrayList<String>>() {
            }.getType());
            for (String event : eventsList) {
                AppEventsLogger.newLogger(CoreApp.getAppContext()).logEvent(event);

                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("name", "conversion_event_sent");
                eventParams.put("type", "facebook_c2s");
                eventParams.put("subtype", event);

                Statistic.getInstance().addEventV3WithoutDelay(eventParams);

            }
        } catch (Throwable th) {

        }
    }


    /**
     * Maps the named attribution events to their dedicated tracker methods. Exceptions, including
     * a list that does not parse, are ignored.
     */
    private void sendBiEvents(JsonObject result) {
        try {
            JsonElement events = result.get("backendEventsBi");
            ArrayList<String> eventsList = new Gson().fromJson(events, new TypeToken<ArrayList<String>>() {
            }.getType());
            for (String event : eventsList) {
                switch (event) {
                    case "logAttributionTrial":
                        PNDTracker.getInstance().logAttributionTrial();
                        break;
                    case "logAttributionAds5":
                        PNDTracker.getInstance().logAttributionAds5();
                        break;
                    case "logAttributionAds10":
                        PNDTracker.getInstance().logAttributionAds10();
                        break;
                    case "logAttributionAds40":
                        PNDTracker.getInstance().logAttributionAds40();
                        break;
                    case "logAttributionAds80":
                        PNDTracker.getInstance().logAttributionAds80();
                        break;
                    case "logAttributionAds120":
                        PNDTracker.getInstance().logAttributionAds120();
                        break;
                    case "logAttributionAds150":
                        PNDTracker.getInstance().logAttributionAds150();
                        break;
                    // Unlisted names go both to the tracker's generic logEvent and to the
                    // conversion events manager.
                    default:
                        PNDTracker.getInstance().logEvent(event);
                        ConversionEventsManager.INSTANCE.logEvent(event);
                        break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Any failure, whether a missing body, invalid JSON or a top-level array or primitive failing
     * the cast, yields an empty object instead of throwing.
     */
    private JsonObject parseJsonResponse(Response response) {
        JsonObject result;
        try {
            result = (JsonObject) JsonParser.parseString(response != null ? response.body().string() : "");
        } catch (Exception e) {

            result = new JsonObject();
        }

        return result;
    }

    /**
     * Only a true "token_refresh" flag renews the FCM token; false is ignored. A non-boolean value
     * throws from getAsBoolean in processResponse.
     */
    private void renewFCMToken(boolean isOn) {
        if (!isOn) {
            return;
        }
        FcmManager.getInstance().renewToken();
    }

    /**
     * Builds the form body and, in parallel, a map of the same string fields, which is signed into
     * the "sm-secret-sign" header. The two must stay in step or the signature will not match the
     * body.
     */
    private Request prepareRequest() {

        // File parts go only into the body, never into this map, so uploaded files are not covered
        // by the signature.
        HashMap<String, Object> params = new HashMap<>();


        params.put("v", Integer.toString(version));
        params.put("vendor", VENDOR_ANDROID);

        MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("v", Integer.toString(version))
                .addFormDataPart("vendor", VENDOR_ANDROID);

        // eRf is used once: it is sent with whichever request is built next and then cleared from
        // the session.
        if (OapiSession.getInstance().eRf != null) {
            requestBody.addFormDataPart("eRf", OapiSession.getInstance().eRf);
            params.put("eRf", OapiSession.getInstance().eRf);
            OapiSession.getInstance().eRf = null;
        }

        // Requests are sent without "access_token" while the session has none, for example when
        // authorizing for the first time.
        if (OapiSession.getInstance().getToken() != null) {
            requestBody.addFormDataPart("access_token", OapiSession.getInstance().getToken());
            params.put("access_token", OapiSession.getInstance().getToken());
        }

        // Sent as language and country joined by a hyphen, for example "en-US"; a locale with no
        // country gives "en-".
        Locale locale = BaseUtils.getLocale();
        requestBody.addFormDataPart("locale", String.format("%s-%s", locale.getLanguage(), locale.getCountry()));


        params.put("locale", String.format("%s-%s", locale.getLanguage(), locale.getCountry()));

        // Caller parameters are added after the fixed fields. A caller key matching a fixed one,
        // such as "access_token", adds a second form part and replaces the value in the signed
        // map.
        for (Map.Entry<String, Object> pair : this.parameters.entrySet()) {
            if (pair.getValue() == null) {
                continue;
            }
            // A File becomes a file part whose content type is worked out from its extension. For
            // example "photo.png" gives "png" and then "image/png", while an extension with no
            // known type falls back to "image/jpeg".
            if (pair.getValue() instanceof File) {
                File file = (File) pair.getValue();
                String url = file.toURI().toString();
                // This variable first holds the file extension and only becomes a MIME type on the
                // next lookup.
                String mimeType = MimeTypeMap.getFileExtensionFromUrl(url);
                if (mimeType != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
                    if (mimeType == null) {
                        mimeType = DEFAULT_MIME_TYPE;
                    }
                } else {
                    mimeType = DEFAULT_MIME_TYPE;
                }
                RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
                requestBody.addFormDataPart(pair.getKey(), file.getName(), fileBody);
            } else {
                requestBody.addFormDataPart(pair.getKey(), pair.getValue().toString());
                params.put(pair.getKey(), pair.getValue().toString());
            }
        }

        requestBody.addFormDataPart("build", String.valueOf(214));
        params.put("build", String.valueOf(214));
        String sts = String.valueOf(SharedPrefs.getInstance().getLong("key_server_ts"));
        String cts = String.valueOf(SharedPrefs.getInstance().getLong("key_client_ts"));
        String user_id = SharedPrefs.getInstance().get("user_id", "0");
        // Server time estimated from the last known server/client timestamp pair
        long time = Long.parseLong(sts) * 1000L + (System.currentTimeMillis() - Long.parseLong(cts));
        // Sent in seconds. With a stored server ts of 100, a client ts of 5000 and a current time
        // of 8000 ms, time is 100×1000 + 3000 = 103000 ms, which is sent as "103".
        requestBody.addFormDataPart("__request_timestamp", String.valueOf(time / 1000L));

        requestBody.addFormDataPart("__request_userid", user_id);
        params.put("__request_timestamp", String.valueOf(time / 1000L));
        params.put("__request_userid", user_id);
        // The method name becomes the last URL segment, and the same name is signed as "uri" in
        // getEncodedSecret.
        Request.Builder builder = new Request.Builder()
                .url(getOapiUrl() + method)

                .post(requestBody.build());
        // The signature must be computed from the final params map, after every field has been
        // added.
        builder.addHeader("sm-secret-sign", getEncodedSecret(params));
        return builder.build();
    }

    // Signs the method name and the sorted request parameters
    private String getEncodedSecret(HashMap<String, Object> params) {
        // TreeMaps sort the keys at both levels, so the JSON is the same whatever order the fields
        // were put in. For example the top level is always "params" followed by "uri".
        TreeMap<String, Object> payload = new TreeMap<>();

        payload.put("uri", method);
        payload.put("params", new TreeMap<>(params));

        Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();

        // The serialized JSON is handed to the app's signer, and its output is used as the header
        // value.
        return CoreApp.getPndSign().getToken(gson.toJson(payload));
    }

    /**
     * The callback is the original request's callback, so a successful restore ends in that
     * request being resent, not in a call here.
     */
    private void tryRestoreSession(OapiCallback callback) {
        // The counter is incremented after the async restore has started. A restore's own token
        // error re-enters this method through its own processResponse and uses the same shared
        // count.
        if (sRestoreTokenCounter < 2) {
            this.tryRestoreSessionWithSecret(callback);

            sRestoreTokenCounter++;
        } else if (callback != null) {
            // After two restores, later token errors fail at once with code 200, posted to the
            // main looper.
            new Handler(CoreApp.getAppContext().getMainLooper())
                    .post(() -> callback.onError(new OapiError(CODE_CANT_AUTHORIZE_USER, "Restore session limit")));
        }

    }

    private void tryRestoreSessionWithWebView() {

        String oauthTarget = "";

        OapiSession.getInstance().clearToken();

        String rlUserId = SharedPrefs.getInstance().getRlUser();
        String rlPassword = SharedPrefs.getInstance().getRlPassword();

        Intent intent = new Intent(CoreApp.getAppContext(), WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "TOKEN", "try_restore");

        if (rlUserId != null && rlPassword != null) {
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "TOKEN", "try_restore_with_rl");
            oauthTarget = "/external/?client_id=" + CoreApp.getAppId() + "&response_type=token&v=2&type=9&session[rl_user_id]=" + rlUserId + "&session[rl_password]=" + rlPassword;
        } else {
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "TOKEN", "try_restore_without_rl");
            oauthTarget = "/login/?client_id=" + CoreApp.getAppId() + "&response_type=token&v=4&tryAutologin=1&vendor=" + VENDOR_ANDROID + CoreApp.deviceParams();
        }

        intent.putExtra("OAUTH_URL", getOauthUrl() + oauthTarget);
        CoreApp.getAppContext().startActivity(intent);
    }

    /**
     * Exchanges the stored refresh secret and current token for a new token through
     * "auth.authorize", a method that is exempt from the routing gate in send.
     */
    private void tryRestoreSessionWithSecret(final OapiCallback callback) {
        Parameters params = new Parameters();


        // "type" is an Integer and the refresh secret a Long; prepareRequest sends and signs both
        // as their toString() text.
        params.put("app_id", CoreApp.getAppId());
        params.put("type", 4);
        params.put("adv_id", CoreApp.getGoogleAid());
        params.put("access_token", OapiSession.getInstance().getToken());
        params.put("refresh_secret", SharedPrefs.getInstance().getLong("refresh_secret"));
        params.put("track_id", SharedPrefs.getPersistInstance().get("trackId"));
        // A fresh request with its own retry counter, so network failures of the restore are
        // retried independently of the original request.
        OapiRequest request = new OapiRequest("auth.authorize", params);

        // Both results arrive already on the main looper, posted by the inner request's
        // processResponse. Calling the original callback here therefore runs on the main thread as
        // well.
        request.send(new OapiCallbackObject() {
            @Override
            public void onSuccess(@NotNull JsonObject result) {

                // Only "OK" stores the token and refresh secret and resends; the status is read
                // before any other field.
                String status = result.get("status").getAsString();
                if (status.equals("OK")) {
                    String token = result.get("token").getAsString();
                    long refreshSecret = result.get("refresh_secret").getAsLong();

                    OapiSession.getInstance().setToken(token);
                    SharedPrefs.getInstance().set("refresh_secret", refreshSecret);
                    // This resends the original request on this instance. prepareRequest reads the
                    // token again, so the new token is used. mRequestCounter is not reset, so the
                    // resend continues the retry count already used.
                    send(callback);
                    return;
                }
                // Any other status ends the restore, so the original request reports it as an
                // authorization failure.
                if (callback != null) {
                    callback.onError(new OapiError(CODE_CANT_AUTHORIZE_USER, status));
                }
            }

            // A restore that fails, for example with a network error after its retries, passes
            // that error to the original request's callback unchanged.
            @Override
            public void onError(OapiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    private void openAuth() {

    }

    /**
     * Blocks the current thread, here the OkHttp callback thread during retries. An interrupt only
     * prints a stack trace and the retry goes ahead.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs each name from the "backendEvents" string array to Firebase Analytics with no
     * parameters; parse errors are ignored.
     */
    private void sendFirebaseEvents(JsonObject result) {
        try {
            JsonElement events = result.get("backendEvents");
            ArrayList<String> eventsList = new Gson().fromJson(events, new TypeToken<ArrayList<String>>() {
            }.getType());
            for (String event : eventsList) {
                FirebaseAnalytics.getInstance(CoreApp.getAppContext()).logEvent(event, null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Deserializes the "backendEventsFirebase" array into BackendFirebaseEvents items and lets
     * each item send itself.
     */
    private void sendFirebaseEventsDetail(JsonElement result) {
        List<BackendFirebaseEvents> list = new Gson().fromJson(result, new TypeToken<ArrayList<BackendFirebaseEvents>>() {
        }.getType());
        for (BackendFirebaseEvents item : list) {
            item.sendFirebaseEvent();
        }
    }

}
