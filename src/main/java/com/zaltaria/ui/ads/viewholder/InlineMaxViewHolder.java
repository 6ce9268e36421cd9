/*
 * Stores the provider unit for an AppLovin MAX banner view and returns the given view as it is,
 * with no layout or binding of its own.
 */
package com.zaltaria.ui.ads.viewholder;

import android.view.View;

import com.applovin.mediation.ads.MaxAdView;
import com.zaltaria.mediation.model.AdsProviderUnit;

public class InlineMaxViewHolder extends InlineBaseViewHolder
{

    public static View createView(MaxAdView maxAdView, AdsProviderUnit providerUnit)
    {
        setProviderUnit(providerUnit);
        return maxAdView;
    }
}
