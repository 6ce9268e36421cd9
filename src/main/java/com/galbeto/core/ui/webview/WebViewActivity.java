/*
 * Hosts the app's web front end in a WebView and connects it to native features. Cookies for the
 * site domain are written before the first load, and the activity then loads either the app root
 * or a path taken from the launching intent. Messages to the page go out through
 * evaluateJavascript using the js* templates, and each template does nothing when the page has not
 * defined window.webviewBridgeJs. Ad placements come from AdMediationProvider: load results and
 * observer events are reported to the page, and a self-rescheduling handler rotates inline ads
 * while the activity is resumed. Image picks, the optional crop step and its activity result all
 * end in one handleCallback call on the chrome client, and install events that arrive before the
 * first page finishes are queued and replayed in onPageFinished.
 */
package com.galbeto.core.ui.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import cloud.itpub.api.PNDTracker;

import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.base.AdEventsObservable;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.base.OnAdStateListener;
import com.galbeto.core.mediation.place.IMediationPlaceable;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.signup.SignupFragment;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.BaseUtils;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.galbeto.core.utils.statistics.providers.IStatSendable.STATS_PROVIDER;
import com.galbeto.core.utils.websockets.WebSocketMsg;
import com.galbeto.core.view.ExtendedCardStackView;
import com.galbeto.core.webapp.WebAppInterface;
import com.galbeto.core.webapp.WebViewChromeClient;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class WebViewActivity extends BaseActivity implements WebViewListener, AdEventsObservable {

    /**
     * Request code passed to UCrop when it starts and matched in onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int REQUEST_PHOTO_CROP = 5;
    /**
     * Every crop writes to this same file inside getTmpImagePath, so each crop overwrites the
     * previous output.
     */
    private static final String FILE_NAME_CROPPED = "image_cropped.jpg";
    public static final String EXTRA_OAUTH_URL = "OAUTH_URL";

    @BindView(R.id.signup_container)
    FrameLayout mSignupContainer;

    @BindView(R.id.logo)
    ImageView mLogo;
    @BindView(R.id.text_loading)
    TextView mTextLoading;

    @BindView(R.id.webView_login)
    LollipopFixedWebView webView;

    @BindView(R.id.card_stack_view)
    ExtendedCardStackView mCardStackView;

    /**
     * Looked up lazily in initInlineAd, so it stays null until the first startLoadInlineAd; the
     * inline listener and showInlineAdvert/hideInlineAdvert check it before use.
     */
    private FrameLayout mAdContainer;

    /**
     * Created in onCreate only when the WebView is bound; every file-chooser outcome, including
     * cancel and permission denial, is reported through it.
     */
    private WebViewChromeClient mChromeClient;
    public String mGenderSignup;

    /**
     * Back is routed to the page's own history handler instead of WebView.goBack, so the web app
     * decides what Back means.
     */
    private String jsBack = "window.webviewBridgeJs && window.webviewBridgeJs.goBack()";
    /**
     * Templates with '%s' wrap the value in a JS string literal; those with a bare %s insert it as
     * a JS expression, such as the object literal built in updateAdsStatus.
     */
    private String jsAdvId = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_adv_id', '%s')";
    private String jsDeeplink = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_deeplink', '%s')";
    private String jsTrackId = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_track_id', %s)";
    private String jsActivityState = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_activity_state', '%s')";
    private String jsAdsUpdateStatus = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('ads_update_status', %s)";
    private String jsAdsUpdateProviderStatus = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('provider_failed', %s)";
    private String jsAdsDisable = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('disable_ads', %s)";
    /**
     * Inline placement currently rotated; the ad handler reads it on every tick, so changing it
     * redirects the next load.
     */
    private String mBottomPlacement;
    /**
     * Interval in milliseconds between inline rotation ticks, set together with mBottomPlacement
     * in startLoadInlineAd.
     */
    private long mAdInlineDelay;
    /**
     * Set from the intent's "url" extra and cleared right after a URL is built from it, so a stale
     * path is not reused on a later load.
     */
    private String mNavigationPostfix;

    /**
     * Set by setDefaultCookie; until then handle() drops install events instead of queuing them.
     */
    private boolean isCookieSetted = false;
    /**
     * Set by onPageFinished; before that, install events go into missedCookies rather than to the
     * page.
     */
    private boolean isFirstPageLoaded = false;
    private Handler mPreloaderHandler;
    /**
     * Ensures SignupFragment is added at most once; hideSignup only changes the container's
     * visibility.
     */
    private boolean mSignupIsMounted = false;
    private ConsentInformation consentInformation;
    /**
     * May hold duplicates; the replay uses contains(), so each type is sent at most once per page
     * finish before the list is cleared.
     */
    private ArrayList<String> missedCookies = new ArrayList<>();

    private AdMediationProvider mMediationProvider = AdMediationProvider.getInstance();

    @Override
    public int getLayoutResource() {
        return R.layout.activity_webview;
    }

    /**
     * Camera results are cropped only when the key_crop_from_camera preference is on. Only the
     * first URI goes to UCrop, and its result comes back through onActivityResult. An empty camera
     * result resolves the chooser with null, and gallery picks skip cropping.
     */
    @Override
    public void onCompleted(List<? extends Uri> imageUrls, boolean isFromCamera) {
        if (SharedPrefs.getInstance().getBoolean("key_crop_from_camera", false) && isFromCamera) {
            if (!imageUrls.isEmpty()) {
                crop(imageUrls.get(0));
            } else {
                mChromeClient.handleCallback(null);
            }
        } else {
            mChromeClient.handleCallback(imageUrls);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String newUrl;

        mNavigationPostfix = intent.getStringExtra("url");

        if (!isNavigationPostfix(mNavigationPostfix)) {
            newUrl = String.format(Locale.getDefault(), "https://%s/app/", CoreApp.getDomain());
        } else {
            newUrl = String.format(Locale.getDefault(), "https://%s%s", CoreApp.getDomain(), mNavigationPostfix);
        }

        // Cleared so a later URL build does not reuse this path.
        mNavigationPostfix = null;

        StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "start_load_url_3");
        webView.loadUrl(newUrl);

        // Records push-click statistics and strips the push extras from the intent so the same
        // click is not counted again.
        checkIfFromPush(intent);

        Log.d("ON_NEW_INTENT", "NewUrl: " + newUrl);
    }

    /**
     * Every branch for the crop request calls handleCallback exactly once, which resolves the
     * page's pending file chooser. A missing intent, missing extras or a failed cast all fall back
     * to null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PHOTO_CROP) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    mChromeClient.handleCallback(null);
                    return;
                }

                try {
                    Object object = data.getExtras().get(UCrop.EXTRA_OUTPUT_URI);
                    ArrayList<Uri> imageUrls = new ArrayList<>();
                    imageUrls.add((Uri) object);

                    mChromeClient.handleCallback(imageUrls);
                } catch (Exception e) {
                    mChromeClient.handleCallback(null);
                }
            } else {
                mChromeClient.handleCallback(null);
            }
        }
    }

    /**
     * Starts UCrop with app colours, a visible grid, JPEG output at quality 90 and zoom limited to
     * 4x. The cropped image lands in the fixed file under getTmpImagePath.
     */
    private void crop(Uri path) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        UCrop.Options options = new UCrop.Options();

        options.setToolbarColor(ContextCompat.getColor(CoreApp.getAppContext(), R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(CoreApp.getAppContext(), R.color.colorPrimary));
        options.setToolbarTitle(CoreApp.getAppContext().getString(R.string.edit_photo));
        options.setRootViewBackgroundColor(ContextCompat.getColor(CoreApp.getAppContext(), android.R.color.white));
        options.setToolbarWidgetColor(ContextCompat.getColor(CoreApp.getAppContext(), android.R.color.white));
        options.setActiveWidgetColor(ContextCompat.getColor(CoreApp.getAppContext(), R.color.colorAccent));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(CoreApp.getAppContext(), R.color.colorAccent));
        options.setShowCropGrid(true);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setMaxScaleMultiplier(4f);

        StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "PHOTO", "picker_crop_start");

        UCrop.of(path, Uri.fromFile(new File(getTmpImagePath(), FILE_NAME_CROPPED)))
            .withOptions(options)
            .start(this, REQUEST_PHOTO_CROP);
    }

    /**
     * Builds an images directory nested under the app's external Pictures directory and creates it
     * on demand before returning it.
     */
    public static File getTmpImagePath() {
        File dirFile = new File(
            CoreApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "Android/data/" + CoreApp.getAppContext().getPackageName() + "/images"
        );

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        return dirFile;
    }

    /**
     * Resolving with null lets the page's file input finish instead of waiting for a result that
     * will never come.
     */
    @Override
    public void onCameraPermissionDenied() {
        super.onCameraPermissionDenied();
        mChromeClient.handleCallback(null);
    }

    @Override
    public void onCancelled(boolean isFromCamera) {
        mChromeClient.handleCallback(null);
    }

    @Override
    public void onDismissDialog() {
        mChromeClient.handleCallback(null);
    }

    /**
     * Asks for notification permission only on Android 13 and later, and only when it is not
     * already granted.
     */
    private void requestPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.POST_NOTIFICATIONS" }, 101);
        }
    }

    /**
     * Runs the UMP consent-info update from a pooled background thread. The under-age tag is set
     * to false. When a form is available, loadForm is called. The failure callback is empty, so in
     * that case nothing is shown and no statistic is sent.
     */
    private void checkAdmobGDPRConsent() {
        Executors.newCachedThreadPool().submit(() -> {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(this, params, () -> {
                if (consentInformation.isConsentFormAvailable()) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_form_available");
                    loadForm();
                } else {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_form_not_available");
                }
            }, consentFormLoadError -> {
            });
        });
    }

    /**
     * Loads the UMP form and sends one statistic for the current consent status. Only REQUIRED
     * shows the form, and its dismissal callback calls loadForm again. The status is re-checked
     * each time, so the form keeps reappearing until consent is no longer REQUIRED.
     */
    private void loadForm() {
        UserMessagingPlatform.loadConsentForm(
            this,
            (ConsentForm consentForm) -> {
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_required");
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_show");

                    consentForm.show(this, formError -> {
                        loadForm();
                    });
                } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_not_required");
                } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_obtained");
                } else {
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADMOB_CONSENT", "consent_unknown_status");
                }
            },
            formError -> {
            }
        );
    }

    /**
     * The order matters: push extras are read before the start URL is built, and cookies are
     * written before loadUrl so the first request carries them. Native signup and the consent
     * check are exclusive at startup, and the consent check runs only when signup is not needed.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "CheckResult" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "on_start_2");
        // Install events go through handle(); any that arrive before setDefaultCookie runs below
        // are dropped, because isCookieSetted is still false.
        WelcomeActivity.getInstallSubject().subscribe(this::handle, throwable -> {
        });

        checkIfFromPush(getIntent());
        requestPermissions();

        if (checkNativeSignupNeeded()) {
            showSignup();
        } else {
            checkConsent();
        }

        if (webView != null) {
            // Remote WebView debugging is enabled only for builds whose manifest marks them
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            // Keeps the page invisible, with the logo and loading text showing, until
            // onPageFinished sets alpha back to 1.
            webView.setAlpha(0);

            WebSettings settings = webView.getSettings();

            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            setDefaultCookie();

            mChromeClient = new WebViewChromeClient(this);

            // Exposes a native object to page scripts as window.webviewBridgeNative; the page
            // talks back through the webviewBridgeJs calls in the templates above.
            webView.addJavascriptInterface(new WebAppInterface(this), "webviewBridgeNative");

            String newUrl;

            if (!isNavigationPostfix(mNavigationPostfix)) {
                newUrl = String.format(Locale.getDefault(), "https://%s/app/", CoreApp.getDomain());
            } else {
                newUrl = String.format(Locale.getDefault(), "https://%s%s", CoreApp.getDomain(), mNavigationPostfix);
            }

            mNavigationPostfix = null;

            StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "start_load_url_3");
            webView.loadUrl(newUrl);
            webView.setWebChromeClient(mChromeClient);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "web_view_loaded_4");

                    isFirstPageLoaded = true;

                    webView.setAlpha(1.0f);
                    WebViewActivity.this.runOnUiThread(() -> {
                        mLogo.setVisibility(View.GONE);
                        mTextLoading.setVisibility(View.GONE);
                    });

                    // Replays events that handle() queued while no page had finished, so the page
                    // still receives the advertising ID, track ID and deeplink.
                    if (missedCookies.size() > 0) {
                        if (missedCookies.contains("adv")) {
                            setAdvId();
                        }

                        if (missedCookies.contains("track")) {
                            setTrackInstallId();
                        }

                        if (missedCookies.contains("deeplink")) {
                            setDeeplink();
                        }

                        missedCookies.clear();
                    }
                }

                // Load errors are only reported to statistics; the WebView's default error
                // handling is unchanged.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    StatisticsManager.getInstance().send(
                        STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW",
                        "web_view_on_receive_error::" + error.getErrorCode()
                    );
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);

                    StatisticsManager.getInstance().send(
                        STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW",
                        "web_view_on_receive_http_error::" + errorResponse.getStatusCode()
                    );
                }

                // The base implementation cancels the load, so the statistic is the only extra
                // effect.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);

                    StatisticsManager.getInstance().send(
                        STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW",
                        "web_view_on_receive_ssl_error::" + error.toString()
                    );
                }
            });
        } else {
            // Reached when the layout has no WebView; only a statistic is sent, and the ad and
            // card-stack setup below still runs.
            StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "on_start_has_web_view_3");
        }

        initCardStack(mCardStackView);

        // The listener toggles inline ads only once the ad container has been found by
        // initInlineAd.
        setInlineListener((isNeedShown) -> {
            if (mAdContainer != null) {
                if (isNeedShown) {
                    showInlineAdvert();
                } else {
                    hideInlineAdvert();
                }
            }
        });
    }

    /**
     * Accepts only values that can be appended directly after the host: "/a", "?x=1" and "#t"
     * pass, while null and "a" do not.
     */
    private static boolean isNavigationPostfix(String postfix) {
        return postfix != null && (postfix.startsWith("/") || postfix.startsWith("?") || postfix.startsWith("#"));
    }

    /**
     * Each block requires extras. The url extra is moved into mNavigationPostfix and removed so it
     * is used only once. A push click needs both notifyType and notifyTimestamp, and it logs a
     * push_click event plus a click_<type> statistic.
     */
    private void checkIfFromPush(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().get("url") != null) {
            mNavigationPostfix = intent.getStringExtra("url");
            intent.removeExtra("url");
        }

        if (intent.getExtras() != null && intent.getExtras().get("notifyType") != null && intent.getExtras().get("notifyTimestamp") != null) {
            int notifyType = intent.getExtras().getInt("notifyType");
            intent.getExtras().getLong("notifyTimestamp");
            String userIdSecond = intent.getExtras().getString("userIdSecond");

            HashMap<String, String> params = new HashMap<>();

            params.put("name", "push_click");
            params.put("push_id", String.valueOf(notifyType));

            if (userIdSecond != null) {
                params.put("user_id_second", userIdSecond);
            }

            Statistic.getInstance().addEventV3(params);
            StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "NOTIFICATIONS", "click_" + notifyType);

            intent.removeExtra("notifyType");
            intent.removeExtra("notifyTimestamp");
        }
    }

    /**
     * Accepts "adv", "track" and "deeplink". Other types are ignored once a page has loaded;
     * before that they are queued but never replayed, because the replay checks only the three
     * known names.
     */
    private void handle(String type) {
        if (!isCookieSetted) {
            return;
        }

        if (isFirstPageLoaded) {
            switch (type) {
                case "adv":
                    setAdvId();
                    break;
                case "track":
                    setTrackInstallId();
                    break;
                case "deeplink":
                    setDeeplink();
                    break;
            }
        } else {
            missedCookies.add(type);
        }
    }

    private void setDefaultCookie() {
        Map<String, String> cookieList = new HashMap<>();

        String apiUrl = OapiRequest.getOapiUrl();
        String token = SharedPrefs.getInstance().getToken();
        String deviceId = Statistic.getDeviceId();
        String assistId = String.valueOf(SharedPrefs.getInstance().getInt("assistID"));
        String supportId = SharedPrefs.getInstance().get("supportID");
        String appVersionCode = String.valueOf(214);
        String appVersionName = "1.1.50";

        Locale locale = BaseUtils.getLocale();

        String trackId = SharedPrefs.getPersistInstance().get("trackId");
        String advId = CoreApp.getGoogleAid();
        String biCountryCode = null;
        String appId = String.valueOf(CoreApp.getAppId());
        String wsChatURL = WebSocketMsg.getWsUrl();
        String deeplink = SharedPrefs.getInstance().get("key_pnd_user_campaign_deeplink");

        int enableNativePageSignup = SharedPrefs.getInstance().getBoolean("enable_native_page_signup", false) ? 1 : 0;

        // Set before the cookies are written below; this all happens on one thread, so handle()
        // sees a consistent state.
        isCookieSetted = true;

        cookieList.put("apiUrl", apiUrl);

        if (token != null) {
            cookieList.put("token", token);
        }

        cookieList.put("deviceId", deviceId);
        cookieList.put("assistId", assistId);
        cookieList.put("supportId", supportId);

        cookieList.put("appVersionCode", appVersionCode);
        cookieList.put("appVersionName", appVersionName);
        cookieList.put("locale", String.format(Locale.getDefault(), "%s-%s", locale.getLanguage(), locale.getCountry()));
        cookieList.put("vendor", "2");
        cookieList.put("enableNativePageSignup", String.valueOf(enableNativePageSignup));

        if (deeplink != null) {
            cookieList.put("deeplink", deeplink);
        }

        if (trackId != null) {
            cookieList.put("trackId", trackId);
        }

        if (advId != null) {
            cookieList.put("advId", advId);
        }

        // The country is added only when the tracker's device info has been initialised and
        // actually holds a country.
        if (CoreApp.isPNDTrackerDeviceInfoInited() && PNDTracker.getInstance().getDeviceInfo() != null && PNDTracker.getInstance().getDeviceInfo().getCountry() != null) {
            biCountryCode = PNDTracker.getInstance().getDeviceInfo().getCountry();
            cookieList.put("biCountryCode", biCountryCode);
        }

        cookieList.put("appId", appId);
        cookieList.put("wsChatUrl", wsChatURL);

        for (Map.Entry<String, String> entry : cookieList.entrySet()) {
            CookieManager.getInstance().setCookie("https://" + CoreApp.getDomain(), String.format(Locale.getDefault(), "%s=%s", entry.getKey(), entry.getValue()));
        }

        // Only cookie names are logged, values include the session token
        Log.e("Cookies", cookieList.keySet().toString());
    }

    /**
     * Posts to the main looper so callers on any thread can use it; WebView methods must run on
     * the UI thread.
     */
    @Override
    public void evaluateJavascript(String script) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            if (webView != null) {
                Log.e("JS", script);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Registers this activity as an ad-event observer, then initialises the placement and attaches
     * content mappings. The cast assumes every placement is an AdsMediationBase. Load results
     * reach the page through updateAdsStatus and updateProviderStatus on the main thread.
     */
    @Override
    public void startLoadAd(String placementId, ArrayList<String> contentMappingUUIDS) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placementId);

        if (placeable == null) {
            return;
        }

        Log.e("Ads", "Start loading ad for placement: " + placementId);

        AdMediationProvider.getInstance().registerObserver(this);

        placeable.init(this, this);
        ((AdsMediationBase) placeable).setContentMappingUUIDs(contentMappingUUIDS);

        placeable.setAdStateListener(new OnAdStateListener() {
            @Override
            public void onSuccessLoad(String placementId) {
                Log.d("Ad_status", "onSuccessLoad: " + placementId);

                if (placementId.contains("fullscreen")) {
                    Log.d("AD_STATUS_CHANGE", "loaded");
                }

                (new Handler(Looper.getMainLooper())).post(() -> updateAdsStatus("loaded", placementId));
            }

            @Override
            public void onProviderFailed(String placementId) {
                Log.d("Ad_status", "onProviderFailed: " + placementId);

                if (placementId.contains("fullscreen")) {
                    Log.d("AD_STATUS_CHANGE", "provider failed");
                }

                (new Handler(Looper.getMainLooper())).post(() -> updateProviderStatus(placementId));
            }
        });
    }

    /**
     * When the inline placement changes, the new placement first shows a placeholder view in the
     * current container. Then the placement and delay are stored, the placeable is destroyed and
     * the rotation is restarted through initInlineAd.
     */
    @Override
    public void startLoadInlineAd(String placementId, long switchDelay) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placementId);

        if (placeable == null) {
            return;
        }

        if (mBottomPlacement != null && !mBottomPlacement.equals(placementId)) {
            runOnUiThread(() -> placeable.showPseudoView(WebViewActivity.this, mAdContainer));
        }

        mBottomPlacement = placementId;
        mAdInlineDelay = switchDelay;

        placeable.destroy();
        initInlineAd();
    }

    /**
     * Does nothing for an unknown placement; otherwise showAdPreloader decides whether to show the
     * ad now or after a delay.
     */
    @Override
    public void showAdvert(String placementId, long afterInterval, String jsTemplate) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placementId);

        if (placeable == null) {
            return;
        }

        showAdPreloader(placeable, afterInterval, jsTemplate);
    }

    /**
     * Returns null for an unknown placement, otherwise the placement's readable state text.
     */
    @Override
    public String getAdStatus(String placementId) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placementId);

        return placeable == null ? null : ((AdsMediationBase) placeable).getHumanReadableState();
    }

    /**
     * Shows nothing unless the ad is already loaded. A positive timeout first shows a progress
     * overlay and then shows the ad after timeout milliseconds, through a Handler bound to the
     * calling thread's looper. A timeout of zero or less shows the ad immediately.
     */
    private void showAdPreloader(IMediationPlaceable placeable, long timeout, String jsTemplate) {
        if (!placeable.isAdLoaded()) {
            return;
        }

        if (timeout > 0) {
            mPreloaderHandler = new Handler(message -> {
                hideProgress();
                placeable.showAdvert(jsTemplate);

                return true;
            });

            runOnUiThread(() -> showProgress(getResources().getString(R.string.ad_preloader_text)));
            mPreloaderHandler.sendEmptyMessageDelayed(0, timeout);
        } else {
            placeable.showAdvert(jsTemplate);
        }
    }

    /**
     * Builds a JS object literal, for example { 'placement': 'p1' }, which is passed as the
     * provider_failed argument.
     */
    private void updateProviderStatus(String placement) {
        String param = String.format(Locale.getDefault(), "{ 'placement': '%s' }", placement);

        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsAdsUpdateProviderStatus, param);

            Log.e("JS", script);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * For status "loaded" and placement "p1", the page receives ads_update_status({ 'status':
     * 'loaded', 'placement': 'p1' }).
     */
    private void updateAdsStatus(String status, String placement) {
        String param = String.format(Locale.getDefault(), "{ 'status': '%s', 'placement': '%s' }", status, placement);

        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsAdsUpdateStatus, param);

            Log.e("JS", script);
            webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public void hideCardAd() {
        runOnUiThread(this::hideCardView);
    }

    /**
     * Finds the inline container and makes it visible, then starts rotation. The pending tick is
     * removed before sending so only one tick is queued at a time.
     */
    private void initInlineAd() {
        mAdContainer = findViewById(R.id.inline_ads_container);

        if (mAdContainer == null) {
            return;
        }

        mAdContainer.setVisibility(View.VISIBLE);

        try {
            mAdHandler.removeMessages(0);
            mAdHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void showInlineAdvert() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            if (mAdContainer != null) {
                mAdContainer.setVisibility(View.VISIBLE);
            }

            startInlineAdsRotation();
        });
    }

    @Override
    public void hideInlineAdvert() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            if (mAdContainer != null) {
                mAdContainer.setVisibility(View.GONE);
                mAdContainer.removeAllViews();
            }

            stopInlineAdsRotation();
        });
    }

    private void stopInlineAdsRotation() {
        if (mAdHandler != null) {
            mAdHandler.removeMessages(0);
        }
    }

    private void startInlineAdsRotation() {
        if (mAdHandler != null) {
            mAdHandler.removeMessages(0);
            mAdHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Each tick loads the inline ad and then reschedules itself after mAdInlineDelay, which gives
     * a repeating loop until stopInlineAdsRotation removes message 0.
     */
    private Handler mAdHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            loadInlineAdvertFromHandler();
            mAdHandler.sendEmptyMessageDelayed(0, mAdInlineDelay);

            return true;
        }
    });

    /**
     * If the placement cannot be resolved, hideInlineAdvert posts a stop that runs after the tick
     * has rescheduled itself, so the rotation ends.
     */
    private void loadInlineAdvertFromHandler() {
        IMediationPlaceable placeable = AdMediationProvider.getInstance().getOrCreate(mBottomPlacement);

        if (placeable == null) {
            hideInlineAdvert();

            return;
        }

        placeable.init(this, this, mAdContainer);
    }

    /**
     * Observer callback from AdMediationProvider. Status updates are forwarded to the page,
     * disable events tell the page to turn off that placement, and other event names are ignored.
     */
    @Override
    public void notify(String eventName, String placement, String payload) {
        switch (eventName) {
            case "update_ad_status":
                if (placement.contains("fullscreen")) {
                    Log.d("AD_STATUS_CHANGE", payload);
                }

                updateAdsStatus(payload, placement);
                break;
            case "disable_ads":
                onDisableAd(placement);
                break;
        }
    }

    /**
     * Produces disable_ads({ 'placement' : 'p1' }) for placement p1.
     */
    private void onDisableAd(String placement) {
        String param = String.format(Locale.getDefault(), "{ 'placement' : '%s' }", placement);

        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsAdsDisable, param);

            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Back is given to the page only while the WebView has history; otherwise the default handling
     * applies, which normally finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.evaluateJavascript(jsBack, null);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The ID is inserted without quotes, as the bare %s in jsTrackId expects.
     */
    private void setTrackInstallId() {
        String installId = SharedPrefs.getPersistInstance().get("trackId");

        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsTrackId, installId);

            webView.evaluateJavascript(script, null);
            Log.e("JS", script);
        }
    }

    private void sendActivityState(String state) {
        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsActivityState, state);

            webView.evaluateJavascript(script, null);
            Log.e("JS", script);
        }
    }

    private void setDeeplink() {
        String deeplink = SharedPrefs.getInstance().get("key_pnd_user_campaign_deeplink");

        // The deeplink is placed inside a single-quoted JS string literal
        if (deeplink != null) {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled; for example, it's becomes it\'s.
            deeplink = deeplink.replace("\\", "\\\\").replace("'", "\\'");
        }

        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsDeeplink, deeplink);

            webView.evaluateJavascript(script, null);
            Log.d("JS", script);
        }
    }

    private void setAdvId() {
        String advId = CoreApp.getGoogleAid();

        if (webView != null) {
            String script = String.format(Locale.getDefault(), jsAdvId, advId);

            webView.evaluateJavascript(script, null);
            Log.e("JS", script);
        }
    }

    /**
     * Native signup is needed only when the preference enables it and there is no session token.
     */
    private boolean checkNativeSignupNeeded() {
        return SharedPrefs.getInstance().getBoolean("enable_native_page_signup", false) && OapiSession.getInstance().getToken() == null;
    }

    /**
     * Makes the container visible on every call. The fragment is added only once, and
     * commitAllowingStateLoss lets the add go through even after the activity's state has been
     * saved.
     */
    @Override
    public void showSignup() {
        StatisticsManager.getInstance().send(STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "signup_native_shown");

        if (mSignupContainer != null) {
            mSignupContainer.setVisibility(View.VISIBLE);
        }

        if (mSignupIsMounted) {
            return;
        }

        getSupportFragmentManager().beginTransaction().add(R.id.signup_container, new SignupFragment()).commitAllowingStateLoss();
        mSignupIsMounted = true;
    }

    @Override
    public void hideSignup() {
        if (mSignupContainer != null) {
            mSignupContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Consent is checked only for logged-in users, and only when the advert settings require it.
     */
    private void checkConsent() {
        if (OapiSession.getInstance().getToken() != null && AdvertSettingsProvider.getInstance().isNeedToShowAdmobConsent()) {
            checkAdmobGDPRConsent();
        }
    }

    /**
     * Opens the welcome screen and finishes every activity in this task below it, so Back cannot
     * return to the logged-in page.
     */
    @Override
    public void logout() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finishAffinity();
    }

    /**
     * Clears the WebView cache and history, then removes every cookie for all domains and flushes,
     * so the removal is written to storage.
     */
    @Override
    public void clearCookies() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }

        Log.d("Cookies", "Using clearCookies code for API >=" + String.valueOf(22));
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Unregisters from the ad provider so ad events stop reaching this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        AdMediationProvider.getInstance().unregisterObserver(this);
        super.onDestroy();
    }

    /**
     * Restarts inline rotation and tells the page the activity is active again.
     */
    @Override
    protected void onResume() {
        startInlineAdsRotation();
        sendActivityState("resume");
        super.onResume();
    }

    /**
     * Stops inline rotation while the activity is hidden and tells the page it is paused.
     */
    @Override
    protected void onPause() {
        stopInlineAdsRotation();
        sendActivityState("pause");
        super.onPause();
    }
}
