/*
 * Wraps one interstitial ad from the mobile ads SDK for a mediation placement. init stores the
 * context, activity, provider unit and mediation context, destroys any earlier ad and builds a new
 * one bound to the unit's block id. loadAd then attaches this object as the listener and sends the
 * request, so init must run before loadAd. SDK callbacks are forwarded to the mediation context,
 * and shown and dismissed also broadcast "update_ad_status" events through the AdMediationProvider
 * singleton.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

public class YandexInterstitialAdsMediationAdapter implements AdsMediationAdapter, InterstitialAdEventListener {

    private AdsMediationBase mMediationContext;
    private InterstitialAd mInterstitialAdvert;
    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;

    /**
     * Builds a request with no extra options, and a fresh one is built for every load.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    @Override
    public void init() {
        // Repeats the full init with the values saved by an earlier init; before any init all four
        // are null and the call does nothing.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit adsProviderUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mProviderUnit = adsProviderUnit;
        this.mActivity = activity;
        this.mContext = context;
        // Destroys the previous ad before the field is replaced, so a re-init with another unit
        // does not leave the old ad alive.
        destroyAd();
        mInterstitialAdvert = new InterstitialAd(mContext);
        mInterstitialAdvert.setAdUnitId(adsProviderUnit.getBlockId());
    }

    @Override
    public void loadAd() {
        mMediationContext.onStartLoad();
        // The listener is attached on each load, right before the request, so this load's
        // callbacks reach this adapter.
        mInterstitialAdvert.setInterstitialAdEventListener(this);
        mInterstitialAdvert.loadAd(createAdRequest());
    }

    @Override
    public InterstitialAd getAd() {
        return mInterstitialAdvert;
    }

    /**
     * The placement id is ignored: both getAd overloads return the same current ad.
     */
    @Override
    public Object getAd(String placeId) {
        return mInterstitialAdvert;
    }

    public void destroyAd() {
        // On the first init no ad exists yet, so nothing is destroyed.
        if (mInterstitialAdvert != null)
            mInterstitialAdvert.destroy();
    }

    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) return;
         mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onAdFailedToLoad(AdRequestError adRequestError) {
        if (adRequestError != null) {
            // The error is reported whenever an error object arrives, even with no mediation
            // context, in which case the place id sent is null.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adRequestError.getDescription(), adRequestError.getCode());
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdShown() {
        if (mMediationContext == null) return;
        mMediationContext.onOpen();
        mMediationContext.onShown();
        // The provider unit is passed so the mediation context knows which provider's ad was
        // watched.
        mMediationContext.onWatched(mProviderUnit);
        // Observers receive the placement name with "opened"; onAdDismissed sends the matching
        // "closed".
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdDismissed() {
        if (mMediationContext == null) return;
        mMediationContext.onClose();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onAdClicked() {
        // Passes the provider title and block id, the same pair that onAdLoaded reports.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onLeftApplication() {
        // Leaving the app is reported as an open and returning as a close, the same pair of calls
        // that show and dismiss produce.
        mMediationContext.onOpen();
    }

    @Override
    public void onReturnedToApplication() {
        mMediationContext.onClose();
    }

    @Override
    public void onImpression(ImpressionData impressionData) {

    }
}
