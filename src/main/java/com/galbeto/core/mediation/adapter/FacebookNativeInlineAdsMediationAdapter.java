/*
 * Serves Audience Network native ads shown inline, as a single shared instance from getInstance.
 * All callers therefore share one NativeAd, one loaded flag and one place map, and each full init
 * replaces the unit and mediation context that later callbacks report to. The load flow matches
 * the other native adapter: init creates and loads the ad, and onAdLoaded stores it by place id
 * before reporting success. Unlike that adapter, an impression is reported to the mediation
 * context as watched.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.HashMap;

public class FacebookNativeInlineAdsMediationAdapter implements AdsMediationAdapter, NativeAdListener {
    private Activity mActivity;
    private Context mContext;
    private boolean isLoaded = false;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private AdsProviderUnit mProviderUnit;
    protected HashMap<String, Object> ads = new HashMap<>();
    /**
     * Created on the first call to getInstance; later calls return this same object with whatever
     * state earlier init calls left.
     */
    private static FacebookNativeInlineAdsMediationAdapter mInstance;

    public static FacebookNativeInlineAdsMediationAdapter getInstance(){
        if (mInstance == null){
            mInstance = new FacebookNativeInlineAdsMediationAdapter();
        }
        return mInstance;
    }

    public void saveAd(String placeId, Object ad) {
        this.ads.put(placeId, ad);
    }

    @Override
    public Object getAd(String place) {
        return this.ads.get(place);
    }

    @Override
    public NativeAd getAd() {
        // The return type is narrowed to NativeAd, and the method returns null while a load is
        // pending.
        return this.isLoaded ? this.mNativeAd : null;
    }

    @Override
    public void loadAd() {
        this.isLoaded = false;
        if (this.mMediationContext != null) {
            this.mMediationContext.onStartLoad();
        }
        // Requires a prior init, because mNativeAd is dereferenced without a check.
        this.mNativeAd.loadAd();
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mActivity = activity;
        this.mContext = context;
        this.mProviderUnit = providerUnit;
        // Each init makes a new NativeAd, but entries already in the place map are kept.
        this.mNativeAd = new NativeAd(this.mContext, this.mProviderUnit.getBlockId());
        this.mNativeAd.loadAd(this.mNativeAd.buildLoadAdConfig().withAdListener(this).build());
    }

    @Override
    public void init() {
        if (!(this.mContext == null || this.mActivity == null || this.mProviderUnit == null || this.mMediationContext == null)) {
            init(this.mContext, this.mActivity, this.mProviderUnit, this.mMediationContext);
        }
    }

    public void onError(Ad ad, AdError adError) {
        if (adError != null) {
            AdvertLogHelper.sendAdvertErrorsToMetrica(this.mMediationContext != null ? this.mMediationContext.getPlaceId() : null,
                    this.mProviderUnit, adError.getErrorMessage(), adError.getErrorCode());
        }
        if (this.mMediationContext != null) {
            this.mMediationContext.onErrorLoad();
        }
    }

    public void onAdLoaded(Ad ad) {
        if (this.mMediationContext != null) {
            // The ad is stored before onSuccessLoad, so code reacting to that call can already
            // find it by place.
            saveAd(String.valueOf(this.mMediationContext.getPlaceId()), ad);
            this.isLoaded = true;
            this.mMediationContext.onSuccessLoad(this.mProviderUnit.getProviderTitle(), this.mProviderUnit.getBlockId());
        }
    }

    public void onLoggingImpression(Ad ad) {
        // Impressions drive watched reporting; this requires init to have run, since neither field
        // is checked for null.
        this.mMediationContext.onWatched(this.mProviderUnit);
    }

    public void onMediaDownloaded(Ad ad) {
    }

    public void onAdClicked(Ad ad) {
        // The click goes to the mediation context with the unit's title and block id, then a
        // click_on_ad metric is sent.
        if (this.mProviderUnit != null) {
            this.mMediationContext.onClicked(this.mProviderUnit.getProviderTitle(), this.mProviderUnit.getBlockId(), true);
            HashMap<String, Object> map = new HashMap<>();
            map.put("placement_id", this.mProviderUnit.getPlacementId());
            map.put("provider_id", String.valueOf(this.mProviderUnit.getProviderId()));
            map.put("block_id", this.mProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", map);
        }
    }
}
