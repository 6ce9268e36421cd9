package com.zaltaria.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.zaltaria.R;
import com.zaltaria.mediation.base.AdsMediationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InlineAdsTest extends AdsTestBase {

    private ViewGroup container() {
        return web.findViewById(R.id.inline_ads_container);
    }

    private String text(int id) {
        TextView view = container().getChildAt(0).findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void inlineLoadShowsInContainerThenHideAndShow() {
        int requests = backend.calls("meeting.getUnitsForPlacement");
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        // asked again before the first tick: the rotation restarts as one chain, one load now
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        assertEquals(View.VISIBLE, container().getVisibility());
        assertTrue(runUntil(() -> container().getChildCount() == 1 && container().getChildAt(0).findViewById(R.id.game_admob_inline_headline) != null, 20000));
        assertFalse(runUntil(() -> backend.calls("meeting.getUnitsForPlacement") > requests + 1, 2000));
        assertEquals("Ad inline-admob-native", text(R.id.game_admob_inline_headline));

        bridge.invokeMethod("ads_inline_hide", "{}", 2);
        lastJs();
        assertEquals(View.GONE, container().getVisibility());
        bridge.invokeMethod("ads_inline_show", "{}", 3);
        lastJs();
        assertEquals(View.VISIBLE, container().getVisibility());
        assertTrue(runUntil(() -> backend.calls("meeting.getUnitsForPlacement") == requests + 2, 10000));
    }

    /** Each inline unit's provider reaches its adapter and its view holder. */
    @Test
    public void everyInlineUnitGetsItsViewHolder() {
        bridge.invokeMethod("ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":600000}", 1);
        AdsMediationBase feed = (AdsMediationBase) placement("inline_bottom_bar");
        assertTrue(runUntil(() -> feed.isLoaded() && container().getChildCount() == 1, 20000));

        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0).findViewById(R.id.ad_inline_content_headline) != null, 10000));
        assertEquals("Ad inline-yandex-native", text(R.id.ad_inline_content_headline));

        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0).findViewById(R.id.ad_inline_headline) != null, 10000));
        assertEquals("Ad 702002", text(R.id.ad_inline_headline));

        feed.tryNextProviderUnit();
        assertTrue(runUntil(() -> container().getChildAt(0) instanceof MaxAdView, 10000));
    }
}
