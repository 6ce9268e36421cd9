/*
 * Picks the view builder for an inline ad by its mediation provider and returns the built view.
 * The ad object is passed untyped and each builder interprets it. The two MAX cases cast it to an
 * already built view type.
 */
package com.zaltaria.ui.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.ui.ads.viewholder.InlineAdmobViewHolder;
import com.zaltaria.ui.ads.viewholder.InlineFacebookViewHolder;
import com.zaltaria.ui.ads.viewholder.InlineMaxNativeViewHolder;
import com.zaltaria.ui.ads.viewholder.InlineMaxViewHolder;
import com.zaltaria.ui.ads.viewholder.InlineMopubViewHolder;
import com.zaltaria.ui.ads.viewholder.InlineMyTargetViewHolder;
import com.zaltaria.ui.ads.viewholder.InlineYandexViewHolder;

public class InlineAdFactory {

    /**
     * Returns null for any provider without a case, so callers must handle a missing view.
     */
    public static View createView(AdsMediationBase.Providers provider, Context context, ViewGroup container, Object ad, AdsProviderUnit adsProviderUnit) {
        switch (provider) {
            case MY_TARGET_NATIVE:
                return InlineMyTargetViewHolder.createAdView(context, container, ad, adsProviderUnit);
            case YANDEX_NATIVE:
                return InlineYandexViewHolder.createAdView(context, container, ad, adsProviderUnit);
            case ADMOB_NATIVE:
                return InlineAdmobViewHolder.createAdView(context, container, ad, adsProviderUnit);
            case MOPUB:
                // The MoPub holder is instantiated first; the other builders are static methods.
                return new InlineMopubViewHolder().createAdView(context, container, ad, adsProviderUnit);
            case FACEBOOK_NATIVE:
                return InlineFacebookViewHolder.createAdView(context, container, ad, adsProviderUnit);
            case MAX_INLINE:
                // MAX cases ignore context and container; an ad of another type throws
                // ClassCastException.
                return InlineMaxViewHolder.createView((MaxAdView) ad, adsProviderUnit);
            case MAX_NATIVE:
                return InlineMaxNativeViewHolder.createView((MaxNativeAdView) ad, adsProviderUnit);
        }
        return null;
    }
}
