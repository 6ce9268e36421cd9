/*
 * Records the provider unit for an AppLovin MAX native ad view that is already built, and returns
 * that same view without inflating or filling anything.
 */
package com.zaltaria.ui.ads.viewholder;

import android.view.View;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.zaltaria.mediation.model.AdsProviderUnit;

public class InlineMaxNativeViewHolder extends InlineBaseViewHolder
{

    public static View createView(MaxNativeAdView maxNativeAdView, AdsProviderUnit providerUnit)
    {
        setProviderUnit(providerUnit);

        return maxNativeAdView;
    }
}
