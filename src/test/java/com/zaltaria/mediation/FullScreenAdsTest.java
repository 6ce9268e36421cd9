package com.zaltaria.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.ui.ads.YandexNativeAdActivity;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.webapp.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest extends BackendTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    private WebAppInterface bridge;

    @Before
    public void openWebView() {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = web.findViewById(R.id.webView_login);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
    }

    private String lastJs() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void loadFallsBackToSecondUnitAndShowOpensNativeScreen() {
        bridge.invokeMethod("ads_load", "{\"placement\":\"fullscreen_after_message\"}", 1);
        assertTrue(runUntil(() -> AdMediationProvider.getInstance().getOrCreate("fullscreen_after_message").isAdLoaded(), 20000));
        assertTrue(lastJs(), lastJs().contains("'status': 'loaded', 'placement': 'fullscreen_after_message'"));

        bridge.invokeMethod("ads_status", "{\"placement\":\"fullscreen_after_message\"}", 2);
        assertEquals("window.webviewBridgeJs.callback(2, {'ad_placement_status': 'ad_loaded'});", lastJs());

        bridge.invokeMethod("ads_show", "{\"placement\":\"fullscreen_after_message\",\"preloader_time\":100}", 3);
        Intent[] started = new Intent[1];
        assertTrue(runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(YandexNativeAdActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("11", started[0].getStringExtra("providerId"));
        assertEquals("after-message-yandex-native", started[0].getStringExtra("blockId"));
        assertEquals("70773", started[0].getStringExtra("placementId"));

        ActivityController<YandexNativeAdActivity> screen = Robolectric.buildActivity(YandexNativeAdActivity.class, started[0]).setup();
        assertEquals("Ad after-message-yandex-native", ((TextView) screen.get().findViewById(R.id.ad_yandex_native_title)).getText().toString());
        assertTrue(lastJs().contains("'status': 'opened'"));
        screen.pause().stop().destroy();
        assertTrue(lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_after_message'"));
    }
}
