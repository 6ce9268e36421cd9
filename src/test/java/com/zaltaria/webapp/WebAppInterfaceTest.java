/*
 * Sends each group of page commands through the bridge that a running WebView screen registers,
 * and checks where every one lands. Session commands store the token, secret and uid and refresh
 * them against the backend. Logout clears the session, preferences, cookies and the ad mediation
 * instance. change_backend stores a backend id and restarts Welcome on that backend. Statistics
 * commands reach the Metrica, tracker and Firebase fakes as well as the backend counters. Device
 * commands broadcast a badge, vibrate, open a browser and grant MoPub consent. Callbacks are read
 * from the last script evaluated on the page.
 */
package com.zaltaria.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.yandex.metrica.YandexMetrica;
import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.oapi.OapiSession;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendServer;
import cloud.itpub.api.PNDTracker;

/** The page's commands, sent through the bridge that the running WebView screen added. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest extends BackendTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity screen;
    private WebView webView;
    private WebAppInterface bridge;

    /**
     * Each call builds a fresh screen and replaces all three fields, so a test must call it before
     * using them.
     */
    private void openScreen() {
        screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = screen.findViewById(R.id.webView_login);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void sessionCommandsKeepTheSessionAndRefreshItWithTheSecret() {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        BackendServer.Session session = backend.createSession("device-session");
        String uid = String.valueOf(session.uid);
        openScreen();

        // The token is stored at once, and the page gets an empty answer: "callback(3, );".
        bridge.invokeMethod("save_token", "{\"token\":\"" + session.token + "\"}", 3);
        assertEquals(session.token, OapiSession.getInstance().getToken());
        assertTrue(runUntil(() -> "window.webviewBridgeJs.callback(3, );".equals(lastJs()), 5000));
        // push registration starts with the saved session
        assertTrue(runUntil(() -> backend.pushSubscriptions().values().stream().anyMatch(s -> uid.equals(s.get("uid"))), 10000));

        bridge.invokeMethod("save_secret", "{\"secret\":" + session.refreshSecret + "}", 4);
        // Callback id 0 is used for commands whose answer the test does not check; the uid goes
        // both to the preferences and to PNDTracker.
        bridge.invokeMethod("save_uid", "{\"uid\":\"" + uid + "\"}", 0);
        assertEquals(uid, SharedPrefs.getInstance().get("user_id"));
        assertEquals(uid, PNDTracker.getInstance().getUserId());

        bridge.invokeMethod("refresh_token", "{}", 9);
        // A refresh succeeds once the answer is an object, and it replaces both the token and the
        // secret.
        assertTrue(runUntil(() -> lastJs().startsWith("window.webviewBridgeJs.callback(9, {"), 10000));
        String token = OapiSession.getInstance().getToken();
        long secret = SharedPrefs.getInstance().getLong("refresh_secret");
        assertNotEquals(session.token, token);
        assertNotEquals(session.refreshSecret, secret);
        // The answer quotes its keys with single quotes and sends the secret unquoted, for example
        // {'token':'…','secret':123}.
        assertEquals("window.webviewBridgeJs.callback(9, {'token':'" + token + "','secret':" + secret + "});", lastJs());

        // a refresh that cannot reach the backend still answers the page
        backend.stop();
        try {
            bridge.invokeMethod("refresh_token", "{}", 10);
            // Even when the backend cannot be reached, the page gets an empty answer within 20 s.
            assertTrue(runUntil(() -> "window.webviewBridgeJs.callback(10, );".equals(lastJs()), 20000));
        } finally {
            // The finally block restarts the server on its port, so backend points at a running
            // server whether or not the assertion passes.
            backend = BackendServer.start(18443);
        }
    }

    @Test
    public void logoutDropsTokenPrefsCookiesAndMediations() {
        openScreen();
        OapiSession.getInstance().setToken("token-before-logout");
        SharedPrefs.getInstance().set("user_id", "1001");
        AdMediationProvider mediations = AdMediationProvider.getInstance();
        String site = "https://" + IHappy.getDomain();
        // After opening, the screen has set a deviceId cookie for the app's domain.
        assertTrue(CookieManager.getInstance().getCookie(site).contains("deviceId="));

        bridge.invokeMethod("logout", "{}", 5);
        assertNull(OapiSession.getInstance().getToken());
        assertNull(SharedPrefs.getInstance().get("user_id"));
        assertNotSame(mediations, AdMediationProvider.getInstance());
        // Cookie removal finishes asynchronously, so the test waits for it.
        assertTrue(runUntil(() -> CookieManager.getInstance().getCookie(site) == null, 5000));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals("window.webviewBridgeJs.callback(5, );", lastJs());
    }

    @Test
    public void changeBackendStoresTheIdAndWelcomeStartsAgainOnThatBackend() {
        // With international mode on and both keys locked, the domain comes from the stored
        // backend id.
        IHappy.setInternational(true);
        SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INTERNATIONAL_FROZEN);
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        openScreen();
        assertEquals("localhost:18444", IHappy.getDomain());
        int calls = international[1].calls("meeting.getConfig");

        bridge.invokeMethod("change_backend", "{\"backend_id\":2}", 6);
        // The command only stores the id and starts WelcomeActivity; the domain changes once
        // Welcome runs.
        assertEquals(2, SharedPrefs.getPersistInstance().getInt(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID));
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        assertTrue(runUntil(() -> international[1].calls("meeting.getConfig") == calls + 1, 10000));
        // After Welcome's config call, the domain has moved from port 18444 to 18445.
        assertEquals("localhost:18445", IHappy.getDomain());
    }

    @Test
    public void statisticsCommandsReachMetricaTrackerFirebaseAndTheBackend() {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        openScreen();

        bridge.invokeMethod("metrica_stat", "{\"eventName\":\"PAGE_FEED\",\"params\":{\"screen\":\"feed\"}}", 0);
        // Metrica receives the event name followed by its params serialised as JSON.
        assertTrue(runUntil(() -> YandexMetrica.getReportedEvents().contains("PAGE_FEED {\"screen\":\"feed\"}"), 5000));

        bridge.invokeMethod("pnd_tracker", "{\"command\":\"log_event\",\"params\":{\"event_name\":\"like\",\"target\":\"42\"}}", 0);
        List<String> tracked = PNDTracker.getInstance().getLoggedEvents();
        assertEquals("event like params={\"target\":\"42\"}", tracked.get(tracked.size() - 1));
        bridge.invokeMethod("pnd_tracker", "{\"command\":\"set_user_properties\",\"params\":{\"age\":\"25\",\"gender\":\"f\"}}", 0);
        // Properties get an "fs_" prefix, and a numeric string such as "25" becomes the number 25.
        assertEquals("{\"fs_age\":25,\"fs_gender\":\"f\"}", PNDTracker.getInstance().getUserProperties().toString());
        bridge.invokeMethod("pnd_tracker", "{\"command\":\"signup\",\"userId\":\"1001\"}", 0);
        tracked = PNDTracker.getInstance().getLoggedEvents();
        assertEquals("sign_up user=1001 properties={}", tracked.get(tracked.size() - 1));

        bridge.invokeMethod("firebase_event", "{\"name\":\"trial_start\",\"currency\":\"USD\",\"value\":4.99}", 0);
        List<String> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        String event = logged.get(logged.size() - 1);
        // Each field is checked with contains, so the order in which the params are printed does
        // not matter.
        assertTrue(event, event.startsWith("trial_start {") && event.contains("currency=USD") && event.contains("value=4.99"));

        // fs_stat values go through Statistic batches, which is why the wait below is 25 s long.
        bridge.invokeMethod("fs_stat", "{\"field\":\"page_fs_open\",\"value\":2}", 0);
        bridge.invokeMethod("fs_stat", "{\"field\":\"page_fs_like\",\"value\":3}", 0);
        assertTrue(runUntil(() -> backend.statCounters().containsKey("page_fs_like"), 25000));
        assertEquals(Long.valueOf(2), backend.statCounters().get("page_fs_open"));
        assertEquals(Long.valueOf(3), backend.statCounters().get("page_fs_like"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceCommandsSetBadgeVibrateOpenBrowserAndGrantConsent() {
        // a launcher that takes badge counts, and MoPub started as the Welcome screen starts it
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registering a receiver for BADGE_COUNT_UPDATE gives the badge command a launcher to
        // broadcast to.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        MoPub.initializeSdk(app, new SdkConfiguration.Builder("unit").build(), null);
        openScreen();

        bridge.invokeMethod("set_badge", "{\"value\":5}", 0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // The count and the app's package name travel as extras of the broadcast.
        assertEquals(5, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));

        bridge.invokeMethod("vibrate", "{}", 0);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibrate command takes no arguments and vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        bridge.invokeMethod("openBrowser", "{\"url\":\"https://example.org/help\"}", 0);
        // The browser is started from the screen itself, as an ACTION_VIEW for the given URL.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/help"), browser.getData());

        assertTrue(MoPub.getPersonalInformationManager().shouldShowConsentDialog());
        // check_gdpr grants consent, so the dialog is no longer due.
        bridge.invokeMethod("check_gdpr", "{}", 0);
        assertFalse(MoPub.getPersonalInformationManager().shouldShowConsentDialog());
    }
}
