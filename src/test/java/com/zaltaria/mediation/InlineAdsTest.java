/*
 * Robolectric tests of the inline ad placement, driven through the JavaScript bridge and the test
 * backend inherited from AdsTestBase. Most tests load the inline_bottom_bar placement with
 * ads_load_inline, wait until its container holds one ad view, then step through the server's unit
 * list with tryNextProviderUnit and check which view each network's unit draws. Other tests call
 * the shared adapter singletons directly to check that two places get separate ads, that clicks
 * and impressions are reported for the right unit, and that a destroyed activity can be garbage
 * collected. Waits use runUntil with a limit in milliseconds, and a false result means the
 * condition never held in that time.
 */
package com.zaltaria.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.gson.JsonParser;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.views.MediaAdView;
import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.zaltaria.R;
import com.zaltaria.mediation.adapter.AdmobNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MoPubNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MyTargetNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.YandexNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.custom.MyTargetRenderer;
import com.zaltaria.mediation.adapter.custom.MyTargetStaticNativeAd;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.mediation.place.AdsInlineMediationFeed;
import com.zaltaria.ui.ads.InlineAdFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import cloud.itpub.api.PNDTracker;

@RunWith(RobolectricTestRunner.class)
public class InlineAdsTest extends AdsTestBase {

    /**
     * The view in the web activity that ads_load_inline fills; the tests read the ad shown as its
     * first child.
     */
    private ViewGroup container() {
        return web.findViewById(R.id.inline_ads_container);
    }

