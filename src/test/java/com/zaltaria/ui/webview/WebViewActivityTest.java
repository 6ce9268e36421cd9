/*
 * Drives the WebView screen through its lifecycle and checks, through the JavaScript it evaluates
 * on the page, what it tells the page. The first test follows one screen from setup to destroy.
 * Until the first page finishes, an install id from WelcomeActivity's install subject is held
 * back. Once it finishes, the held id and later ones reach the page, and the back key turns into a
 * page-side goBack. The second test swaps in a WebView shadow that records the remote-debugging
 * switch, and shows that it follows the application's debuggable flag.
 */
package com.zaltaria.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.application.BaseApp;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends BackendTestSupport {

    /**
     * Guarded prefix that starts every bridge call the screen evaluates, so each expected string
     * below is this plus one call.
     */
    private static final String PAGE = "window.webviewBridgeJs && window.webviewBridgeJs.";

    /**
     * Each step asserts on getLastEvaluatedJavascript, so every check depends on which call the
     * screen made most recently.
     */
    @Test
    public void screenHandsIdsStateAndBackKeyToThePageAndShowsItOnFirstLoad() {
        SharedPrefs.getPersistInstance().set("trackId", "700042");
        assertTrue(runUntil(() -> BaseApp.getGoogleAid() != null, 5000));
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity screen = controller.get();
        WebView webView = screen.findViewById(R.id.webView_login);
        ShadowWebView page = shadowOf(webView);
        assertEquals(PAGE + "invokeMethod('set_activity_state', 'resume')", page.getLastEvaluatedJavascript());

        // until the first page has loaded the preloader shows and an install id waits for it
        assertEquals(0f, webView.getAlpha(), 0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logo).getVisibility());
        // An "adv" emission before the page has loaded must not reach it, so the last script is
        // still the resume call.
        WelcomeActivity.getInstallSubject().onNext("adv");
        assertEquals(PAGE + "invokeMethod('set_activity_state', 'resume')", page.getLastEvaluatedJavascript());

        // Calling the client's onPageFinished by hand stands in for the load finishing; it reveals
        // the page and releases the waiting install id.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertEquals(1f, webView.getAlpha(), 0f);
        assertEquals(View.GONE, screen.findViewById(R.id.logo).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.text_loading).getVisibility());
        assertEquals(PAGE + "invokeMethod('set_adv_id', '" + BaseApp.getGoogleAid() + "')", page.getLastEvaluatedJavascript());
        WelcomeActivity.getInstallSubject().onNext("track");
        // The track id comes from the persisted "trackId" set above and is passed as a bare
        // number, not a quoted string.
        assertEquals(PAGE + "invokeMethod('set_track_id', 700042)", page.getLastEvaluatedJavascript());

        // the back key goes to the page once it has a history
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no history yet, the back key does not send goBack to the page.
        assertNotEquals(PAGE + "goBack()", page.getLastEvaluatedJavascript());
        // Two history entries give the WebView a step to go back to.
        page.pushEntryToHistory(page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl() + "profile");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(PAGE + "goBack()", page.getLastEvaluatedJavascript());
        // The screen hands the back step to the page's script and never calls WebView.goBack
        // itself.
        assertEquals(0, page.getGoBackInvocations());

        controller.pause();
        assertEquals(PAGE + "invokeMethod('set_activity_state', 'pause')", page.getLastEvaluatedJavascript());

        // a destroyed screen no longer hears the install subject
        controller.stop().destroy();
        WelcomeActivity.getInstallSubject().onNext("adv");
        // After destroy, an emission no longer changes the last script, so the pause call is still
        // the latest.
        assertEquals(PAGE + "invokeMethod('set_activity_state', 'pause')", page.getLastEvaluatedJavascript());
    }

    /** Records what the screen asks of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class ShadowDebuggingWebView extends ShadowWebView {
        /**
         * Stays null until the screen calls the switch, so asserting against Boolean objects also
         * catches a screen that never calls it.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggingWebView.class)
    public void webContentsDebuggingOnlyInADebuggableBuild() {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        // The default test application is not debuggable, so the screen turns debugging off.
        assertEquals(Boolean.FALSE, ShadowDebuggingWebView.debugging);

        // Setting FLAG_DEBUGGABLE on the shared ApplicationInfo affects only screens created
        // afterwards, so a second screen is built to read the new value.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(WebViewActivity.class).setup();
        assertEquals(Boolean.TRUE, ShadowDebuggingWebView.debugging);
    }
}
