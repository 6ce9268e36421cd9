package com.zaltaria.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zaltaria.R;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.place.AdsMediationFullScreenAfterMessage;
import com.zaltaria.ui.ads.YandexNativeAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest extends AdsTestBase {

    private String status(String placement) {
        bridge.invokeMethod("ads_status", "{\"placement\":\"" + placement + "\"}", 7);
        return lastJs();
    }

    @Test
    public void loadFallsBackToSecondUnitAndShowOpensNativeScreen() {
        assertEquals("window.webviewBridgeJs.callback(7, {'ad_placement_status': 'first_time'});", status("fullscreen_after_message"));
        int requests = backend.calls("meeting.getUnitsForPlacement");
        load("fullscreen_after_message");
        assertEquals(requests + 1, backend.calls("meeting.getUnitsForPlacement"));
        assertEquals(AdsMediationBase.Providers.YANDEX_NATIVE, ((AdsMediationBase) placement("fullscreen_after_message")).getCurrentProvider());
        assertTrue(lastJs(), lastJs().contains("'status': 'loaded', 'placement': 'fullscreen_after_message'"));
        assertEquals("window.webviewBridgeJs.callback(7, {'ad_placement_status': 'ad_loaded'});", status("fullscreen_after_message"));

        Intent intent = show("fullscreen_after_message");
        assertEquals(YandexNativeAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("fullscreen_after_message", intent.getStringExtra("placement"));
        assertEquals("11", intent.getStringExtra("providerId"));
        assertEquals("after-message-yandex-native", intent.getStringExtra("blockId"));
        assertEquals("70773", intent.getStringExtra("placementId"));

        ActivityController<YandexNativeAdActivity> screen = Robolectric.buildActivity(YandexNativeAdActivity.class, intent).setup();
        assertEquals("Ad after-message-yandex-native", ((TextView) screen.get().findViewById(R.id.ad_yandex_native_title)).getText().toString());
        screen.pause().stop().destroy();
        assertTrue(lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_after_message'"));
    }

    /** The no-fill answer of the first unit must move on by one unit only, to the interstitial. */
    @Test
    public void interstitialAfterNoFillShowsThroughItsSdk() {
        load("fullscreen_profile");
        assertEquals(AdsMediationBase.Providers.FACEBOOK_INTERSTITIAL, ((AdsMediationBase) placement("fullscreen_profile")).getCurrentProvider());
        assertNull(show("fullscreen_profile"));
        assertTrue(lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_profile'"));
        assertTrue(status("fullscreen_profile").contains("'ad_placement_status': 'shown'"));
    }

    /** Each interstitial unit of the feed shows through its SDK, and the page hears it closed. */
    @Test
    public void everyInterstitialUnitShowsThroughItsSdk() {
        load("fullscreen_feed");
        AdsMediationBase feed = (AdsMediationBase) placement("fullscreen_feed");
        for (AdsMediationBase.Providers provider : new AdsMediationBase.Providers[]{AdsMediationBase.Providers.ADMOB_INTERSTITIAL,
                AdsMediationBase.Providers.MAX_INTERSTITIAL, AdsMediationBase.Providers.MOPUB_INTERSTITIAL, AdsMediationBase.Providers.YANDEX_INTERSTETIAL}) {
            if (provider != AdsMediationBase.Providers.ADMOB_INTERSTITIAL) {
                feed.tryNextProviderUnit();
                assertTrue(runUntil(feed::isLoaded, 10000));
            }
            assertEquals(provider, feed.getCurrentProvider());
            assertTrue(lastJs(), lastJs().contains("'status': 'loaded', 'placement': 'fullscreen_feed'"));
            assertNull(show("fullscreen_feed"));
            assertEquals(AdsMediationBase.AdapterState.SHOWN, feed.getState());
            assertTrue(provider + ": " + lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_feed'"));
        }
    }

    /** Logout drops the mediation provider; the screens must still find the ads loaded after it. */
    @Test
    public void adsLoadedAfterLogoutStillReachTheirScreen() {
        bridge.invokeMethod("logout", "{}", 5);
        bridge.invokeMethod("ads_load", "{\"placement\":\"fullscreen_after_message\"}", 1);
        assertTrue(runUntil(() -> AdsMediationFullScreenAfterMessage.getInstance().isAdLoaded(), 20000));
        ActivityController<YandexNativeAdActivity> screen = Robolectric.buildActivity(YandexNativeAdActivity.class, show("fullscreen_after_message")).setup();
        assertFalse(screen.get().isFinishing());
        assertTrue(lastJs(), lastJs().contains("'status': 'opened', 'placement': 'fullscreen_after_message'"));
    }

    @Test
    public void showBeforeLoadOpensNothing() {
        int requests = backend.calls("meeting.getUnitsForPlacement");
        assertNull(show("fullscreen_feed"));
        assertEquals(requests, backend.calls("meeting.getUnitsForPlacement"));
    }
}