    /**
     * Reads a TextView of the ad now shown, the container's first child; it throws if that holder
     * has no view with this id, so callers first wait for the id to appear.
     */
    private String text(int id) {
        TextView view = container().getChildAt(0).findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void inlineLoadShowsInContainerThenHideAndShow() {
        // Counts unit requests before loading, so the checks below measure only what this test
        // causes; for example, with 4 earlier calls the two loads must bring it to 5 and no
        // further, and showing again to 6.
        int requests = backend.calls("meeting.getUnitsForPlacement");
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        // asked again before the first tick: the rotation restarts as one chain, one load now
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        assertEquals(View.VISIBLE, container().getVisibility());
        // The placement's first unit is the AdMob native one, drawn in the game's AdMob holder.
        assertTrue(runUntil(() -> container().getChildCount() == 1 && container().getChildAt(0).findViewById(R.id.game_admob_inline_headline) != null, 20000));
        // For 2 s the count must not pass requests + 1, so both ads_load_inline calls together
        // asked the server once.
        assertFalse(runUntil(() -> backend.calls("meeting.getUnitsForPlacement") > requests + 1, 2000));
        assertEquals("Ad inline-admob-native", text(R.id.game_admob_inline_headline));

        bridge.invokeMethod("ads_inline_hide", "{}", 2);
        lastJs();
        assertEquals(View.GONE, container().getVisibility());
        bridge.invokeMethod("ads_inline_show", "{}", 3);
        lastJs();
        assertEquals(View.VISIBLE, container().getVisibility());
        // Showing again makes a fresh unit request, the second of this test, within 10 s.
        assertTrue(runUntil(() -> backend.calls("meeting.getUnitsForPlacement") == requests + 2, 10000));
    }

    /** Each inline unit's provider reaches its adapter and its view holder. */
    @Test
    public void everyInlineUnitGetsItsViewHolder() {
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        // The feed is looked up by the placement name the bridge call used; the cast gives access
        // to its unit rotation.
        AdsMediationBase feed = (AdsMediationBase) placement("inline_bottom_bar");
        assertTrue(runUntil(() -> feed.isLoaded() && container().getChildCount() == 1, 20000));

        // Moves to the next unit of the server's list; the order checked here is AdMob, Yandex,
        // myTarget, then MAX, each found as the container's first child.
        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0).findViewById(R.id.ad_inline_content_headline) != null, 10000));
        assertEquals("Ad inline-yandex-native", text(R.id.ad_inline_content_headline));

        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0).findViewById(R.id.ad_inline_headline) != null, 10000));
        assertEquals("Ad 702002", text(R.id.ad_inline_headline));

        feed.tryNextProviderUnit();
        // The MAX unit's view is the MaxAdView itself, not a holder with a headline.
        assertTrue(runUntil(() -> container().getChildAt(0) instanceof MaxAdView, 10000));
    }

    /** Loads the inline feed until its first unit shows. */
    private AdsInlineMediationFeed loadFeed() {
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        // The cast to the inline feed gives init and showAdvertByProvider, which the tests below
        // call.
        AdsInlineMediationFeed feed = (AdsInlineMediationFeed) placement("inline_bottom_bar");
        assertTrue(runUntil(() -> feed.isLoaded() && container().getChildCount() == 1, 20000));
        return feed;
    }

    /** Puts a unit, as the server's answer would hold it, right after the current one. */
    @SuppressWarnings("unchecked")
    private static void addNextUnit(AdsMediationBase feed, String attributes) throws Exception {
        // The list is private to AdsMediationBase, and getDeclaredField sees only fields declared
        // on the named class, so the lookup goes through that class, not the feed's own class.
        // Inserting at index 1 puts the unit right after the first one, which is the current one
        // only while the feed still shows its first unit, as after loadFeed.
        Field units = AdsMediationBase.class.getDeclaredField("mProvidersInfo");
        units.setAccessible(true);
        ((List<AdsProviderUnit>) units.get(feed)).add(1, new AdsProviderUnit(JsonParser.parseString(attributes).getAsJsonObject()));
    }

    /** A MAX native unit, which has no inline adapter here, loads nothing in another network's adapter. */
    @Test
    public void unitWithoutInlineAdapterLoadsNothing() throws Exception {
        AdsInlineMediationFeed feed = loadFeed();
        View shown = container().getChildAt(0);
        // A unit in the server's answer format with provider 88, the MAX native network of the
        // heading.
        addNextUnit(feed, "{\"placement_id\":\"70777\",\"provider_id\":88,\"block_id\":\"inline-max-native\"}");
        feed.tryNextProviderUnit();
        // The feed must not report loaded for 2 s.
        assertFalse(runUntil(feed::isLoaded, 2000));
        // The earlier ad stays as the same view object, so a unit that loads nothing leaves the
        // container as it was.
        assertSame(shown, container().getChildAt(0));
    }

    /** The placeholder, once shown in one container, goes to the container of a later init. */
    @Test
    public void placeholderFollowsTheNewContainer() {
        AdsInlineMediationFeed feed = loadFeed();
        feed.tryNextProviderUnit(); // the Yandex unit, whose ad has not come yet
        // Returns 0 while the Yandex ad is missing, and the container then holds the placeholder
        // read on the next line.
        assertEquals(0, feed.showAdvertByProvider());
        View placeholder = container().getChildAt(0);
        FrameLayout other = new FrameLayout(web);
        // Re-init with another container; an Android view with a parent cannot be added to a
        // second one, so the next show has to take the placeholder out of the old container.
        feed.init(web, web, other);
        assertEquals(0, feed.showAdvertByProvider());
        assertSame(placeholder, other.getChildAt(0));
        // The old container ends up empty, not holding a second placeholder.
        assertEquals(0, container().getChildCount());
    }

    /** A MoPub inline ad's click goes to its own unit, even after another inline ad was made. */
    @Test
    public void moPubInlineClickGoesToItsOwnUnit() throws Exception {
        MopubImpressionDataProvider.getInstance().registerEmitterListener(); // as the start screen does
        AdsInlineMediationFeed feed = loadFeed();
        addNextUnit(feed, "{\"placement_id\":\"70777\",\"provider_id\":50,\"block_id\":\"inline-mopub-native\"}");
        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0).findViewById(R.id.ad_inline_headline) != null, 10000));
        // Waits for the MoPub unit's impression line in the tracker's log, so the click below
        // comes after the impression.
        assertTrue(runUntil(() -> PNDTracker.getInstance().getLoggedEvents().stream()
                .anyMatch(e -> e.startsWith("ad placement=70777 network=mopub place=inline-mopub-native")), 2000));
        View ad = container().getChildAt(0);

        // A second unit, of another network and placement, whose view is made after the MoPub one;
        // the click must still be logged with placement 70777, not 70779.
        AdsProviderUnit other = new AdsProviderUnit(JsonParser.parseString(
                "{\"placement_id\":\"70779\",\"provider_id\":91,\"block_id\":\"other-max-banner\"}").getAsJsonObject());
        // Made through the same factory while the MoPub ad is on screen; only what making it does
        // matters, and the returned view is dropped.
        InlineAdFactory.createView(AdsMediationBase.Providers.MAX_INLINE, web, new FrameLayout(web), new MaxAdView("other-max-banner", web), other);
        // Clicking the MoPub headline must log a click line with the MoPub unit's placement,
        // network and block.
        ad.findViewById(R.id.ad_inline_headline).performClick();
        assertTrue(PNDTracker.getInstance().getLoggedEvents().stream()
                .anyMatch(e -> e.startsWith("ad_click placement=70777 network=mopub place=inline-mopub-native")));
    }

    /** A myTarget ad drawn for MoPub has its media view in the ad's container. */
    @Test
    public void myTargetRendererAddsTheMediaView() {
        // A myTarget ad loaded directly for slot 702002, outside any feed, until its banner
        // arrives.
        NativeAd nativeAd = new NativeAd(702002, web);
        nativeAd.load();
        assertTrue(runUntil(() -> nativeAd.getBanner() != null, 2000));
        MyTargetRenderer renderer = new MyTargetRenderer("inline-mopub-native");
        View view = renderer.createAdView(web, container());
        renderer.renderAdView(view, new MyTargetStaticNativeAd(nativeAd, "702002"));
        ViewGroup root = view.findViewById(R.id.ad_inline_root_container);
        // The media view must sit at ad_inline_main inside the root container of the drawn view.
        assertTrue(root.findViewById(R.id.ad_inline_main) instanceof MediaAdView);
    }

    /** A click on the inline Yandex ad reaches the click statistics through its adapter. */
    @Test
    public void inlineYandexClickIsCounted() {
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        AdsMediationBase feed = (AdsMediationBase) placement("inline_bottom_bar");
        assertTrue(runUntil(() -> feed.isLoaded() && container().getChildCount() == 1, 20000));
        // Steps to the second unit, the Yandex one, as in everyInlineUnitGetsItsViewHolder.
        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0).findViewById(R.id.ad_inline_content_headline) != null, 10000));
        container().getChildAt(0).findViewById(R.id.ad_inline_content_headline).performClick();
        // The event must name both the click and the Yandex block, so a click counted for another
        // unit fails this check.
        assertTrue(runUntil(() -> YandexMetrica.getReportedEvents().stream().anyMatch(e -> e.contains("click_on_ad") && e.contains("inline-yandex-native")), 5000));
    }

    /** Two places that load through one shared inline adapter each get their own ad and answer. */
    @Test
    public void twoPlacesLoadingThroughASharedInlineAdapterEachGetTheirOwnAd() {
        AdsMediationBase feed = (AdsMediationBase) placement("fullscreen_feed");
        AdsMediationBase profile = (AdsMediationBase) placement("fullscreen_profile");

        // getInstance gives one adapter for all places; each init sets the unit and the place that
        // hears the answer, and both loads start before either answer is awaited.
        MyTargetNativeInlineAdsMediationAdapter myTarget = MyTargetNativeInlineAdsMediationAdapter.getInstance();
        myTarget.init(web, web, new AdsProviderUnit(20, "702101"), feed);
        myTarget.loadAd();
        myTarget.init(web, web, new AdsProviderUnit(20, "702102"), profile);
        myTarget.loadAd();
        // Each place's own state must reach LOADED, so the first load's answer went to feed even
        // though profile was set later.
        assertTrue(runUntil(() -> feed.getState() == AdsMediationBase.AdapterState.LOADED
                && profile.getState() == AdsMediationBase.AdapterState.LOADED, 2000));
        // Each place's ad is fetched by its own key, and its title carries the block id it was
        // initialized with: 702101 for feed, 702102 for profile.
        assertEquals("Ad 702101", ((com.my.target.nativeads.NativeAd) myTarget.getAd("70769")).getBanner().getTitle());
        assertEquals("Ad 702102", ((com.my.target.nativeads.NativeAd) myTarget.getAd("70771")).getBanner().getTitle());

        YandexNativeInlineAdsMediationAdapter yandex = YandexNativeInlineAdsMediationAdapter.getInstance();
        yandex.init(web, web, new AdsProviderUnit(11, "two-places-feed"), feed);
        yandex.loadAd();
        yandex.init(web, web, new AdsProviderUnit(11, "two-places-profile"), profile);
        yandex.loadAd();
        assertTrue(runUntil(() -> feed.getState() == AdsMediationBase.AdapterState.LOADED
                && profile.getState() == AdsMediationBase.AdapterState.LOADED, 2000));
        // The same check for the Yandex adapter: both places have an ad, and the two are different
        // objects.
        assertTrue(yandex.getAd("70769") instanceof NativeGenericAd);
        assertTrue(yandex.getAd("70771") instanceof NativeGenericAd);
        assertNotSame(yandex.getAd("70769"), yandex.getAd("70771"));
    }

    /** The shared MoPub, AdMob and myTarget inline adapters do not keep a finished screen alive. */
    @Test
    public void inlineAdaptersLetAFinishedScreenGo() {
        // A throwaway activity, apart from web, that the shared adapters are given as context.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> finished = new WeakReference<>(screen.get());
        // Each shared adapter is initialized with that activity for both context arguments and
        // with no place.
        MoPubNativeInlineAdsMediationAdapter.getInstance().init(screen.get(), screen.get(), new AdsProviderUnit(50, "inline-mopub-native"), null);
        AdmobNativeInlineAdsMediationAdapter.getInstance().init(screen.get(), screen.get(), new AdsProviderUnit(45, "inline-admob-native"), null);
        MyTargetNativeInlineAdsMediationAdapter.getInstance().init(screen.get(), screen.get(), new AdsProviderUnit(20, "702002"), null);
        screen.pause().stop().destroy();
        // Drops the test's own strong reference, which would otherwise keep the activity alive.
        screen = null;
        // Up to 20 rounds of collection, each followed by 50 ms of running the main looper so work
        // still posted can finish; the loop stops early once the reference clears.
        for (int i = 0; i < 20 && finished.get() != null; i++) {
            System.gc();
            runUntil(() -> false, 50);
        }
        assertNull(finished.get());
    }
}
