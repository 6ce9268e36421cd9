/*
 * Loads a Bigo native ad for one provider unit and keeps it for the placement that requested it.
 * Lifecycle callbacks go to the mediation context, and click statistics go to metrics. init stores
 * the collaborators. loadAd notifies the mediation context and starts an asynchronous request with
 * this object as load listener. onAdLoaded files the result under the placement id and registers
 * this object for interaction callbacks. destroy releases every reference, empties the ads map and
 * destroys the held native ad.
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

import java.util.HashMap;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.NativeAdLoader;
import sg.bigo.ads.api.NativeAdRequest;

public class BigoNativeAdAdapter implements AdsMediationAdapter, AdLoadListener<NativeAd>, AdInteractionListener {

    private Activity mActivity;
    private Context mContext;

    /**
     * Ads keyed by String.valueOf of the place id; onAdLoaded and saveAd write to it and
     * getAd(String) reads it.
     */
    protected HashMap<String , Object> ads = new HashMap<>();

    public void saveAd(String id, Object ad) {
        ads.put(id, ad);
    }

    @Override
    public Object getAd(String placeId) {
        return ads.get(placeId);
    }



    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private AdsProviderUnit mProviderUnit;

    /**
     * References are cleared first, and the ad field is nulled after its own destroy so a repeated
     * call skips it.
     */
    public void destroy() {
        mActivity = null;
        mMediationContext = null;
        mProviderUnit = null;
        ads.clear();
        mContext = null;
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }

    }

    @Override
    public void init() {
        // Only writes the stored values back onto themselves when all four are set, so calling it
        // before the four-argument init does nothing.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }


    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        mMediationContext = mediationContext;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void loadAd() {
        // Requires init first: the mediation context and provider unit are used here without null
        // checks.
        mMediationContext.onStartLoad();
        NativeAdRequest nativeAdRequest = new NativeAdRequest.Builder()
                .withSlotId(mProviderUnit.getBlockId()).build();

        NativeAdLoader nativeAdLoader = new NativeAdLoader.Builder()
                .withAdLoadListener(this)
                .build();

        // The result arrives asynchronously in onAdLoaded or onError.
        nativeAdLoader.loadAd(nativeAdRequest);

    }

    @Override
    public NativeAd getAd() {
        // Returns the most recently loaded ad whatever the placement; use getAd(String) for a
        // per-placement lookup.
        return mNativeAd;
    }

    @Override
    public void onAdError(AdError adError) {
        //Error
        if (mProviderUnit != null) {
            // The place id is null when there is no mediation context; logging still happens if a
            // provider unit is set.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adError.getMessage(), adError.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }



    @Override
    public void onAdImpression() {
        // After destroy the mediation context is null, so a late impression is ignored here.
        if (mMediationContext != null) {
            mMediationContext.onWatched(mProviderUnit);
        }
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onOpen();
        mMediationContext.onShown();
    }

    @Override
    public void onAdClosed() {

    }

    /**
     * A failed load arrives here and is logged and reported the same as onAdError, so the
     * mediation context can move on to another provider.
     */
    @Override
    public void onError(AdError adError) {
        onAdError(adError);
    }

    @Override
    public void onAdLoaded(NativeAd nativeAd) {
        // The map entry needs the place id, so it is written only when a mediation context exists.
        if (mMediationContext != null) {
            ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        }
        // The ad is kept and listened to even without a context; only the success notification
        // below is skipped.
        mNativeAd = nativeAd;
        nativeAd.setAdInteractionListener(this);
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onAdClicked() {
        // Passes false as third argument, then sends a separate click_on_ad event.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), false);
        onClickStat();
    }

    private void onClickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        // Provider id goes in as a string; placement and block ids as the unit returns them.
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }
}
