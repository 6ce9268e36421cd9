/*
 * Bridges a WebView page to native code: page JavaScript calls invokeMethod with a method name, a
 * JSON parameter string and a numeric callback id, and the switch routes each name to a handler
 * that touches the session, preferences, ads, analytics or navigation. Results go back to the page
 * by formatting JS_TEMPLATE with the callback id and a payload and passing the script to
 * mListener.evaluateJavascript. The handlers share the host activity, the optional listener and
 * the consentInformation field, which checkAdmobGDPRConsent sets before loadForm reads it. There
 * is one ordering chain: save_uid triggers updateConfig and then checkConsent, and checkConsent
 * does nothing until save_token has stored a session token.
 */
package com.galbeto.core.webapp;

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

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.fcm.FcmManager;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.PNDTrackerABTestsHelper;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.conversion_events.ConversionEventsManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.galbeto.core.webapp.fsstat.FsStatMethod;
import com.galbeto.core.webapp.getpricies.GetPricesMethod;
import com.galbeto.core.webapp.location.GetLocationMethod;
import com.galbeto.core.webapp.metricastat.StatMethod;
import com.galbeto.core.webapp.pndtracker.PndTrackerMethod;
import com.galbeto.core.webapp.sign.SignMethod;
import com.galbeto.core.webapp.subscribe.SubscribeMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.snowplowanalytics.snowplow.Snowplow;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WebAppInterface {

	/**
	 * The first placeholder takes the callback id and the second takes the payload unquoted, so
	 * the payload must already be a JavaScript expression. For example, id 7 with {'gender':1}
	 * gives window.webviewBridgeJs.callback(7, {'gender':1});.
	 */
	public static String JS_TEMPLATE = "window.webviewBridgeJs.callback(%d, %s);";

	/**
	 * Stays null when the activity does not implement WebViewListener; handlers check it, and in
	 * that case their responses and UI actions are silently dropped.
	 */
	private WebViewListener mListener;
	private Activity mActivity;
	private ConsentInformation consentInformation;

	public WebAppInterface(Activity activity) {
		mActivity = activity;
		if(activity instanceof WebViewListener) {
			mListener = (WebViewListener) activity;
		}
	}

	/**
	 * Exposed to page JavaScript. The method name is trimmed before matching, and unknown names
	 * match no case, so nothing runs and the callback is never answered. Only some handlers answer
	 * their callback id. JSON parsing exceptions in most handlers propagate to the caller.
	 */
	@JavascriptInterface
	public void invokeMethod(String method, String param, int callbackId) {
		Log.d("bridge_method_called", "method: " + method);
		switch (method.trim()) {
			case "refresh_token":
				refreshToken(param, callbackId);
				break;
			case "logout":
				logout(callbackId);
				break;
			case "facebook_event":
				sendFacebookEvent(param);
				break;
			case "firebase_event":
				sendFirebaseEvent(param);
				break;
			case "save_token":
				saveToken(param, callbackId);
				break;
			case "save_secret":
				saveSecret(param, callbackId);
				break;
			case "save_uid":
				saveUid(param);
				break;
			case "get_signup_gender":
				getSignupGender(callbackId);
				break;
			case "show_signup":
				showSignup(callbackId);
				break;
			case "subscribe":
				// Subscription, price, location, tracker and stat requests are delegated to
				// per-call objects that receive the listener and callback id and answer the page
				// themselves. For get_location and pnd_tracker, no method is called on the object
				// here.
				new SubscribeMethod(mActivity, mListener, callbackId).processBuySubscription(param, callbackId);
				break;
			case "get_pricies":
				new GetPricesMethod(mActivity, mListener, callbackId).getProductDetailsList(param);
				break;
			case "ads_status":
				getAdStatusJson(param, callbackId);
				break;
			case "ads_load":
				adLoad(param);
				break;
			case "ads_load_inline":
				adInlineLoad(param);
				break;
			case "ads_show":
				adShow(param);
				break;
			case "hide_card_ad":
				hideCardAd();
				break;
			case "ads_inline_show":
				adInlineShow();
				break;
			case "ads_inline_hide":
				adInlineHide();
				break;
			case "ads_intent":
				adIntent(param);
				break;
			case "ads_intent_suppressed":
				adIntentSuppressed(param);
				break;
			case "openBrowser":
				openBrowser(param);
				break;
			case "update_push_token":
				updatePushToken();
				break;
			case "vibrate":
				vibrate();
				break;
			case "sign":
				signRequest(param, callbackId);
				break;
			case "get_location":
				new GetLocationMethod(mActivity, callbackId, mListener);
				break;
			case "set_badge":
				setBadgeCounter(param);
				break;
			case "change_backend":
				changeBackend(callbackId, param);
				break;
			case "picker_photo":
				// The picker settings are saved only when new_picker is present. In that case
				// max_count is read unconditionally, while crop_from_camera is optional. No
				// callback is answered.
				JsonObject data = JsonParser.parseString(param).getAsJsonObject();
				if (data.has("new_picker")) {
					SharedPrefs.getInstance().set("key_photo_picker", data.get("new_picker").getAsBoolean());
					if (data.has("crop_from_camera")) SharedPrefs.getInstance().set("key_crop_from_camera", data.get("crop_from_camera").getAsBoolean());
					SharedPrefs.getInstance().set("key_max_photo_count", data.get("max_count").getAsInt());

				}
				break;
			case "pnd_tracker":
				new PndTrackerMethod(mListener, callbackId, param);
				break;
			case "metrica_stat":
				new StatMethod(param, mListener, callbackId).send();
				break;
			case "fs_stat":
				new FsStatMethod(param, mListener, callbackId).send();
				break;
		}
	}

	/**
	 * Requests a consent-info update with the under-age tag set to false. On success it logs to
	 * Snowplow whether a form is available and loads it only if one is; update errors are ignored.
	 */
	private void checkAdmobGDPRConsent() {
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);

		consentInformation.requestConsentInfoUpdate(mActivity, params, () -> {
			if (consentInformation.isConsentFormAvailable()) {
				StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_form_available");
				loadForm();
			} else {
				StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_form_not_available");
			}
		}, (FormError formError) -> {});
	}

	/**
	 * Once the form is loaded it branches on the consent status, logging each outcome. For
	 * REQUIRED, the form is shown and its dismissal callback calls loadForm again, so status is
	 * rechecked and the form is reshown until it is no longer REQUIRED. Load errors are ignored.
	 */
	private void loadForm() {
		UserMessagingPlatform.loadConsentForm(
				mActivity,
				(ConsentForm consentForm) -> {
					switch (consentInformation.getConsentStatus()) {
						case ConsentInformation.ConsentStatus.REQUIRED:
							StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_required");
							StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_show");
							consentForm.show(mActivity, (FormError formError) -> loadForm());
							break;
						case ConsentInformation.ConsentStatus.NOT_REQUIRED:
							StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_not_required");
							break;
						case ConsentInformation.ConsentStatus.OBTAINED:
							StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_obtained");
							break;
						default:
							StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_unknown_status");
							break;
					}
				},
				(FormError formError) -> {}
		);
	}

	/**
	 * Runs the consent flow only when a session token exists and the advert settings ask for the
	 * consent form.
	 */
	private void checkConsent() {
		if(OapiSession.getInstance().getToken() == null) return;
		if(AdvertSettingsProvider.getInstance().isNeedToShowAdmobConsent())
			checkAdmobGDPRConsent();
	}

	private void signRequest(String param, int callbackId) {
		JsonObject params =  JsonParser.parseString(param).getAsJsonObject();
		// SignMethod returns the complete callback script for this id, so it is evaluated
		// unchanged.
		String script = SignMethod.getInstance().sign(params, callbackId);
		if (mListener != null) {
			mListener.evaluateJavascript(script);
		}
	}

	/**
	 * Vibrates for 200 ms. From API 26 it uses a one-shot VibrationEffect with default amplitude;
	 * older versions use the millisecond overload. It returns quietly when the device has no
	 * vibrator service.
	 */
	private void vibrate() {
		Vibrator v = (Vibrator) CoreApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (v == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			v.vibrate(200);
		}
	}

	private void updatePushToken() {
		FcmManager.getInstance().renewToken();
	}

    /**
     * Opens the url field with ACTION_VIEW. If url is absent, the intent carries a URI parsed from
     * an empty string.
     */
    private void openBrowser(String param) {
		Gson gson = new Gson();
		JsonObject params =  gson.fromJson(param, JsonObject.class);
		String url = "";
		if (params.has("url")) {
			url = params.get("url").getAsString();
		}
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mActivity.startActivity(myIntent);
	}
	
	/**
	 * Stores the token only if present, but always answers the callback with an empty payload and
	 * then registers for FCM with the activity, even when no token came.
	 */
	private void saveToken(String param, int callbackId) {
		Gson gson = new Gson();
		JsonObject json =  gson.fromJson(param, JsonObject.class);
		if (json.has("token")) {
			String token = json.get("token").getAsString();
			OapiSession.getInstance().setToken(token);
		}
		removeCallback(callbackId);
		FcmManager.getInstance().register(mActivity);
	}

	/**
	 * Stores the secret as a long under refresh_secret, which is the value refreshToken later
	 * sends.
	 */
	private void saveSecret(String param, int callbackId) {
		Gson gson = new Gson();
		JsonObject json =  gson.fromJson(param, JsonObject.class);
		if (json.has("secret")) {
			long secret = json.get("secret").getAsLong();
			SharedPrefs.getInstance().set("refresh_secret", secret);
		}
		removeCallback(callbackId);
	}

	/**
	 * Re-authorizes through auth.authorize using the app id, advertising id, stored refresh secret
	 * and persistent track id; param is not read. On an OK status it stores the new token and
	 * rotated secret and returns both to the page. A non-OK status or a request error answers the
	 * callback with an empty payload.
	 */
	private void refreshToken(String param, int callbackId) {
		OapiRequest.Parameters requestParams = new OapiRequest.Parameters();
		requestParams.put("app_id", CoreApp.getAppId());
		requestParams.put("type", 4);
		requestParams.put("adv_id", CoreApp.getGoogleAid());
		requestParams.put("refresh_secret", SharedPrefs.getInstance().getLong("refresh_secret"));
		requestParams.put("track_id", SharedPrefs.getPersistInstance().get("trackId"));
		OapiRequest request = new OapiRequest("auth.authorize", requestParams);
		request.send(new OapiRequest.OapiCallbackObject() {
			@Override
			public void onSuccess(JsonObject response) {
				if(!response.get("status").getAsString().equals("OK")) {
					removeCallback(callbackId);
					return;
				}
				String token = response.get("token").getAsString();
				long refreshSecret = response.get("refresh_secret").getAsLong();
				OapiSession.getInstance().setToken(token);
				SharedPrefs.getInstance().set("refresh_secret", refreshSecret);

				if(mListener != null) {
					Gson gson = new Gson();
					JsonObject params = new JsonObject();
					params.addProperty("token", token);
					params.addProperty("secret", refreshSecret);
					String json = gson.toJson(params);
					// Double quotes become single quotes so the JSON can be embedded as a
					// JavaScript object literal. For example, {"token":"ab","secret":5} becomes
					// {'token':'ab','secret':5}.
					json = json.replace("\"","'");
					String script = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId, json);
					mListener.evaluateJavascript(script);
				}
			}

			@Override
			public void onError(OapiRequest.OapiError error) {
				removeCallback(callbackId);
			}
		});
	}


	/**
	 * Needs both placement and fakePlacement. placement selects or creates the mediation object,
	 * cast to AdsMediationBase, and fakePlacement is mapped to the mediation placement id that
	 * gets logged as a suppressed intent.
	 */
	private void adIntentSuppressed(String param) {
		Log.d("AD_INTENT_SUPPRESSED", param);
		JsonObject data = JsonParser.parseString(param).getAsJsonObject();
		String placement = data.get("placement").getAsString();
		String fakePlacement = data.get("fakePlacement").getAsString();
		AdsMediationBase base = (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate(placement);
		base.logIntentSuppressed(AdMediationProvider.getInstance().getMediationPlacementId(fakePlacement));
	}

	/**
	 * Same lookup as adIntentSuppressed, but the mapped placement id is logged as an ad intent.
	 */
	private void adIntent(String param) {
		Log.d("AD_INTENT", param);
		JsonObject data = JsonParser.parseString(param).getAsJsonObject();
		String placement = data.get("placement").getAsString();
		String fakePlacement = data.get("fakePlacement").getAsString();
		AdsMediationBase base = (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate(placement);
		base.logIntent(AdMediationProvider.getInstance().getMediationPlacementId(fakePlacement));
	}
	
	private void adLoad(String param) {
		Log.d("AD_SHOW_adLoad", param);
		JsonObject data = JsonParser.parseString(param).getAsJsonObject();
		ArrayList<String> contentUrls = new ArrayList<>();
		if (data.has("content_uuids")) {
			String before = data.get("content_uuids").getAsJsonObject().get("before").getAsString();
			String after = data.get("content_uuids").getAsJsonObject().get("after").getAsString();
			contentUrls.add("https://" + CoreApp.getDomain() + "/content/" + before);
			contentUrls.add("https://" + CoreApp.getDomain() + "/content/" + after);
		}
		if (data.has("placement")) {
			String placementString = data.get("placement").getAsString();
			if (mListener != null) {
				mListener.startLoadAd(placementString, contentUrls);
			}
		}
	}

	/**
	 * Starts inline ad loading only when both placement and interval are present; the interval is
	 * passed as a long.
	 */
	private void adInlineLoad(String param) {
		JsonObject data = JsonParser.parseString(param).getAsJsonObject();
		if (data.has("placement") && data.has("interval")) {
			String placementString = data.get("placement").getAsString();
			long interval = data.get("interval").getAsLong();
			if (mListener != null) {
				mListener.startLoadInlineAd(placementString, interval);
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

	private void hideCardAd() {
		if (mListener != null) {
			mListener.hideCardAd();
		}
	}

	/**
	 * fakePlacement defaults to an empty string and preloader_time defaults to 1500, which is
	 * passed as the progress dialog delay.
	 */
	private void adShow(String param) {
		Log.d("AD_SHOW_adShow", param);
		JsonObject data = JsonParser.parseString(param).getAsJsonObject();
		if (data.has("placement")) {
			String placementString = data.get("placement").getAsString();
			String fakePlacement = data.has("fakePlacement")? data.get("fakePlacement").getAsString() : "";
			long progressDialogDelay = data.has("preloader_time")? data.get("preloader_time").getAsLong() : 1500;
			if (mListener != null) {
				mListener.showAdvert(placementString, progressDialogDelay, fakePlacement);
			}
		}
	}

	/**
	 * Answers with {'ad_placement_status': '<status>'}. The listener is checked first, so from
	 * here getAdStatus always asks the listener. Without placement or a listener, the callback is
	 * never answered.
	 */
	private void getAdStatusJson(String param, int callbackId) {
        JsonObject data = JsonParser.parseString(param).getAsJsonObject();
        if (data.has("placement")) {
			String placement = data.get("placement").getAsString();
			if (mListener != null) {
				String params = String.format("{'ad_placement_status': '%s'}", getAdStatus(placement));
				String script = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId, params);
				mListener.evaluateJavascript(script);
			}
		}
	}

	/**
	 * Falls back to "empty" when there is no listener to ask.
	 */
	private String getAdStatus(String placement) {
		if (mListener != null) {
			return mListener.getAdStatus(placement);
		}
		return "empty";
	}

	/**
	 * The user id is stored in preferences. PNDTracker only gets it if it has no user id yet, so
	 * the first uid wins there, while Snowplow's subject is overwritten whenever a default tracker
	 * exists. updateConfig and checkConsent run after the uid block either way.
	 */
	private void saveUid(String param) {
		Log.e("Bridge", param);
		Gson gson = new Gson();
		JsonObject json =  gson.fromJson(param, JsonObject.class);
		String uid = json.get("uid").getAsString();
		if (uid != null) {
			SharedPrefs.getInstance().set("user_id", uid);
			if(PNDTracker.getInstance().getUserId() == null)  {
				PNDTracker.getInstance().setUserId(uid);
			}
			if(Snowplow.getDefaultTracker() != null)
				Snowplow.getDefaultTracker().getSubject().setUserId(uid);

			ConversionEventsManager.INSTANCE.fetchConditions();

			// Sends the saved session data once a user id is known.
			sendSessionInfo();
		}
		updateConfig();
		checkConsent();
	}

	/**
	 * Runs only while session_data_saved is set. Each value comes from preferences, falling back
	 * to PNDTracker's current value. On success the flag is removed, so the data is sent once; on
	 * error it stays, so the next save_uid retries.
	 */
	private void sendSessionInfo() {
		if (!SharedPrefs.getInstance().getBoolean("session_data_saved", false)) return;
		long sessionId = SharedPrefs.getInstance().getLong("session_id", PNDTracker.getInstance().getSessionId());
		long sessionNumber = SharedPrefs.getInstance().getLong("session_number", PNDTracker.getInstance().getSessionNumber());
		boolean sessionFirst = SharedPrefs.getInstance().getBoolean("session_first", PNDTracker.getInstance().getDeviceInfo().isFirstStart());
		long firstOpenTime = SharedPrefs.getInstance().getLong("first_time_open", PNDTracker.getInstance().getFirstOpenTime());
		boolean isAllowAttribution = SharedPrefs.getInstance().getBoolean("allow_attribution", PNDTracker.getInstance().isAllowPostAttribution());
		OapiRequest.Parameters requestParams = new OapiRequest.Parameters();
		requestParams.put("session_id", sessionId);
		requestParams.put("session_number", sessionNumber);
		requestParams.put("session_first_start", sessionFirst);
		requestParams.put("first_open_time", firstOpenTime);
		requestParams.put("is_allow_post_attribution", isAllowAttribution);
		OapiRequest request = new OapiRequest("user.sessionStarted", requestParams, 1);
		request.send(new OapiRequest.OapiCallback() {
			@Override
			public void onSuccess(JsonElement response) {
				SharedPrefs.getInstance().remove("session_data_saved");
			}

			@Override
			public void onError(OapiRequest.OapiError error) {

			}
		});
	}

	/**
	 * Requests the server config with the build number, device identifier and, when available, the
	 * tracker device id and advertising id. An advert object in the response rebuilds
	 * AdvertSettingsProvider, and a testGroups object is assigned through the A/B helper. saveUid
	 * calls checkConsent right after this send, so consent uses whatever advert settings exist at
	 * that moment unless this callback has already run.
	 */
	private void updateConfig() {
		OapiRequest.Parameters requestParams = new OapiRequest.Parameters();
		requestParams.put("build", 214);
		requestParams.put("deviceId", CoreApp.getDeviceIdentifier());
		String pndtrackerId = PNDTracker.getInstance().getDeviceId();
		if(pndtrackerId != null) requestParams.put("pndtracker_id", pndtrackerId);
		if(CoreApp.getGoogleAid() != null) requestParams.put("adv_id", CoreApp.getGoogleAid());

		OapiRequest request = new OapiRequest("meeting.getConfig", requestParams);
		request.send(new OapiRequest.OapiCallbackObject() {
			@Override
			public void onSuccess(JsonObject response) {
				if (response.has("advert") && response.get("advert").isJsonObject()) {
					JsonObject advert = response.get("advert").getAsJsonObject();
					AdvertSettingsProvider.getInstance().create(advert);
				}
				if (response.has("testGroups") && response.get("testGroups").isJsonObject()) {
					PNDTrackerABTestsHelper helper = new PNDTrackerABTestsHelper(response.get("testGroups").getAsJsonObject());
					helper.assign();
				}
			}

			@Override
			public void onError(OapiRequest.OapiError error) {

			}
		});
	}
	
	/**
	 * Applies the value as the launcher icon badge count only when the launcher reports badge
	 * support; a missing value does nothing.
	 */
	private void setBadgeCounter(String param) {
		JsonElement data = JsonParser.parseString(param);
		JsonObject json = data.getAsJsonObject();
		if (json.has("value")) {
			int count = json.get("value").getAsInt();
			if(ifBadgerSupports()) {
				ShortcutBadger.applyCount(CoreApp.getAppContext(), count);
			}
		}
	}
	
	private boolean ifBadgerSupports() {
		return ShortcutBadger.isBadgeCounterSupported(CoreApp.getAppContext());
	}

	/**
	 * Persists the chosen backend id, answers the callback and tears down all ad mediations before
	 * restarting at WelcomeActivity. NEW_TASK is required because the start goes through the
	 * application context rather than an activity, and CLEAR_TOP removes activities above an
	 * existing WelcomeActivity.
	 */
	private void changeBackend(int callbackId, String param) {
		JsonElement data = JsonParser.parseString(param);
		JsonObject json = data.getAsJsonObject();
		if (json.has("backend_id")) {
			int id = json.get("backend_id").getAsInt();
			SharedPrefs.getPersistInstance().set("internationalBackendId", id);
			removeCallback(callbackId);
			AdMediationProvider.getInstance().clearMediations();
			AdMediationProvider.getInstance().destroy();
			Intent welcomeIntent = new Intent(mActivity, WelcomeActivity.class);
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			CoreApp.getAppContext().startActivity(welcomeIntent);
		}
	}

	/**
	 * Clears the stored token and then the preferences. Clearing cookies is posted to the main
	 * looper because JavascriptInterface calls arrive on a WebView background thread and WebView
	 * state belongs to the main thread. The callback is answered before the session token, ads and
	 * listener logout are handled.
	 */
	private void logout(int callbackId) {
		SharedPrefs.getInstance().clearToken();
		SharedPrefs.getInstance().clear();

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			if(mListener != null) mListener.clearCookies();
		});

		removeCallback(callbackId);
		OapiSession.getInstance().clearToken();
		AdMediationProvider.getInstance().clearMediations();
        AdMediationProvider.getInstance().destroy();
		if(mListener != null) {
			mListener.hideInlineAdvert();
			mListener.logout();
		}
	}

	private void getSignupGender(int callbackId) {
		if(mListener != null) {
			// Defaults to 1 when no signup gender was stored, then answers with {'gender': n}
			// using the same quote swap as refreshToken.
			int gender = SharedPrefs.getInstance().getInt("signup_gender", 1);
			Gson gson = new Gson();
			JsonObject params = new JsonObject();
			params.addProperty("gender", gender);
			String json = gson.toJson(params);
			json = json.replace("\"","'");
			String script = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId, json);
			mListener.evaluateJavascript(script);
			return;
		}
		// Without a listener this call also does nothing, so the page receives no answer.
		removeCallback(callbackId);
	}

	/**
	 * Shows signup on the main thread; the callback id is never answered here.
	 */
	private void showSignup(int callbackId) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			if(mListener != null) {
				mListener.showSignup();
			}
		});
	}

	/**
	 * Answers a callback with an empty payload, which the page uses as a completion signal
	 * carrying no data.
	 */
	private void removeCallback(int callbackId) {
		if(mListener != null) {
			String script = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId, "");
			mListener.evaluateJavascript(script);
		}
	}

	/**
	 * Expects an events array of strings. Each name is logged to Facebook App Events and mirrored
	 * as a conversion_event_sent statistic with the name as subtype. Any exception, including
	 * malformed JSON, is swallowed, so events handled before a failure stay logged.
	 */
	private void sendFacebookEvent(String params) {
		try {
			JsonObject data = JsonParser.parseString(params).getAsJsonObject();
			JsonArray jsonArray = data.getAsJsonArray("events");
			List<String> list;
			Type listType = new TypeToken<ArrayList<String>>(){}.getType();

			list = new Gson().fromJson(jsonArray, listType);
			for (String item : list) {
				AppEventsLogger logger = AppEventsLogger.newLogger(CoreApp.getAppContext());
				logger.logEvent(item);
				HashMap<String, String> event = new HashMap<>();
				event.put("name", "conversion_event_sent");
				event.put("type", "facebook_c2s");
				event.put("subtype", item);
				Statistic.getInstance().addEventV3WithoutDelay(event);
			}
		} catch (Throwable ignored) {

		}
	}

	/**
	 * Requires name. The optional currency and value map to Firebase's standard parameters; for
	 * example, {"name":"purchase","value":9.99,"currency":"USD"} logs purchase with both
	 * parameters.
	 */
	private void sendFirebaseEvent(String params) {
		JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
		if (!jsonObject.has("name")) return;
		String name = jsonObject.get("name").getAsString();
		Bundle bundle = new Bundle();
		if (jsonObject.has("currency")) {
			bundle.putString(FirebaseAnalytics.Param.CURRENCY, jsonObject.get("currency").getAsString());
		}
		if (jsonObject.has("value")) {
			bundle.putDouble(FirebaseAnalytics.Param.VALUE, jsonObject.get("value").getAsDouble());
		}
		FirebaseAnalytics.getInstance(CoreApp.getAppContext()).logEvent(name, bundle);
	}
}
