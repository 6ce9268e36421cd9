/*
 * Builds multipart POST calls to the backend's method endpoint, parses the JSON reply and hands
 * either its "result" element or an error to a callback posted on the main looper. send() gets the
 * body from prepareRequest(), which adds the API version, the vendor, a one-shot eRf, the session
 * token and the locale before the caller's parameters. It then queues the call on one shared
 * OkHttp client and routes each reply through processResponse(). Transport failures and "too many
 * requests" errors are re-sent from the same instance with growing pauses. Token errors start a
 * session restore, either by re-authorizing with a stored refresh secret and then re-sending this
 * request, or by opening a login web view.
 */
package com.zaltaria.oapi;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zaltaria.application.BaseApp;
import com.zaltaria.application.IHappy;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.BaseUtils;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.BackendFirebaseEvents;
import com.zaltaria.utils.statistics.MetricaManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

import static com.zaltaria.utils.statistics.providers.IStatSendable.STATS_PROVIDER.YA_METRICS;

/**
 * Each instance holds one method name and one parameter map, and retries and post-restore re-sends
 * reuse the same instance, so its counters and callback carry across sends.
 */
@SuppressWarnings("WeakerAccess")
public class OapiRequest {

	/**
	 * Sent as the "v" form part unless a constructor supplies another version.
	 */
	private final static int DEFAULT_API_VERSION = 1;
	/**
	 * Fallback content type for file parts whose extension the platform's MIME table does not
	 * recognize.
	 */
	private final static String DEFAULT_MIME_TYPE = "image/jpeg";

	private final String method;
	private final int version;
	private final Parameters parameters;


	/**
	 * Sent as the "vendor" form part and in the web-view autologin query.
	 */
	public static final String VENDOR_ANDROID = "2";
	/**
	 * These match the "code" field of a server error object: processResponse restores the session
	 * on 4, 5, 7, 15 and 103, and send() treats 6 like a transport failure.
	 */
	public static final int CODE_UNKNOWN_ERROR = 1;
	public static final int CODE_APP_IS_OFF = 2;
	public static final int CODE_UNKNOWN_METHOD = 3;
	public static final int CODE_INVALID_TOKEN = 4;
	public static final int CODE_WRONG_TOKEN_TYPE = 5;
	public static final int CODE_TOO_MANY_REQUESTS = 6;
	public static final int CODE_EXPIRED_TOKEN = 7;
	public static final int CODE_INVALID_REQUEST = 8;
	public static final int CODE_DISABLED_METHOD = 23;
	public static final int CODE_INVALID_APP_ID = 101;
	public static final int CODE_INVALID_USER_ID = 103;
	public static final int CODE_CANT_AUTHORIZE_USER = 200;
	public static final int CODE_ACCESS_DENIED = 15;
	public static final int CODE_NOT_FOUND = 16;

	/**
	 * Cleared by setNoRetry(); when false, the first transport failure goes straight to the error
	 * path with no re-send.
	 */
	private boolean retry = true;
	private int mRequestCounter = 0;
	/**
	 * Replaced on every send(); after resetCallback() a reply still in flight reaches
	 * processResponse with null and nothing is delivered.
	 */
	private OapiCallback mCallback;
	/**
	 * Consulted only when the method is meeting.getConfig, and receives short reason strings such
	 * as "no_internet_connection", "status_code_503", "error_code_15" or "response_null".
	 */
	private IOapiRequestErrorCallback mGetConfigErrorCallback;
	/**
	 * Blocks only the web-view restore branch; the refresh-secret restore still runs.
	 */
	private boolean dontRestoreTokenWithWebView = false;

	private static int mAllRequestsCounter;
	/**
	 * Static and never decremented, so every instance in the process shares a budget of two
	 * restore attempts.
	 */
	private static int sRestoreTokenCounter;

