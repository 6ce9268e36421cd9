/*
 * Opens the WebView screen before each test and gives the ad tests small helpers. They call the
 * page bridge's ad methods, wait for the effects on the main looper, and read the last JavaScript
 * the app sent back to the page.
 */
package com.zaltaria.mediation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.place.IMediationPlaceable;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.webapp.WebAppInterface;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The WebView screen with the page's bridge, as the ad jobs are reached from the page. */
public abstract class AdsTestBase extends BackendTestSupport {

    protected WebViewActivity web;
    protected WebView webView;
    protected WebAppInterface bridge;

    @Before
    public void openWebView() {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = web.findViewById(R.id.webView_login);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
    }

    protected String lastJs() {
        // Idles first so that callbacks the app posted to the main looper have made their
        // evaluateJavascript calls.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static IMediationPlaceable placement(String name) {
        return AdMediationProvider.getInstance().getOrCreate(name);
    }

    protected void load(String name) {
        bridge.invokeMethod("ads_load", "{\"placement\":\"" + name + "\"}", 1);
        // Waits up to 20 s; the failure message names the placement that did not load.
        assertTrue("not loaded: " + name, runUntil(() -> placement(name).isAdLoaded(), 20000));
    }

    /** ads_show without preloader delay; the screen it starts, or null. */
    protected Intent show(String name) {
        bridge.invokeMethod("ads_show", "{\"placement\":\"" + name + "\",\"preloader_time\":0}", 2);
        // A one-element array lets the lambda store the intent it pops. It stays null when no
        // screen starts within 2 s, as when an ad shows through its SDK without an activity of the
        // app.
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 2000);
        return started[0];
    }
}
