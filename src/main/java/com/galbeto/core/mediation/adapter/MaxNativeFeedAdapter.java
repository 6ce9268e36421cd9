/*
 * Loads AppLovin MAX native ads for a feed, as a single shared instance. init only stores its
 * arguments, and loadAd does the work: it destroys the previous ad, builds a new loader for the
 * unit's block id, registers this object for revenue and an inline listener for load events, and
 * renders into a view whose layout is chosen from the template settings for "meeting-feed-native".
 * A loaded view is kept as the current ad and stored per place id. The revenue callback acts as
 * the impression point, reporting shown and watched and sending Firebase and app-event impression
 * data.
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
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.providers.advert.TemplateConfig;
import com.galbeto.core.utils.AdvertLogHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class MaxNativeFeedAdapter implements AdsMediationAdapter, MaxAdRevenueListener {
    private Activity mActivity;
    private Context mContext;
    private MaxNativeAdView mMaxNativeAdView;
    /**
     * True from onNativeAdLoaded until the next loadAd.
     */
    private boolean isLoaded = false;
    private AdsMediationBase mMediationContext;
    private MaxNativeAdLoader nativeAdLoader;
    private MaxAd nativeAd;
    private AdsProviderUnit mProviderUnit;
    protected HashMap<String, Object> ads = new HashMap<>();
    /**
     * Created on the first getInstance call and shared by all callers, so the unit and context
     * from the latest init apply to every load.
     */
    private static MaxNativeFeedAdapter mInstance;

    public void saveAd(String placeId, Object ad) {
        this.ads.put(placeId, ad);
    }

    public static MaxNativeFeedAdapter getInstance(){
        if (mInstance == null){
            mInstance = new MaxNativeFeedAdapter();
        }
        return mInstance;
    }

    @Override
    public void init() {
        // Replays the stored arguments only when all four are set.
        if (this.mContext != null && this.mActivity != null && this.mProviderUnit != null) {
            if (this.mMediationContext != null) {
                init(this.mContext, this.mActivity, this.mProviderUnit, this.mMediationContext);
            }
        }
    }

    /**
     * Only stores the arguments; unlike the Facebook adapters it starts no load, so loadAd must be
     * called afterwards.
     */
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mActivity = activity;
        this.mContext = context;
        this.mProviderUnit = providerUnit;
    }

    public void loadAd() {
        // Cleared first, so getAd() returns null while the new load runs.
        this.isLoaded = false;
        if (this.mMediationContext != null) {
            this.mMediationContext.onStartLoad();
        }
        // The previous ad is destroyed through the loader that produced it, before that loader is
        // replaced, and its view leaves the place map so getAd(place) can't hand it out.
        if (this.nativeAd != null && this.nativeAdLoader != null) {
            this.nativeAdLoader.destroy(this.nativeAd);
            // Removes the single map entry that holds this view.
            this.ads.values().remove(this.mMaxNativeAdView);
            this.mMaxNativeAdView = null;
            this.nativeAdLoader = null;
        }
        // Requires init, because the unit and activity are read here without a check.
        this.nativeAdLoader = new MaxNativeAdLoader(this.mProviderUnit.getBlockId(), this.mActivity);
        this.nativeAdLoader.setRevenueListener(this);
        this.nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                // The flag is set even when there is no mediation context; in that case the view
                // and ad fields are left unchanged.
                isLoaded = true;
                if (mMediationContext == null) {
                    return;
                }
                // The view is stored under the place id, and the MaxAd is kept so the next loadAd
                // can destroy it.
                ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAdView);
                nativeAd = ad;
                mMaxNativeAdView = nativeAdView;
                // Success is reported with the serving network's name and a block id chosen by
                // getMaxBlockId, not with the unit's title.
                mMediationContext.onSuccessLoad(ad.getNetworkName(), getMaxBlockId(ad));
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError maxError) {
                // The error is logged only when a unit is set, while onErrorLoad runs whenever a
                // context exists.
                if (mProviderUnit != null) {
                    AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null,
                            mProviderUnit, maxError.getMessage(), maxError.getCode());
                }
                if (mMediationContext != null) {
                    mMediationContext.onErrorLoad();
                }
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {
                // The click is reported with false as the last argument, where the Facebook
                // adapters pass true.
                mMediationContext.onClicked(ad.getNetworkName(), getMaxBlockId(ad), false);
            }
        });
        // The loader renders the loaded ad into this freshly built view.
        this.nativeAdLoader.loadAd(createNativeAdView());
    }

    private MaxNativeAdView createNativeAdView() {
        // The template id comes from the settings for that place, and it stays 0 when no config
        // exists, which selects the default layout.
        TemplateConfig currentTemplate = AdvertSettingsProvider.getInstance().getTemplateConfigByPlace("meeting-feed-native");
        int templateId = 0;
        if(currentTemplate != null){
            templateId = currentTemplate.getId();
        }
        MaxNativeAdViewBinder maxNativeAdViewBinder;
        // For example, id 3 selects native_card_max_v3, while 0, 1 or any unknown id selects
        // native_card_max. Every branch binds the same view ids; only the layout differs.
        switch(templateId) {
            case 2:
                maxNativeAdViewBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_card_max_v2)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
            case 3:
                maxNativeAdViewBinder =  new MaxNativeAdViewBinder.Builder(R.layout.native_card_max_v3)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
            case 4:
                maxNativeAdViewBinder =  new MaxNativeAdViewBinder.Builder(R.layout.native_card_max_v4)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
            default:
                maxNativeAdViewBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_card_max)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
        }
        // A new view is built on each load with the activity stored at init.
        return new MaxNativeAdView(maxNativeAdViewBinder, this.mActivity);
    }

    public MaxNativeAdView getAd() {
        return this.isLoaded ? this.mMaxNativeAdView : null;
    }

    @Override
    public Object getAd(String place) {
        return this.ads.get(place);
    }

    public void onAdRevenuePaid(MaxAd ad) {
        // Requires init. Order matters: onShown comes first, then the revenue data is written to
        // the shared unit before onWatched receives it.
        this.mMediationContext.onShown();
        this.mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        // The revenue is stored as text from String.valueOf(double), so 0.0012 becomes "0.0012"
        // and 0.0005 becomes "5.0E-4".
        this.mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));
        this.mMediationContext.onWatched(this.mProviderUnit);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
        params.putString("ad_source", ad.getNetworkName());
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getLabel());
        // The unit name follows the same network rule as getMaxBlockId, but without the amazon
        // case.
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")) ? ad.getAdUnitId() : ad.getNetworkPlacement());
        params.putDouble(FirebaseAnalytics.Param.VALUE, ad.getRevenue());
        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        FirebaseAnalytics.getInstance(this.mContext).logEvent("ad_impression", params);
        // The extra app-events impression is logged only when the package name contains this
        // substring.
        if (this.mContext.getPackageName().contains("ihappy")) {
            Bundle bundle = new Bundle();
            bundle.putString("fb_currency", "USD");
            bundle.putString("ad_type", "native");
            AppEventsLogger.newLogger(this.mContext).logEvent("AdImpression", ad.getRevenue(), bundle);
        }
    }

    private String getMaxBlockId(MaxAd ad) {
        // The network name is matched without regard to case. "AppLovin" yields the ad unit id, a
        // name containing "amazon" yields the unit's amazon placement id, and any other network
        // yields its own placement.
        if (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")) {
            return ad.getAdUnitId();
        }
        if (ad.getNetworkName().toLowerCase().contains("amazon")) {
            return this.mProviderUnit.getAmazonPlacementId();
        }
        return ad.getNetworkPlacement();
    }
}
