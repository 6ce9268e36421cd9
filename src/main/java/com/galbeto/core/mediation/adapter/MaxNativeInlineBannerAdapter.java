/*
 * Loads one AppLovin MAX native ad into a custom inline layout and keeps the loaded view in a map
 * keyed by place id. The four-argument init stores the context, activity, provider unit and
 * mediation context. Each loadAd then drops the previous ad, builds a new loader that uses this
 * class as its revenue listener plus an inner load listener, and loads into a view built by
 * createNativeAdView. The load, error and click callbacks report to the mediation context, with
 * block ids resolved by getMaxBlockId. The revenue callback stores predicted revenue, logs
 * impression analytics, and signals shown and watched.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class MaxNativeInlineBannerAdapter implements AdsMediationAdapter, MaxAdRevenueListener {
    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;

    private MaxNativeAdView mMaxNativeAdView;
    private MaxNativeAdLoader nativeAdLoader;
    private MaxAd nativeAd;

    /**
     * Cleared at the start of each loadAd and set in the load callback, even when the mediation
     * context is null; getAd() returns the view only while this is true.
     */
    private boolean isLoaded = false;

    /**
     * Keyed by the place id as a string and holding MaxNativeAdView values; the load callback and
     * saveAd both write into it, so a later write to the same key replaces the earlier one.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String id, Object ad) {
        ads.put(id, ad);
    }

    public MaxNativeInlineBannerAdapter() { }

    private static MaxNativeInlineBannerAdapter mInstance = null;
    /**
     * Creates the shared instance on the first call and returns it afterwards; the public
     * constructor still allows separate instances.
     */
    public static MaxNativeInlineBannerAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new MaxNativeInlineBannerAdapter();
        }
        return mInstance;
    }


    @Override
    public void init() {
        // Calls the four-argument init again with the stored values, but only when all four were
        // set earlier; otherwise it does nothing.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext ,mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        // Only stores the references; no loader exists until loadAd runs.
        mMediationContext = mediationContext;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void loadAd() {
        // Reset before the request so that getAd() returns null while a new ad is loading.
        isLoaded = false;
        if (mMediationContext != null) {mMediationContext.onStartLoad(); }

        // The old ad is destroyed only after a successful load has set nativeAd, and its view
        // leaves the place map. If nativeAd is null, the old loader is just replaced below.
        if (nativeAd !=null && nativeAdLoader!=null){
            nativeAdLoader.destroy(nativeAd);
            // Removes the first map entry whose value is the old view, which drops its place-id
            // key.
            ads.values().remove(mMaxNativeAdView);
            mMaxNativeAdView=null;
            nativeAdLoader=null;
        }

        // Needs init to have run first, because the provider unit's block id is read here as the
        // MAX ad unit id.
        nativeAdLoader = new MaxNativeAdLoader(mProviderUnit.getBlockId(), mActivity);
        nativeAdLoader.setRevenueListener(this);
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView maxNativeAdView, final MaxAd maxAd) {
                isLoaded = true;
                if (mMediationContext == null) {
                    return;
                }

                // The key is String.valueOf(placeId), e.g. place id 7 becomes "7", which is the id
                // getAd(String) expects.
                ads.put(String.valueOf(mMediationContext.getPlaceId()), maxNativeAdView);
                nativeAd = maxAd;
                mMaxNativeAdView = maxNativeAdView;
                mMediationContext.onSuccessLoad(maxAd.getNetworkName(), getMaxBlockId(maxAd));
            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                if (mProviderUnit != null) {
                    // Passes a null place id when no mediation context is set, so the error is
                    // still logged.
                    AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, error.getMessage(), error.getCode());
                }
                if (mMediationContext == null) {
                    return;
                }
                mMediationContext.onErrorLoad();
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                // A click clears both predicted revenue fields on the provider unit.
                mProviderUnit.setPredictedPrecision(null);
                mProviderUnit.setPredictedRevenue(null);
                mMediationContext.onClicked(ad.getNetworkName(), getMaxBlockId(ad), false);
            }
        });
        nativeAdLoader.loadAd(createNativeAdView());
    }

    private MaxNativeAdView createNativeAdView() {
        // Maps the inline layout's view ids to the native asset slots the SDK fills: title, body,
        // advertiser, icon, media, options and call to action.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.inline_mopub_ad_view_max)
                .setTitleTextViewId(R.id.ad_inline_headline)
                .setBodyTextViewId(R.id.ad_inline_body)
                .setAdvertiserTextViewId(R.id.ad_inline_advertiser_name)
                .setIconImageViewId(R.id.ad_inline_icon)
                .setMediaContentViewGroupId(R.id.ad_inline_media)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.ad_inline_btn_go)
                .build();
        return new MaxNativeAdView(binder, mActivity);
    }

    @Override
    public MaxNativeAdView getAd() {
        return isLoaded ? mMaxNativeAdView : null;
    }

    @Override
    public Object getAd(final String id) {
        return ads.get(id);
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Ad revenue
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        // Revenue is stored as a string, e.g. 0.0012 becomes "0.0012".
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));

        //Firebase impressions
        Bundle extras = new Bundle();
        extras.putString("ad_platform", "appLovin");
        extras.putString("ad_source", ad.getNetworkName());
        extras.putString("ad_format", ad.getFormat().getLabel());
        String unitName;
        // Names are compared without regard to case: AppLovin's own sources report the ad unit id,
        // and every other network reports its placement.
        if (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")) {
            unitName = ad.getAdUnitId();
        } else {
            unitName = ad.getNetworkPlacement();
        }
        extras.putString("ad_unit_name", unitName);
        extras.putDouble("value", ad.getRevenue());
        extras.putString("currency", "USD");
        FirebaseAnalytics.getInstance(mContext).logEvent("ad_impression", extras);
        // The Facebook impression event is sent only when the package name contains "ihappy".
        if (mContext.getPackageName().contains("ihappy")) {
            Bundle params = new Bundle();
            params.putString("fb_currency", "USD");
            params.putString("ad_type", "native");
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
            logger.logEvent("AdImpression", ad.getRevenue(), params);
        }

        // This adapter signals shown and watched from the revenue callback, after the analytics
        // events.
        if (mMediationContext != null) {
            mMediationContext.onShown();
            mMediationContext.onWatched(mProviderUnit);
        }
    }

    /**
     * Resolves the id in three cases: AppLovin names give the ad unit id, any name containing
     * "amazon" in any case gives the provider unit's Amazon placement id, and every other name
     * gives the network placement.
     */
    private String getMaxBlockId(final MaxAd ad) {
        if (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")) {
            return ad.getAdUnitId();
        }
        if (ad.getNetworkName().toLowerCase().contains("amazon")) {
            return mProviderUnit.getAmazonPlacementId();
        }
        return ad.getNetworkPlacement();
    }
}
