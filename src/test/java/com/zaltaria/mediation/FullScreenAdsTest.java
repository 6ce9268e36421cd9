/*
 * Drives the full-screen ad placements against the test backend. It checks which provider each
 * placement lands on, which screen or SDK shows it, what the page hears back through evaluated
 * JavaScript, and which view and click events reach the statistics and trackers. Several tests
 * call adapters directly instead of going through the bridge. Each test starts from the WebView
 * screen that AdsTestBase opens. Backend counters are shared across tests, so counts are compared
 * with a value read at the start of the test.
 */
package com.zaltaria.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.JsonParser;
import com.mopub.mobileads.MoPubInterstitial;
import com.yandex.metrica.YandexMetrica;
import com.zaltaria.R;
import com.zaltaria.mediation.adapter.AdMobInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.AdMobNativeAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MaxInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MoPubInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.base.OnAdStateListener;
import com.zaltaria.mediation.mediators.MediatorProvidersFactory;
import com.zaltaria.mediation.mediators.MediatorsType;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.mediation.place.AdsMediationFullScreenAfterMessage;
import com.zaltaria.ui.ads.YandexNativeAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cloud.itpub.api.PNDTracker;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest extends AdsTestBase {

    /**
     * Asks the page bridge for the placement's status under callback id 7 and returns the
     * JavaScript answer, for example window.webviewBridgeJs.callback(7, {'ad_placement_status':
     * 'ad_loaded'}); after a load.
     */
    private String status(String placement) {
        bridge.invokeMethod("ads_status", "{\"placement\":\"" + placement + "\"}", 7);
        return lastJs();
    }

    @Test
    public void loadFallsBackToSecondUnitAndShowOpensNativeScreen() {
        assertEquals("window.webviewBridgeJs.callback(7, {'ad_placement_status': 'first_time'});", status("fullscreen_after_message"));
        // The check is on the counter's rise: one load asks for the placement's units exactly
        // once, even with the fallback.
        int requests = backend.calls("meeting.getUnitsForPlacement");
        load("fullscreen_after_message");
        assertEquals(requests + 1, backend.calls("meeting.getUnitsForPlacement"));
        // The first unit fails, so the placement lands on the YANDEX_NATIVE unit that follows it.
        assertEquals(AdsMediationBase.Providers.YANDEX_NATIVE, ((AdsMediationBase) placement("fullscreen_after_message")).getCurrentProvider());
        assertTrue(lastJs(), lastJs().contains("'status': 'loaded', 'placement': 'fullscreen_after_message'"));
        assertEquals("window.webviewBridgeJs.callback(7, {'ad_placement_status': 'ad_loaded'});", status("fullscreen_after_message"));

        // A native ad needs the app's own screen, so show starts YandexNativeAdActivity carrying
        // the placement and the unit's provider, block and placement ids as the test backend
        // serves them.
        Intent intent = show("fullscreen_after_message");
        assertEquals(YandexNativeAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("fullscreen_after_message", intent.getStringExtra("placement"));
        assertEquals("11", intent.getStringExtra("providerId"));
        assertEquals("after-message-yandex-native", intent.getStringExtra("blockId"));
        assertEquals("70773", intent.getStringExtra("placementId"));

        ActivityController<YandexNativeAdActivity> screen = Robolectric.buildActivity(YandexNativeAdActivity.class, intent).setup();
        assertEquals("Ad after-message-yandex-native", ((TextView) screen.get().findViewById(R.id.ad_yandex_native_title)).getText().toString());
        // Tearing the screen down reports closed to the page.
        screen.pause().stop().destroy();
        assertTrue(lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_after_message'"));
    }

    /** The no-fill answer of the first unit must move on by one unit only, to the interstitial. */
    @Test
    public void interstitialAfterNoFillShowsThroughItsSdk() {
        load("fullscreen_profile");
        // The first unit answers with no fill, and the placement takes the very next unit,
        // FACEBOOK_INTERSTITIAL.
        assertEquals(AdsMediationBase.Providers.FACEBOOK_INTERSTITIAL, ((AdsMediationBase) placement("fullscreen_profile")).getCurrentProvider());
        // An interstitial shows through its SDK, so no activity of the app starts, yet the page
        // still hears closed and the status turns to shown.
        assertNull(show("fullscreen_profile"));
        assertTrue(lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_profile'"));
        assertTrue(status("fullscreen_profile").contains("'ad_placement_status': 'shown'"));
    }

    /** Each interstitial unit of the feed shows through its SDK, and the page hears it closed. */
    @Test
    public void everyInterstitialUnitShowsThroughItsSdk() {
        load("fullscreen_feed");
        AdsMediationBase feed = (AdsMediationBase) placement("fullscreen_feed");
        // The expected order must follow the order of the feed placement's units: load brings in
        // the first one, and tryNextProviderUnit brings in each next one.
        for (AdsMediationBase.Providers provider : new AdsMediationBase.Providers[]{AdsMediationBase.Providers.ADMOB_INTERSTITIAL,
                AdsMediationBase.Providers.MAX_INTERSTITIAL, AdsMediationBase.Providers.MOPUB_INTERSTITIAL, AdsMediationBase.Providers.YANDEX_INTERSTETIAL}) {
            if (provider != AdsMediationBase.Providers.ADMOB_INTERSTITIAL) {
                feed.tryNextProviderUnit();
                assertTrue(runUntil(feed::isLoaded, 10000));
            }
            assertEquals(provider, feed.getCurrentProvider());
            assertTrue(lastJs(), lastJs().contains("'status': 'loaded', 'placement': 'fullscreen_feed'"));
            assertNull(show("fullscreen_feed"));
            // Each show must leave the placement SHOWN and send closed to the page before the loop
            // moves on to the next unit.
            assertEquals(AdsMediationBase.AdapterState.SHOWN, feed.getState());
            assertTrue(provider + ": " + lastJs(), lastJs().contains("'status': 'closed', 'placement': 'fullscreen_feed'"));
        }
    }

    /** Logout drops the mediation provider; the screens must still find the ads loaded after it. */
    @Test
    public void adsLoadedAfterLogoutStillReachTheirScreen() {
        // ads_load is called directly instead of through load, because load's wait goes through
        // AdMediationProvider, which logout drops.
        bridge.invokeMethod("logout", "{}", 5);
        bridge.invokeMethod("ads_load", "{\"placement\":\"fullscreen_after_message\"}", 1);
        assertTrue(runUntil(() -> AdsMediationFullScreenAfterMessage.getInstance().isAdLoaded(), 20000));
        ActivityController<YandexNativeAdActivity> screen = Robolectric.buildActivity(YandexNativeAdActivity.class, show("fullscreen_after_message")).setup();
        // The screen must find the loaded ad and stay open, and the page hears opened.
        assertFalse(screen.get().isFinishing());
        assertTrue(lastJs(), lastJs().contains("'status': 'opened', 'placement': 'fullscreen_after_message'"));
    }

    @Test
    public void showBeforeLoadOpensNothing() {
        // Without a prior load, show starts nothing and asks the backend for no units.
        int requests = backend.calls("meeting.getUnitsForPlacement");
        assertNull(show("fullscreen_feed"));
        assertEquals(requests, backend.calls("meeting.getUnitsForPlacement"));
    }

    /** A listener set on the placement hears the first unit fail and the second one load. */
    @Test
    public void adStateListenerHearsFailureAndLoad() {
        List<String> heard = new ArrayList<>();
        ((AdsMediationBase) placement("fullscreen_after_message")).setOnAdStateListener(new OnAdStateListener() {
            @Override
            public void onSuccessLoad(String placement) {
                heard.add("loaded " + placement);
            }

            @Override
            public void onFailedLoad(String placement) {
                heard.add("failed " + placement);
            }
        });
        load("fullscreen_after_message");
        // The listener hears the first unit's failure before the second unit's load, and each only
        // once.
        assertEquals(List.of("failed fullscreen_after_message", "loaded fullscreen_after_message"), heard);
    }

    /**
     * True when the backend has recorded an advert_view statistics event for this block id.
     */
    private static boolean viewed(String blockId) {
        return backend.statEvents().stream().anyMatch(e -> "advert_view".equals(e.get("name")) && blockId.equals(e.get("block_id")));
    }

    /**
     * Paid events of adapters set up without a mediation context, and of a native ad its adapter
     * has let go, still count the view (and the revenue where there is a place).
     */
    @Test
    public void paidEventsCountTheViewWithoutContextAndAfterDestroy() {
        AdMobInterstitialAdsMediationAdapter interstitial = new AdMobInterstitialAdsMediationAdapter();
        // The last init argument is the mediation place; null sets the adapter up without one.
        interstitial.init(web, web, new AdsProviderUnit(46, "paid-admob-interstitial"), null);
        interstitial.loadAd();
        assertTrue(runUntil(() -> interstitial.getAd().isLoaded(), 2000));
        interstitial.getAd().show();

        MaxInterstitialAdsMediationAdapter max = new MaxInterstitialAdsMediationAdapter();
        max.init(web, web, new AdsProviderUnit(90, "paid-max-interstitial"), null);
        max.loadAd();
        assertTrue(runUntil(() -> ((MaxInterstitialAd) max.getAd()).isReady(), 2000));
        ((MaxInterstitialAd) max.getAd()).showAd();

        AdMobNativeAdsMediationAdapter admobNative = new AdMobNativeAdsMediationAdapter();
        admobNative.init(web, web, new AdsProviderUnit(45, "paid-admob-native"), null);
        admobNative.loadAd();
        assertTrue(runUntil(() -> admobNative.getAd() != null, 2000));
        new UnifiedNativeAdView(web).setNativeAd(admobNative.getAd());

        AdMobNativeAdsMediationAdapter destroyed = new AdMobNativeAdsMediationAdapter();
        // This adapter gets a place and is destroyed before its ad is bound, and its event must
        // still be logged with the place's data.
        destroyed.init(web, web, new AdsProviderUnit(45, "paid-admob-native-destroyed"), (AdsMediationBase) placement("fullscreen_profile"));
        destroyed.loadAd();
        assertTrue(runUntil(() -> destroyed.getAd() != null, 2000));
        UnifiedNativeAd ad = destroyed.getAd();
        destroyed.destroy();
        new UnifiedNativeAdView(web).setNativeAd(ad);
        assertTrue(PNDTracker.getInstance().getLoggedEvents().stream().anyMatch(e -> e.startsWith("ad placement=70771 network=admob_native place=paid-admob-native-destroyed")));

        // The views go out with a statistics batch, so the wait is long: up to 25 s for all four
        // block ids.
        assertTrue(runUntil(() -> viewed("paid-admob-interstitial") && viewed("paid-max-interstitial")
                && viewed("paid-admob-native") && viewed("paid-admob-native-destroyed"), 25000));
    }

    /** A MoPub interstitial whose placement id is a name shows, and its click is counted. */
    @Test
    public void moPubInterstitialWithNamedPlacementCountsShowAndClick() {
        // Registered before show, so the impression that this show fires has a listener.
        MopubImpressionDataProvider.getInstance().registerEmitterListener(); // as the start screen does
        MoPubInterstitialAdsMediationAdapter adapter = new MoPubInterstitialAdsMediationAdapter();
        // The unit comes from JSON whose placement_id is the name "feed" rather than a number.
        adapter.init(web, web, new AdsProviderUnit(JsonParser.parseString(
                "{\"placement_id\":\"feed\",\"provider_id\":51,\"block_id\":\"named-mopub-interstitial\"}").getAsJsonObject()),
                (AdsMediationBase) placement("fullscreen_feed"));
        adapter.loadAd();
        assertTrue(runUntil(() -> adapter.getAd().isReady(), 2000));
        MoPubInterstitial ad = adapter.getAd();
        ad.show();
        assertTrue(PNDTracker.getInstance().getLoggedEvents().stream().anyMatch(e -> e.startsWith("ad placement=70769 network=mopub place=named-mopub-interstitial")));
        // The click callback is called directly, as the SDK would call it on a tap, and it must
        // log the click and report it to YandexMetrica.
        adapter.onInterstitialClicked(ad);
        assertTrue(PNDTracker.getInstance().getLoggedEvents().stream().anyMatch(e -> e.startsWith("ad_click placement=70769 network=mopub place=named-mopub-interstitial")));
        // The metrica report may arrive later, so the test waits up to 5 s for it.
        assertTrue(runUntil(() -> YandexMetrica.getReportedEvents().stream().anyMatch(e -> e.contains("click_on_ad") && e.contains("named-mopub-interstitial")), 5000));
    }

    /** Each mediator id that the factory accepts gives a provider. */
    @Test
    public void mediatorFactoryBuildsEveryProviderItAccepts() {
        MediatorProvidersFactory factory = MediatorProvidersFactory.getInstance();
        for (MediatorsType type : MediatorsType.values()) {
            // Ids the factory does not accept are skipped, and each accepted id must give a
            // provider for the profile place.
            if (factory.hasProvider(type.getId())) {
                assertNotNull(type.name(), factory.getProvider(web, web, type.getId(), AdsMediationBase.Places.PROFILE));
            }
        }
    }
}