	private static final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
		.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2,TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
		.cipherSuites(
			CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
			CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
			CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
		.build();

	/**
	 * One static client serves all instances, so every request shares its connection pool,
	 * interceptors and 7-second connect and 10-second read and write timeouts.
	 */
	private static final OkHttpClient mHttpClient = new OkHttpClient.Builder()
			.connectTimeout(7, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.connectionSpecs(Collections.singletonList(spec))
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
			// request and response bodies carry access tokens and refresh secrets, so they are not logged
			.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
			.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    return chain.proceed(chain.request());
                }
            })
			.build();

	private static final JsonParser jsonParser = new JsonParser();

	/**
	 * onSuccess receives only the "result" element of the reply; onError receives a server
	 * OapiError or an OapiNetworkError.
	 */
	public interface OapiCallback {
		void onSuccess(JsonElement response);
		void onError(OapiError error);
	}

	/**
	 * Values that are File objects become file parts, null values are skipped, and every other
	 * value is sent as its toString().
	 */
	public static class Parameters extends HashMap<String, Object> {
		public Parameters() { }
		public Parameters(int capacity) { super(capacity); }
		public Parameters(int capacity, float loadFactor) { super(capacity, loadFactor); }
		public Parameters(Map<? extends String, ?> map) { super(map); }
	}

	/**
	 * params must be non-null, because prepareRequest iterates it on every send.
	 */
	public OapiRequest(String method, Parameters params, int version) {
		this.method = method;
		this.parameters = params;
		this.version = version;
	}

	public OapiRequest(String method, Parameters params) {
		this(method, params, DEFAULT_API_VERSION);
	}

	public OapiRequest(String method) {
		this(method, new Parameters(), DEFAULT_API_VERSION);
	}

	public OapiRequest(String method, int version) {
		this(method, new Parameters(), version);
	}

	public void setGetConfigErrorCallback(IOapiRequestErrorCallback getConfigErrorCallback) {
        mGetConfigErrorCallback = getConfigErrorCallback;
    }

	/**
	 * The method name is appended directly, so "user.getMyInfo" is posted to this base followed by
	 * "user.getMyInfo".
	 */
	public static String getOapiUrl(){
		return "https://" + IHappy.getDomain() + "/oapi/method/";
	}

	/**
	 * The web-view restore appends "/login/" or "/external/" and a query string to this base.
	 */
	private static String getOauthUrl() { return "https://" + IHappy.getDomain() + "/oauth/authorize"; }

	public Call send(final OapiCallback callback) {
		mCallback = callback;
		// The request is built before the gate below, so the one-shot eRf is consumed even when
		// this call returns null without sending.
		final Request request = prepareRequest();


		// mRequestCounter counts every send of this instance, including retries and re-sends after
		// a session restore. It is never reset.
		mRequestCounter++;
		mAllRequestsCounter++;

		// Until the persisted "international_set_from_query" lock is set, only meeting.getConfig
		// and auth.authorize are sent; any other method returns null and its callback is never
		// called.
		if (!SharedPrefs.getPersistInstance().isLock("international_set_from_query") && !method.equals("meeting.getConfig") && !method.equals("auth.authorize")) {
			Log.e("Oapi", "we not send request");
			Log.i("==routing", "method:" + method + ";no");
			return null;
		}
		Log.i("==routing", "method:" + method + ";yes");

		// enqueue runs the callbacks below on an OkHttp background thread, which is why
		// processResponse posts results to the main looper.
		final Call call = mHttpClient.newCall(request);
		final long startRequestTimer = Calendar.getInstance().getTimeInMillis();
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// For the config request, an unknown host is reported as missing connectivity
				// before the retry decision is made.
				if (method.equals("meeting.getConfig")) {
                    if (e instanceof UnknownHostException) {
						if (mGetConfigErrorCallback != null) {
							mGetConfigErrorCallback.onRequestError("no_internet_connection");
						}

						MetricaManager.getInstance().send(YA_METRICS, "WAITING_GET_CONFIG", "no_internet_connection");
					}
                }

				// Trace: first failure at counter 1 re-sends at once; at 2 it sleeps 1500 ms, at 3
				// it sleeps 2250 ms; at 4 it stops and passes an empty object, which becomes an
				// OapiNetworkError. Restore re-sends also raise the counter, so they leave fewer
				// retries.
				if (retry && mRequestCounter <= 3) {
					if (mRequestCounter > 1) {
						sleep(mRequestCounter * 750);
					}

					// Re-sends this instance rather than a copy so the counter keeps growing and
					// the retry loop ends.
					send(mCallback);
				} else {
					processResponse(mCallback, new JsonObject());
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				boolean isMeetingConfig = method.equals("meeting.getConfig");
				// Timing is recorded for every method except the three logging and statistics
				// calls.
				if (!method.equals("meeting.log") &&
						!method.equals("statistic.push") &&
						!method.equals("statistic.authorize")) {
					RequestLogger.getInstance().addLog(method + ":" + (Calendar.getInstance().getTimeInMillis() - startRequestTimer));
				}
				if (response != null) {
					// The body is parsed even for non-2xx statuses, so a server error object in it
					// still reaches processResponse.
					JsonObject data = parseJsonResponse(response);
					if (!response.isSuccessful() && isMeetingConfig) {
						// A 503 reply, for example, gives "status_code_503".
						String logPostfix = String.format(Locale.getDefault(), "%s_%d", "status_code", response.code());
						if (mGetConfigErrorCallback != null) {
							mGetConfigErrorCallback.onRequestError(logPostfix);
						}

						MetricaManager.getInstance().send(YA_METRICS, "WAITING_GET_CONFIG", logPostfix);
					}

					// A too-many-requests error is routed into onFailure so it gets the same retry
					// and backoff as a transport failure.
					if (data.has("error") && new OapiError(data.get("error")).getCode() == CODE_TOO_MANY_REQUESTS) {
						onFailure(call, new IOException("too many requests"));
					} else {
						processResponse(mCallback, data);
					}
				} else {
					// With no response object, only the config request is reported and no callback
					// is called.
					if (isMeetingConfig) {
						if (mGetConfigErrorCallback != null) {
							mGetConfigErrorCallback.onRequestError("response_null");
						}

						MetricaManager.getInstance().send(YA_METRICS, "WAITING_GET_CONFIG", "response_null");
					}
				}
			}
		});
		return call;
	}

	public void resetCallback() {
		mCallback = null;
	}

	/**
	 * Returns this so it can be chained before send().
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
	 * Fire-and-forget send; processResponse skips delivery because the callback is null.
	 */
	public Call send() {
		return send(null);
	}

	protected void processResponse(final OapiCallback callback, final JsonObject data) {
		boolean isGetConfigMethod = method.equals("meeting.getConfig");
		Handler handler = new Handler(IHappy.getAppContext().getMainLooper());
		// A reply counts as failed when it carries "error" or lacks a non-null "result"; an empty
		// object from a failed parse lands here.
		if (data.has("error") || !data.has("result") || data.get("result") == null || data.get("result").isJsonNull()) {
			if (data.has("error")) {
				int errorCode = new OapiError(data.get("error")).getCode();
				// For invalid, wrong-type or expired tokens the callback is not called here; only
				// a successful refresh-secret restore later re-sends this request with it.
				if (errorCode == CODE_INVALID_TOKEN || errorCode == CODE_WRONG_TOKEN_TYPE || errorCode == CODE_EXPIRED_TOKEN) {
					MetricaManager.getInstance().send(YA_METRICS, "TOKEN", "bad_token_" + errorCode);
					tryRestoreSession(callback);
					return;
				} else if(errorCode == CODE_ACCESS_DENIED || errorCode == CODE_INVALID_USER_ID) {
					MetricaManager.getInstance().send(YA_METRICS, "TOKEN", "bad_token_" + errorCode);
					if(isGetConfigMethod) {
						String logPostfix = String.format(Locale.getDefault(), "%s_%d", "error_code", errorCode);
						if (mGetConfigErrorCallback != null) {
							mGetConfigErrorCallback.onRequestError(logPostfix);
						}

						MetricaManager.getInstance().send(YA_METRICS, "WAITING_GET_CONFIG", logPostfix);
					}
					tryRestoreSession(callback);
					return;
				}
			}

			if (callback != null) {
				handler.post(() -> {
					// Without an "error" member the failure came from transport or an unusable
					// body, so a network error is reported instead.
					callback.onError(data.has("error") ? new OapiError(data.get("error")) : new OapiNetworkError());

					if (!data.has("error") && (method.equals("meeting.getConfig") || method.equals("user.getMyInfo"))) {
						String logPostfix = String.format(Locale.getDefault(), "%s:%s", method,
								(data.get("result") == null || data.get("result").isJsonNull() ? "null" : data.get("result").getAsString()));

						MetricaManager.getInstance().send(YA_METRICS, "ACTIVITY_WELCOME", logPostfix);
					}
				});
			}
		} else {
			// Backend event lists are forwarded to analytics before the caller sees the result.
			if (data.has("result") && data.get("result").isJsonObject() && data.get("result").getAsJsonObject().has("backendEvents")) {
				sendFirebaseEvents(data.get("result").getAsJsonObject());
			}

			if (data.has("result") && data.get("result").isJsonObject() && data.get("result").getAsJsonObject().has("backendEventsFirebase")) {
				sendFirebaseEventsDetail(data.get("result").getAsJsonObject().get("backendEventsFirebase"));
			}

			if (callback != null) {
				// Callers get only the "result" element, not the whole envelope.
				handler.post(() -> callback.onSuccess(data.get("result")));
			}
		}
	}

	/**
	 * Any failure while reading, parsing or casting to an object yields an empty object, which
	 * processResponse turns into a network error.
	 */
	private JsonObject parseJsonResponse(Response response) {
	    JsonObject res;
        try {
            res = (JsonObject) JsonParser.parseString(response != null ? response.body().string() : "");
        } catch (Exception e) {
            res = new JsonObject();
        }
        return res;
	}

	/**
	 * Fixed fields are added before caller parameters, and multipart allows repeated names, so a
	 * parameter named "v" or "locale" adds a second part instead of replacing the first.
	 */
	private Request prepareRequest() {
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("v", Integer.toString(version))
				.addFormDataPart("vendor", VENDOR_ANDROID);

		// eRf lives on the shared session, so it goes out with exactly one request and is then
		// cleared.
		if (OapiSession.getInstance().eRf != null) {
            bodyBuilder.addFormDataPart("eRf", OapiSession.getInstance().eRf);
            OapiSession.getInstance().eRf = null;
        }

		if (OapiSession.getInstance().getToken() != null){
			bodyBuilder.addFormDataPart("access_token", OapiSession.getInstance().getToken());
		}

		Locale locale = BaseUtils.getLocale();
		// A locale of English in the United States gives "en-US"; an empty country gives "en-".
		String localeString = String.format("%s-%s", locale.getLanguage(), locale.getCountry());
		bodyBuilder.addFormDataPart("locale", localeString);

		for (HashMap.Entry<String, Object> entry : parameters.entrySet()) {
			if (entry.getValue() == null) continue;
			if (entry.getValue() instanceof File) {
				File file = (File) entry.getValue();
				String mimeType = DEFAULT_MIME_TYPE;
				// A file with no known extension falls back to image/jpeg.
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toString());
				if (extension != null) {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if (mimeType == null) {
						mimeType = DEFAULT_MIME_TYPE;
					}
				}
				bodyBuilder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
			} else {
				bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue().toString());
			}
		}
		return new Request.Builder()
				.url(getOapiUrl() + method)
				.post(bodyBuilder.build()).build();
	}

	/**
	 * The cap also keeps the auth.authorize request's own token errors from re-entering restore
	 * without end.
	 */
	private void tryRestoreSession(OapiCallback callback){
		if (sRestoreTokenCounter >= 2) {
			return;
		}

		if (IHappy.isInternational()) {
			tryRestoreSessionWithSecret(callback);
		} else {
			// Returning here skips the increment below, so a blocked web-view attempt does not use
			// up the shared budget.
			if (dontRestoreTokenWithWebView) {
				return;
			}

			tryRestoreSessionWithWebView();
		}

		// Counted as soon as a restore starts, not when it succeeds.
		sRestoreTokenCounter++;
	}

	private void tryRestoreSessionWithWebView() {
		// The token is cleared first, so requests built before a new token is stored carry no
		// access_token part.
		OapiSession.getInstance().clearToken();
		String rl_user = SharedPrefs.getInstance().getRlUser();
		String rl_password = SharedPrefs.getInstance().getRlPassword();
		String query;
		String target = "/login/";
		Intent intent = new Intent(IHappy.getAppContext(), WebViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MetricaManager.getInstance().send(YA_METRICS, "TOKEN", "try_restore");

		// With both stored credentials, the "/external/" target receives them URL-encoded;
		// otherwise "/login/" is used with autologin and device parameters.
		if (rl_user != null && rl_password != null)
		{
			MetricaManager.getInstance().send(YA_METRICS, "TOKEN", "try_restore_with_rl");
			target = "/external/";
			query =
					"?client_id=" + IHappy.getAppId() +
							"&response_type=token" +
							"&v=2" +
							"&type=9" +
							"&session[rl_user_id]=" + encodeQueryValue(rl_user) +
							"&session[rl_password]=" + encodeQueryValue(rl_password);
		}
		else
		{
			MetricaManager.getInstance().send(YA_METRICS, "TOKEN", "try_restore_without_rl");
			query =
					"?client_id=" + IHappy.getAppId() +
						"&response_type=token" +
						"&v=4" +
						"&tryAutologin=1" +
						"&vendor=" + VENDOR_ANDROID +
						IHappy.deviceParams();
		}

		String url = getOauthUrl() + target + query;
		intent.putExtra("OAUTH_URL", url);
		// The activity is started from the application context, which Android permits only with
		// FLAG_ACTIVITY_NEW_TASK set above.
		IHappy.getAppContext().startActivity(intent);
	}

	private static String encodeQueryValue(String value) {
		try {
			// UTF-8 is always supported by Java, so the checked exception is rethrown unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void tryRestoreSessionWithSecret(final OapiCallback callback) {
		// auth.authorize is one of the two methods that pass the send() gate, and null values
		// among these parameters are skipped by prepareRequest.
		Parameters params = new Parameters();

		params.put("app_id", IHappy.getAppId());
		params.put("type", 4);
		params.put("adv_id", BaseApp.getGoogleAid());
		params.put("access_token", OapiSession.getInstance().getToken());
		params.put("refresh_secret", SharedPrefs.getInstance().getLong("refresh_secret"));
		params.put("track_id", SharedPrefs.getPersistInstance().get("trackId"));

		// A fresh instance, so its retry counter is separate from the request being restored.
		new OapiRequest("auth.authorize", params).send(new OapiCallbackObject() {
			@Override
			public void onSuccess(JsonObject response) {
				// Any status other than "OK" ends the restore silently, and the original callback
				// is never called.
				if (!response.get("status").getAsString().equals("OK")) {
					return;
				}

				String token = response.get("token").getAsString();
				long refreshSecret = response.get("refresh_secret").getAsLong();
				// The token and secret are stored before re-sending so prepareRequest picks up the
				// new token.
				OapiSession.getInstance().setToken(token);
				SharedPrefs.getInstance().set("refresh_secret", refreshSecret);

				// Re-sends the original request with its original callback; its counter carries
				// over from the earlier sends.
				send(callback);
			}

			@Override
			public void onError(OapiError error) {
                openAuth();
			}
		});
	}

	/**
	 * A server error without a "code" or "message" field, or given as a plain string, gets code 0
	 * and an empty or string message.
	 */
	public static class OapiError {
		public static final int CODE_NETWORK_UNAVAILABLE = -100;

		private int code;
		private String message;

		public OapiError(int code, String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * An error that is neither an object nor a primitive leaves code 0 and message null.
		 */
		public OapiError(JsonElement error) {
			if (error.isJsonObject()) {
				parseJson(error.getAsJsonObject());
			} else if (error.isJsonPrimitive()) {
				parseJson(error.getAsJsonPrimitive());
			}
		}

		private void parseJson(JsonPrimitive error) {
			this.code = 0;
			this.message = error.isString() ? error.getAsString() : "";
		}

		private void parseJson(JsonObject error) {
			this.code = error.has("code") ? error.getAsJsonPrimitive("code").getAsInt() : 0;
			this.message = error.has("message") ? error.getAsJsonPrimitive("message").getAsString() : "";
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Decided by type, not by code, so a server error that happens to use code -100 does not
		 * count.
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

	public static class OapiNetworkError extends OapiError {
		public OapiNetworkError() {
			super(OapiError.CODE_NETWORK_UNAVAILABLE, "Network is unavailable");
		}
	}

	/**
	 * A result of the wrong JSON shape is reported as onError(null), so implementations must
	 * accept a null error; the array and primitive variants below do the same.
	 */
	public static abstract class OapiCallbackObject implements OapiCallback {
		@Override
		public final void onSuccess(JsonElement response) {
			if (response.isJsonObject()) {
				onSuccess(response.getAsJsonObject());
			} else {
				onError(null);
			}
		}

		public abstract void onSuccess(JsonObject response);
	}

	public static abstract class OapiCallbackArray implements OapiCallback {
		@Override
		public final void onSuccess(JsonElement response) {
			if (response.isJsonArray()) {
				onSuccess(response.getAsJsonArray());
			}  else {
				onError(null);
			}
		}

		public abstract void onSuccess(JsonArray response);
	}

	public static abstract class OapiCallbackPrimitive implements OapiCallback {
		@Override
		public final void onSuccess(JsonElement response) {
			if (response.isJsonPrimitive()) {
				onSuccess(response.getAsJsonPrimitive());
			}  else {
				onError(null);
			}
		}

		public abstract void onSuccess(JsonPrimitive response);
	}

	/**
	 * An interrupt ends the pause early and is not rethrown.
	 */
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void openAuth() {
    }

	/**
	 * Expects "backendEvents" to be a list of event names, each logged without parameters; any
	 * parse or logging exception is ignored.
	 */
	private void sendFirebaseEvents(JsonObject result) {
		try {
			JsonElement backendEventsElement = result.get("backendEvents");
			Type listType = new TypeToken<ArrayList<String>>(){}.getType();
			ArrayList<String> backendEvents = new Gson().fromJson(backendEventsElement, listType);

			for (String event : backendEvents) {
				FirebaseAnalytics.getInstance(IHappy.getAppContext()).logEvent(event,null);
			}

		} catch (Exception ignored) { }
	}

	private void sendFirebaseEventsDetail(JsonElement backendEventsElement) {
		Type listType = new TypeToken<ArrayList<BackendFirebaseEvents>>(){}.getType();
		// Each element is mapped to a BackendFirebaseEvents object that sends its own event.
		List<BackendFirebaseEvents> backendEvents = new Gson().fromJson(backendEventsElement, listType);

		for (BackendFirebaseEvents event : backendEvents) {
			event.sendFirebaseEvent();
		}
	}
}
