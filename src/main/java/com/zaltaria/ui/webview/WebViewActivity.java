/*
 * Hosts the app's web front end in a WebView and links it to native ads, signup and cookies.
 * onCreate writes session cookies for the app domain, picks a start URL from an OAuth extra or a
 * push path, loads it, and keeps the view transparent until a page finishes. Native-to-page calls
 * format the js template strings and evaluate them against window.webviewBridgeJs. A
 * WebAppInterface is exposed to the page as webviewBridgeNative. Install events from
 * WelcomeActivity's subject are queued in missedCookies until the first page loads and then
 * replayed. Inline ads rotate on mAdHandler, which is started on resume and stopped on pause.
 */
package com.zaltaria.ui.webview;

import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

import butterknife.BindView;

import com.zaltaria.R;
import com.zaltaria.application.BaseApp;
import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdEventsObservable;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.base.OnAdStateListener;
import com.zaltaria.mediation.place.AdsInlineMediationFeed;
import com.zaltaria.mediation.place.IMediationPlaceable;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.oapi.OapiSession;
import com.zaltaria.signup.SignupFragment;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.BaseUtils;
import com.zaltaria.utils.ImageChooser;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.billing.Billing;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable.STATS_PROVIDER;
import com.zaltaria.utils.websockets.WebSocketMsg;
import com.zaltaria.webapp.WebAppInterface;
import com.zaltaria.webapp.WebViewChromeClient;
import com.mopub.common.MoPub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends BaseActivity implements WebViewListener, ImageChooser.OnFileSelectedListener, AdEventsObservable {
    /**
     * Intent extra holding a full URL; when present it is loaded instead of any push path and is
     * removed from the intent once read.
     */
    public static final String EXTRA_OAUTH_URL = "OAUTH_URL";
    @BindView(R.id.logo)
    ImageView mLogo;
    @BindView(R.id.webView_login)
    LollipopFixedWebView webView;
    @BindView(R.id.text_loading)
    TextView mTextLoading;
    @BindView(R.id.signup_container)
    FrameLayout mSignupContainer;
    /**
     * Each template starts with window.webviewBridgeJs &&, so evaluating it before the page
     * defines the bridge just yields undefined instead of throwing.
     */
    private String jsBack = "window.webviewBridgeJs && window.webviewBridgeJs.goBack()";
    /**
     * Here %s sits inside quotes and becomes a JS string, while jsTrackId below inserts its value
     * raw as a JS expression; a null trackId formats as null.
     */
    private String jsAdvId = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_adv_id', '%s')";
    private String jsTrackId = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_track_id', %s)";
    private String jsActivityState = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_activity_state', '%s')";
    /**
     * These take a JS object literal as %s, built by updateAdsStatus or onDisableAd.
     */
    private String jsGdpr = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_mopub_gdpr_needed', %s)";
    private String jsAdsUpdateStatus = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('ads_update_status', %s)";
    private String jsAdsDisable = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('disable_ads', %s)";
    private WebViewChromeClient mChromeClient;
    /**
     * Replaced by each showAdPreloader call that finds a loaded ad.
     */
    private Handler mPreloaderHandler;
    /**
     * Path or query taken from the push url extra; it is read once by the URL choice in onCreate
     * and then nulled.
     */
    private String mNavigationPostfix;
    public String mGenderSignup;
    /**
     * Set by setDefaultCookie; until then handle drops every install event.
     */
    private boolean isCookieSetted = false;
    /**
     * Set on the first onPageFinished and never reset, so later install events go straight to
     * JavaScript instead of the queue.
     */
    private boolean isFirstPageLoaded = false;
    /**
     * Keeps SignupFragment from being added more than once, even when showSignup is called
     * repeatedly.
     */
    private boolean mSignupIsMounted = false;
    /**
     * Install event names that arrived before the first page finished; duplicates may pile up, but
     * each name is replayed at most once.
     */
    private ArrayList<String> missedCookies = new ArrayList<>();
    private String mBottomPlacement;
    private FrameLayout mAdContainer;
    /**
     * Milliseconds between inline ad loads, as passed to sendEmptyMessageDelayed.
     */
    private long mAdInlineDelay;
    /**
     * Each message loads an inline ad and schedules the next one, so with a delay of 30000 loads
     * happen at 0 s, 30 s, 60 s and so on until removeMessages(0) breaks the chain.
     */
    private Handler mAdHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            loadInlineAdvertFromHandler();
            mAdHandler.sendEmptyMessageDelayed(0, mAdInlineDelay);

            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "on_start_2");

        // Install events carry names such as adv and track and are routed through handle; errors
        // from the subject are ignored.
        unsubscribeOnDestroy(WelcomeActivity.getInstallSubject().subscribe(name -> {
            handle(name);
        }, error -> {
        }));

        mTextLoading.setText(R.string.loading_page);

        // Must run before the URL is chosen, since it fills mNavigationPostfix from the push
        // extras.
        checkIfFromPush();

        // The native signup overlay goes over the web page when the preference flag is on and
        // there is no session token.
        if (checkNativeSignupNeeded()) showSignup();

        if (webView != null) {
            // Remote debugging is on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            // The view stays invisible until onPageFinished sets alpha to 1, so the logo and
            // loading text show in the meantime.
            webView.setAlpha(0 );
            WebSettings settings = webView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);

            // With the app cache off and LOAD_NO_CACHE, each load goes to the network instead of
            // cached copies.
            settings.setAppCacheEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Cookies are written before loadUrl so the first request carries them; this also sets
            // isCookieSetted, after which install events are accepted.
            setDefaultCookie();
            mChromeClient = new WebViewChromeClient(WebViewActivity.this);
            webView.addJavascriptInterface(new WebAppInterface(this), "webviewBridgeNative");

            String oauthUrl = getIntent().getStringExtra(EXTRA_OAUTH_URL);
            getIntent().removeExtra(EXTRA_OAUTH_URL);
            String webviewUrl = oauthUrl != null ? oauthUrl : mNavigationPostfix == null || !isPathOnDomain(mNavigationPostfix)
                    ? String.format(Locale.getDefault(), "https://%s/app/", IHappy.getDomain())
                    : String.format(Locale.getDefault(), "https://%s%s", IHappy.getDomain(), mNavigationPostfix);

            // null url when getting from push notification
            mNavigationPostfix = null;
            MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "start_load_url_3");
            webView.loadUrl(webviewUrl);

            webView.setWebChromeClient(mChromeClient);
            webView.setWebViewClient(new WebViewClient() {

                // Runs after every finished page, not only the first; reshowing the view is
                // repeated each time, while the replay only happens while the queue holds names.
                @Override
                public void onPageFinished(WebView view, String url) {
                    MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_loaded_4");
                    isFirstPageLoaded = true;

                    webView.setAlpha(1);
                    mLogo.setVisibility(View.GONE);
                    mTextLoading.setVisibility(View.GONE);

                    // Each queued name is sent once via contains, then the queue is cleared so
                    // later pages don't resend.
                    if (missedCookies.size() > 0) {
                        if (missedCookies.contains("adv")) setAdvId();
                        if (missedCookies.contains("track")) setTrackInstallId();

                        missedCookies.clear();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // WebResourceError.getErrorCode needs API 23, so older versions log null in
                    // place of the code.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_error::" + error.getErrorCode());
                    }else{
                        MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_error::null");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_http_error::" + errorResponse.getStatusCode());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The default WebViewClient handling cancels the request on an SSL error, so
                    // the page does not load; the error is only logged here.
                    super.onReceivedSslError(view, handler, error);
                    MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_ssl_error::" + error.toString());
                }
            });
        }else{
            MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "on_start_has_web_view_3");
        }
        Billing.getInstance().bindBillingService();
    }

    private static boolean isPathOnDomain(String postfix) {
        return postfix.isEmpty() || "/?#".indexOf(postfix.charAt(0)) >= 0;
    }

    /**
     * Reads the push extras and removes them after use, so later reads of this intent don't see
     * them again.
     */
    private void checkIfFromPush() {
        if (getIntent().getExtras() != null && getIntent().getExtras().get("url") != null) {
            mNavigationPostfix = getIntent().getStringExtra("url");
            getIntent().removeExtra("url");
        }

        // Both notifyType and notifyTimestamp must be present; the statistic counter id is type
        // plus 5200, so type 3 counts under 5203.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().get("notifyType") != null
                && getIntent().getExtras().get("notifyTimestamp") != null
        ) {
            int type = getIntent().getExtras().getInt("notifyType");
            long timestamp = getIntent().getExtras().getLong("notifyTimestamp");

            Statistic.getInstance().increment(type + 5200, 1, timestamp);
            MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "NOTIFICATIONS", "click_" + type);

            getIntent().removeExtra("notifyType");
            getIntent().removeExtra("notifyTimestamp");
        }
    }

    /**
     * Ignored until cookies are set, queued until the first page finishes, then forwarded; names
     * other than adv and track do nothing.
     */
    private void handle(String name) {
        if (!isCookieSetted) return;

        if (isFirstPageLoaded) {
            switch (name) {
                case "adv":
                    setAdvId();
                    break;
                case "track":
                    setTrackInstallId();
                    break;
            }
        } else {
            missedCookies.add(name);
        }
    }

    private void setDefaultCookie() {
        Map<String, String> map = new HashMap<>();
        String apiUrl = OapiRequest.getOapiUrl();
        String token = SharedPrefs.getInstance().getToken();
        String deviceID = Statistic.getDeviceId();
        String assistID = String.valueOf(SharedPrefs.getInstance().getInt("assistID"));
        String supportID = SharedPrefs.getInstance().get("supportID");
        String versionCode = String.valueOf(83);
        Locale locale = BaseUtils.getLocale();
        String userLocale = String.format(Locale.getDefault(), "%s-%s", locale.getLanguage(), locale.getCountry());
        String trackId = SharedPrefs.getPersistInstance().get("trackId");
        String adsId = BaseApp.getGoogleAid();
        String appId = String.valueOf(IHappy.getAppId());
        String wsChatUrl = WebSocketMsg.getWsUrl();
        // Sent to the page as 1 or 0; checkNativeSignupNeeded reads the same preference.
        int enableNativePageSignup = SharedPrefs.getInstance().getBoolean("enable_native_page_signup", false) ? 1 : 0;


        isCookieSetted = true;

        map.put("apiUrl", apiUrl);
        if (token != null) map.put("token", token);
        map.put("deviceId", deviceID);
        map.put("assistId", assistID);
        map.put("supportId", supportID);
        map.put("appVersionCode", versionCode);
        map.put("appVersionName", "1.0.77");
        map.put("locale", userLocale);
        map.put("vendor", "2");
        map.put("enableNativePageSignup", String.valueOf(enableNativePageSignup));
        map.put("mopubGDPRNeeded", isNeedGdpr() ? "1" : "0");
        if (trackId != null) map.put("trackId", trackId);
        if (adsId != null) map.put("advId", adsId);
        map.put("appId", appId);
        map.put("wsChatUrl", wsChatUrl);

        // HashMap iteration order is unspecified, so the cookies are set in no fixed order.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            CookieManager.getInstance().setCookie("https://" + IHappy.getDomain(), String.format(Locale.getDefault(), "%s=%s", entry.getKey(), entry.getValue()));
        }

        // Only cookie names are logged, not their values.
        Log.e("Cookies", map.keySet().toString());
    }

    /**
     * Posts to the main looper so callers on any thread can use it, because WebView methods must
     * run on the UI thread; nothing runs if the view is gone.
     */
    @Override
    public void evaluateJavascript(String js) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (webView != null) {
                Log.e("JS", js);
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * An unknown placement, where getOrCreate returns null, is ignored. Otherwise the activity
     * registers as an ad event observer and reports load success or failure to the page through
     * updateAdsStatus on the main thread.
     */
    @Override
    public void startLoadAd(String placement) {
        IMediationPlaceable mediation = AdMediationProvider.getInstance().getOrCreate(placement);

        if (mediation == null) return;

        Log.e("Ads", "Start loading ad for placement: " + placement);

        AdMediationProvider.getInstance().registerObserver(this);
        mediation.init(this, this);

        mediation.setAdStateListener(new OnAdStateListener() {
            @Override
            public void onSuccessLoad(String placement) {
                new Handler(Looper.getMainLooper()).post(() -> updateAdsStatus("loaded", placement));
            }

            @Override
            public void onFailedLoad(String placement) {
                new Handler(Looper.getMainLooper()).post(() -> updateAdsStatus("failed", placement));
            }
        });
    }

    /**
     * Stores the placement and delay used by the rotation, destroys any existing inline feed for
     * that placement, then restarts the load chain.
     */
    @Override
    public void startLoadInlineAd(String placement, long delay) {
        IMediationPlaceable mediation = AdMediationProvider.getInstance().getOrCreate(placement);

        if (mediation == null) return;

        mBottomPlacement = placement;
        mAdInlineDelay = delay;

        if (mediation instanceof AdsInlineMediationFeed) ((AdsInlineMediationFeed) mediation).destroy();

        initInlineAd();
    }

    /**
     * Shows the ad only if it has already loaded, after a progress overlay lasting delay
     * milliseconds.
     */
    @Override
    public void showAdvert(String placement, long delay) {
        IMediationPlaceable mediation = AdMediationProvider.getInstance().getOrCreate(placement);

        if (mediation == null) return;

        showAdPreloader(mediation, delay);
    }

    /**
     * Returns null for an unknown placement; any placeable that isn't an AdsMediationBase throws
     * ClassCastException at the cast.
     */
    @Override
    public String getAdStatus(String placement) {
        IMediationPlaceable mediation = AdMediationProvider.getInstance().getOrCreate(placement);

        if (mediation == null) return null;

        AdsMediationBase base = (AdsMediationBase) mediation;

        return base.getHumanReadableState();
    }

    /**
     * Returns silently when the ad hasn't loaded. Otherwise the progress text shows for delay
     * milliseconds, for example 2000 for two seconds, then the progress is hidden and the ad is
     * shown.
     */
    private void showAdPreloader(IMediationPlaceable mediation, long delay) {
        if (!mediation.isAdLoaded()) return;

        mPreloaderHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                hideProgress();
                mediation.showAdvert();

                return true;
            }
        });

        showProgress(getResources().getString(R.string.ad_preloader_text));
        mPreloaderHandler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * For example, status loaded and placement bottom evaluate ads_update_status({ 'status':
     * 'loaded', 'placement': 'bottom' }); the values are inserted without escaping.
     */
    private void updateAdsStatus(String status, String placement) {
        String inject = String.format(Locale.getDefault(), "{ 'status': '%s', 'placement': '%s' }", status, placement);

        if (webView != null) {
            String js = String.format(Locale.getDefault(), jsAdsUpdateStatus, inject);
            Log.e("JS", js);
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Looks the container up in the layout on each call; if it is absent, no rotation is started.
     */
    private void initInlineAd() {
        mAdContainer = findViewById(R.id.inline_ads_container);

        if (mAdContainer == null) return;

        mAdContainer.setVisibility(View.VISIBLE);

        try {
            // The first load happens now and the next after mAdInlineDelay. A pending tick is
            // removed first, so a repeated load keeps a single chain.
            mAdHandler.removeMessages(0);
            mAdHandler.sendEmptyMessage(0);
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the main thread because it touches views and mAdHandler.
     */
    @Override
    public void showInlineAdvert() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdContainer != null)
                mAdContainer.setVisibility(View.VISIBLE);

            startInlineAdsRotation();
        });
    }

    @Override
    public void hideInlineAdvert() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdContainer != null)
                mAdContainer.setVisibility(View.GONE);

            stopInlineAdsRotation();
        });
    }

    private void stopInlineAdsRotation() {
        if (mAdHandler != null)
            mAdHandler.removeMessages(0);
    }

    /**
     * Removing the pending tick before sending keeps a single chain, even when resume and
     * showInlineAdvert both start it.
     */
    private void startInlineAdsRotation() {
        if (mAdHandler != null) {
            mAdHandler.removeMessages(0);
            mAdHandler.sendEmptyMessage(0);
        }
    }

    /**
     * An unknown placement hides the container and stops rotation through hideInlineAdvert. A
     * placeable that isn't an AdsInlineMediationFeed loads nothing, yet the chain keeps ticking.
     */
    private void loadInlineAdvertFromHandler() {
        IMediationPlaceable inlineMediation = AdMediationProvider.getInstance().getOrCreate(mBottomPlacement);

        if (inlineMediation == null) {
            hideInlineAdvert();

            return;
        }

        if (inlineMediation instanceof AdsInlineMediationFeed)
            ((AdsInlineMediationFeed) inlineMediation).init(this, this, mAdContainer);
    }

    /**
     * Called for observers registered in startLoadAd; other event types are ignored.
     */
    @Override
    public void notify(String type, String placement, String data) {
        switch (type) {
            case "update_ad_status":
                updateAdsStatus(data, placement);
                break;
            case "disable_ad":
                onDisableAd(placement);
                break;
        }
    }

    private void onDisableAd(String placement) {
        String inject = String.format(Locale.getDefault(), "{ 'placement' : '%s' }", placement);

        if (webView != null) {
            String js = String.format(Locale.getDefault(), jsAdsDisable, inject);
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * When the WebView has history, Back is handed to the page's goBack and consumed; otherwise
     * the default handling runs. webView is not null-checked here.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.evaluateJavascript(jsBack, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selected files are ignored.
     */
    @Override
    public void onFileSelected(File file) {
    }

    private void setTrackInstallId() {
        String trackId = SharedPrefs.getPersistInstance().get("trackId");

        if (webView != null) {
            String js = String.format(Locale.getDefault(), jsTrackId, trackId);
            webView.evaluateJavascript(js, null);
            Log.e("JS", js);
        }
    }

    private void sendActivityState(String state) {
        if (webView != null) {
            String js = String.format(Locale.getDefault(), jsActivityState, state);
            webView.evaluateJavascript(js, null);
            Log.e("JS", js);
        }
    }

    /**
     * False unless the MoPub SDK is initialized, its manager exists and gdprApplies returns a
     * non-null true.
     */
    private boolean isNeedGdpr() {
        if (MoPub.isSdkInitialized() && MoPub.getPersonalInformationManager() != null) {
            Boolean isNeedGdpr = MoPub.getPersonalInformationManager().gdprApplies();
            if (isNeedGdpr != null) return isNeedGdpr;
        }

        return false;
    }

    private void setAdvId() {
        String adsId = BaseApp.getGoogleAid();

        if (webView != null) {
            String js = String.format(Locale.getDefault(), jsAdvId, adsId);
            webView.evaluateJavascript(js, null);
            Log.e("JS", js);
        }
    }

    private boolean checkNativeSignupNeeded() {
        return SharedPrefs.getInstance().getBoolean("enable_native_page_signup", false) && OapiSession.getInstance().getToken() == null;
    }

    /**
     * Makes the container visible on every call, but adds the fragment only once.
     * commitAllowingStateLoss lets the add go through even after state is saved, at the risk of
     * losing it on restore.
     */
    @Override
    public void showSignup() {
        MetricaManager.getInstance().send(STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "signup_native_shown");
        if (mSignupContainer != null) mSignupContainer.setVisibility(View.VISIBLE);

        if (mSignupIsMounted) return;

        getSupportFragmentManager().beginTransaction().add(R.id.signup_container, new SignupFragment()).commitAllowingStateLoss();

        mSignupIsMounted = true;
    }

    /**
     * Only hides the container; the fragment stays added, so a later showSignup just reveals it
     * again.
     */
    @Override
    public void hideSignup() {
        if (mSignupContainer != null) mSignupContainer.setVisibility(View.GONE);
    }

    /**
     * Also clears the WebView cache and history. API 22 and up uses removeAllCookies plus flush,
     * while older versions go through CookieSyncManager. isCookieSetted is not reset.
     */
    @Override
    public void clearCookies() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("Cookies", "Using clearCookies code for API >=" + String.valueOf(22));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("Cookies", "Using clearCookies code for API <" + String.valueOf(22));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops ad events from reaching this activity while it is being torn
        // down.
        AdMediationProvider.getInstance().unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Restarts the inline rotation and tells the page it resumed; onPause below stops the
        // rotation and sends pause.
        startInlineAdsRotation();
        sendActivityState("resume");

        super.onResume();
    }

    @Override
    protected void onPause() {
        stopInlineAdsRotation();
        sendActivityState("pause");

        super.onPause();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_webview;
    }
}
