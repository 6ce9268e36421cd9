/*
 * Places a MoPub native ad inside an inline container. createAdView inflates the container layout,
 * stores the provider unit and mounts the ad into the inner layout. Unlike the other holders,
 * these are instance methods, and mountView keeps the ad in a field. MoPub's AdapterHelper builds
 * the ad view. A click listener sends clicks to PNDTracker through MopubImpressionDataProvider,
 * while the impression callback does nothing.
 */
package com.zaltaria.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltaria.R;
import com.zaltaria.mediation.MopubImpressionDataProvider;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;

public class InlineMopubViewHolder extends InlineBaseViewHolder
{
    private NativeAd mAd;

    public View createAdView(Context context, ViewGroup adContainer, Object ad, AdsProviderUnit providerUnit)
    {
        if (!(ad instanceof NativeAd)) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.inline_mopub_ad_view_container, adContainer, false);

        // The ad is mounted into this inner container, but the outer inflated view is returned, so
        // the caller adds the whole layout.
        ViewGroup adViewContainer = adView.findViewById(R.id.ad_inline_layout_container);

        setProviderUnit(providerUnit);

        mountView(adViewContainer, (NativeAd) ad, context);

        return adView;
    }

    private void mountView(ViewGroup adView, NativeAd ad, Context context)
    {
        // A missing inner container or context leaves the returned view without ad content.
        if (adView == null || context == null) return;
        AdapterHelper adapterHelper = new AdapterHelper(context, 0, 3);

        // No view is passed for reuse, so a new ad view is built on every mount.
        View adViewContainer = adapterHelper.getAdView(null, adView, ad, new ViewBinder.Builder(0).build());
        // The unit this ad was mounted for; the shared one may be replaced before a click.
        final AdsProviderUnit providerUnit = mProviderUnit;


        ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener()
        {
            @Override
            public void onImpression(View view)
            {

            }

            @Override
            public void onClick(View view)
            {
                // Ad was clicked
                if (providerUnit.getPlacementId() != null && providerUnit.getBlockId() != null)
                {
                    // The click goes to the unit that served this ad. The placement id must parse
                    // as an integer.
                    MopubImpressionDataProvider.getInstance().sendAdClickToPNDTracker(Integer.parseInt(providerUnit.getPlacementId()), providerUnit.getBlockId());
                }
            }
        });
        mAd = ad;

        // Old children are removed so that the container holds only this ad's view.
        adView.removeAllViews();
        adView.addView(adViewContainer);
    }


}
