/*
 * Checks each native ad screen against the ad its placement loaded. loadAndShow loads a placement,
 * steps past skip loaded units and calls show, returning the intent that starts the screen. Each
 * test builds the screen from that intent and checks the bound texts. checkButtons then runs the
 * same button checks on every screen: closer lock, misclick overlay, opened and closed notices to
 * the page, and refusing ads. Timed behaviour is driven by advance, which idles the main looper.
 */
package com.zaltaria.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.zaltaria.R;
import com.zaltaria.mediation.AdsTestBase;
import com.zaltaria.mediation.MopubImpressionDataProvider;
import com.zaltaria.mediation.base.AdsMediationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import cloud.itpub.api.PNDTracker;

/**
 * Each native ad screen as the mediation opens it: the placement's unit loads through its adapter,
 * ads_show starts the screen, which takes the ad from the placement.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdScreensTest extends AdsTestBase {

    /** Loads the placement (the units after the first no-fill one, skipping `skip` loaded ones) and shows it. */
    private Intent loadAndShow(String placement, int skip, Class<? extends Activity> screen) {
        // After load, the placement holds its first loaded unit; each skip moves it to the next
        // one.
        load(placement);
        // Each pass asks the placement for its next provider unit and waits up to 10 s for that
        // unit to load. In these tests, skip 0 shows the first native screen and skip 1 the next.
        for (int i = 0; i < skip; i++) {
            ((AdsMediationBase) placement(placement)).tryNextProviderUnit();
            assertTrue(runUntil(() -> placement(placement).isAdLoaded(), 10000));
        }
        // show returns the intent it started, and the screen's class name must match.
        Intent intent = show(placement);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True when any logged tracker event starts with line, so trailing fields are ignored.
     */
    private static boolean tracked(String line) {
        return PNDTracker.getInstance().getLoggedEvents().stream().anyMatch(e -> e.startsWith(line));
    }

    /**
     * Runs main-looper tasks due within ms, which moves the screens' delayed lock and overlay
     * changes forward.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The closer is locked for 3 s, the misclick overlay goes after its delay, closing tells the
     * page; on a second screen "refuse advert" (clickable after 1 s) asks the page to disable ads.
     */
    private <T extends Activity> void checkButtons(ActivityController<T> screen, Class<T> type, Intent intent,
                                                   int closer, int overlay, long overlayMs, String placement) {
        T a = screen.get();
        // The page was told that this placement's screen opened.
        assertTrue(lastJs(), lastJs().contains("'status': 'opened', 'placement': '" + placement + "'"));
        assertEquals(View.VISIBLE, a.findViewById(overlay).getVisibility());
        // A tap while the closer is locked leaves the screen open.
        a.findViewById(closer).performClick();
        assertFalse(a.isFinishing());
        // The overlay hides after its delay: 300 ms on the Yandex and myTarget screens, 1500 ms on
        // the others.
        advance(overlayMs);
        assertEquals(View.GONE, a.findViewById(overlay).getVisibility());
        // Together with overlayMs, at least 3310 ms have passed since the screen opened, beyond
        // the 3 s lock, so the closer now finishes the screen.
        advance(3010);
        a.findViewById(closer).performClick();
        assertTrue(a.isFinishing());
        // The closed notice is asserted after destroy.
        screen.pause().stop().destroy();
        assertTrue(lastJs(), lastJs().contains("'status': 'closed', 'placement': '" + placement + "'"));

        // A second screen from the same intent, for the refuse-advert path.
        ActivityController<T> again = Robolectric.buildActivity(type, intent).setup();
        // One second, after which refuse_advert responds.
        advance(1000);
        again.get().findViewById(R.id.refuse_advert).performClick();
        // The page's last call asks to disable ads for this placement, and the screen finishes.
        assertTrue(lastJs(), lastJs().endsWith("invokeMethod('disable_ads', { 'placement' : '" + placement + "' })"));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void yandexScreenBindsTextsAndButtons() {
        // Skip 0 on fullscreen_after_message gives the Yandex screen.
        Intent intent = loadAndShow("fullscreen_after_message", 0, YandexNativeAdActivity.class);
        ActivityController<YandexNativeAdActivity> screen = Robolectric.buildActivity(YandexNativeAdActivity.class, intent).setup();
        YandexNativeAdActivity a = screen.get();
        assertEquals("Ad after-message-yandex-native", text(a, R.id.ad_yandex_native_title));
        assertEquals("Text of ad after-message-yandex-native", text(a, R.id.ad_yandex_native_desc));
        assertEquals("after-message-yandex-native.example", text(a, R.id.ad_yandex_native_domain));
        checkButtons(screen, YandexNativeAdActivity.class, intent, R.id.ad_closer, R.id.ad_misclick_overlay, 300, "fullscreen_after_message");
    }

    @Test
    public void adMobScreenBindsTextsAndButtons() {
        // Skip 1 on the same placement gives the AdMob screen.
        Intent intent = loadAndShow("fullscreen_after_message", 1, AdMobNativeAdActivity.class);
        ActivityController<AdMobNativeAdActivity> screen = Robolectric.buildActivity(AdMobNativeAdActivity.class, intent).setup();
        AdMobNativeAdActivity a = screen.get();
        assertEquals("Ad after-message-admob-native", text(a, R.id.content_title));
        assertEquals("Advertisement for after-message-admob-native", text(a, R.id.content_body));
        assertEquals("after-message-admob-native", text(a, R.id.content_domain));
        assertEquals("Open", text(a, R.id.content_call_to_action));
        // The impression event for placement 70773 reaches the tracker within 2 s.
        assertTrue(runUntil(() -> tracked("ad placement=70773 network=admob_native place=after-message-admob-native"), 2000));
        checkButtons(screen, AdMobNativeAdActivity.class, intent, R.id.ad_closer, R.id.ad_overlay_disable, 1500, "fullscreen_after_message");
    }

    /** Its impression and a click reach the tracker through MopubImpressionDataProvider. */
    @Test
    public void moPubScreenBindsTextsAndButtons() {
        MopubImpressionDataProvider.getInstance().registerEmitterListener(); // as the start screen does
        Intent intent = loadAndShow("fullscreen_tab_navigation", 0, MoPubNativeAdActivity.class);
        ActivityController<MoPubNativeAdActivity> screen = Robolectric.buildActivity(MoPubNativeAdActivity.class, intent).setup();
        MoPubNativeAdActivity a = screen.get();
        assertEquals("Ad tab-navigation-mopub-native", text(a, R.id.mopub_ad_title));
        assertEquals("Text of ad tab-navigation-mopub-native", text(a, R.id.mopub_ad_desc));
        // Impression and click both go through MopubImpressionDataProvider to the tracker.
        assertTrue(runUntil(() -> tracked("ad placement=70775 network=mopub place=tab-navigation-mopub-native"), 2000));
        a.findViewById(R.id.mopub_ad_title).performClick();
        // A click on the title logs ad_click at once, with no waiting.
        assertTrue(tracked("ad_click placement=70775 network=mopub place=tab-navigation-mopub-native"));
        checkButtons(screen, MoPubNativeAdActivity.class, intent, R.id.ad_closer, R.id.ad_overlay_disable, 1500, "fullscreen_tab_navigation");
    }

    @Test
    public void facebookScreenBindsTextsAndButtons() {
        // Skip 1 on fullscreen_tab_navigation gives the Facebook screen.
        Intent intent = loadAndShow("fullscreen_tab_navigation", 1, FacebookNativeAdActivity.class);
        ActivityController<FacebookNativeAdActivity> screen = Robolectric.buildActivity(FacebookNativeAdActivity.class, intent).setup();
        FacebookNativeAdActivity a = screen.get();
        assertEquals("Ad tab-navigation-facebook-native", text(a, R.id.content_title));
        assertEquals("Advertisement for tab-navigation-facebook-native", text(a, R.id.content_body));
        assertEquals("Sponsored", text(a, R.id.content_ad_sponsor));
        checkButtons(screen, FacebookNativeAdActivity.class, intent, R.id.ad_closer, R.id.ad_overlay_disable, 1500, "fullscreen_tab_navigation");
    }

    @Test
    public void myTargetScreenBindsTextsAndButtons() {
        // Skip 1 on fullscreen_profile gives the myTarget screen.
        Intent intent = loadAndShow("fullscreen_profile", 1, MyTargetNativeAdActivity.class);
        ActivityController<MyTargetNativeAdActivity> screen = Robolectric.buildActivity(MyTargetNativeAdActivity.class, intent).setup();
        MyTargetNativeAdActivity a = screen.get();
        assertEquals("Ad 702001", text(a, R.id.my_target_ad_title));
        assertEquals("Text of ad 702001", text(a, R.id.my_target_ad_desc));
        assertEquals("ad702001.example", text(a, R.id.my_target_ad_domain));
        checkButtons(screen, MyTargetNativeAdActivity.class, intent, R.id.ad_closer, R.id.ad_misclick_overlay, 300, "fullscreen_profile");
    }

    /** A screen opened without some of its tracking extras still shows its ad. */
    @Test
    public void screensWithoutSomeTrackingExtrasStillShow() {
        Intent myTarget = loadAndShow("fullscreen_profile", 1, MyTargetNativeAdActivity.class);
        // Without placementId, the screen still binds its title.
        myTarget.removeExtra("placementId");
        MyTargetNativeAdActivity m = Robolectric.buildActivity(MyTargetNativeAdActivity.class, myTarget).setup().get();
        advance(1000);
        assertEquals("Ad 702001", text(m, R.id.my_target_ad_title));

        Intent yandex = loadAndShow("fullscreen_after_message", 0, YandexNativeAdActivity.class);
        // Adds a provider title and precision, but leaves out predicatedRevenue.
        yandex.putExtra("providerTitle", "yandex").putExtra("predicatedPrecision", "estimated").removeExtra("predicatedRevenue");
        YandexNativeAdActivity y = Robolectric.buildActivity(YandexNativeAdActivity.class, yandex).setup().get();
        advance(1000);
        assertEquals("Ad after-message-yandex-native", text(y, R.id.ad_yandex_native_title));

        Intent facebook = loadAndShow("fullscreen_tab_navigation", 1, FacebookNativeAdActivity.class);
        facebook.putExtra("providerTitle", "facebook").removeExtra("placementId");
        FacebookNativeAdActivity f = Robolectric.buildActivity(FacebookNativeAdActivity.class, facebook).setup().get();
        advance(1000);
        assertEquals("Ad tab-navigation-facebook-native", text(f, R.id.content_title));
    }

    /** An app-store ad with a star rating shows that rating. */
    @Test
    public void adMobAppStoreAdShowsItsRating() throws Exception {
        Intent intent = loadAndShow("fullscreen_after_message", 1, AdMobNativeAdActivity.class);
        // mCurrentAdsAdapter is private in AdsMediationBase, so reflection reaches the loaded
        // adapter.
        Field adapterField = AdsMediationBase.class.getDeclaredField("mCurrentAdsAdapter");
        adapterField.setAccessible(true);
        Object adapter = adapterField.get(placement("fullscreen_after_message"));
        Field adField = adapter.getClass().getDeclaredField("mNativeAd");
        adField.setAccessible(true);
        // The loaded native ad is replaced with one that has a Google Play store, no advertiser
        // and a 4.0 star rating.
        adField.set(adapter, new UnifiedNativeAd(web, "after-message-admob-native", null) {
            @Override
            public String getStore() {
                return "Google Play";
            }

            @Override
            public String getAdvertiser() {
                return null;
            }

            @Override
            public Double getStarRating() {
                return 4.0;
            }
        });
        // The screen is built after the swap, so it binds the replaced ad.
        AdMobNativeAdActivity a = Robolectric.buildActivity(AdMobNativeAdActivity.class, intent).setup().get();
        RatingBar rating = a.findViewById(R.id.app_rating);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // The 4.0 star rating is shown to within 0.01.
        assertEquals(4.0f, rating.getRating(), 0.01f);
    }
}
