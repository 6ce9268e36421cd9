/*
 * Wraps an Audience Network interstitial so the mediation layer can drive it. The four-argument
 * init stores its arguments, creates the InterstitialAd for the unit's block id and starts the
 * first load with this object as listener. The SDK callbacks then report load success, errors,
 * clicks, display and dismissal back to the AdsMediationBase and to the statistics senders. The
 * no-argument init replays the stored arguments, so it does something only after the full init has
 * run once with non-null values.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;

public class FacebookInterstitialAdsMediationAdapter implements AdsMediationAdapter, InterstitialAdListener {
    private Activity mActivity;
    private Context mContext;
    private InterstitialAd mFBInterstitialAd;
    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mActivity = activity;
        this.mContext = context;
        this.mProviderUnit = providerUnit;
        // Each init builds a new ad object for the unit's block id, replacing any earlier one held
        // here.
        this.mFBInterstitialAd = new InterstitialAd(this.mContext, this.mProviderUnit.getBlockId());
        // The listener is attached only here, through the load config; loadAd() below reloads this
        // same object with the no-argument call.
        this.mFBInterstitialAd.loadAd(this.mFBInterstitialAd.buildLoadAdConfig().withAdListener(this).build());
    }

    public void init() {
        // Skips re-initialisation when any stored argument is still null, for example before the
        // first full init.
        if (!(this.mContext == null || this.mActivity == null || this.mProviderUnit == null || this.mMediationContext == null)) {
            init(this.mContext, this.mActivity, this.mProviderUnit, this.mMediationContext);
        }
    }

    @Override
    public Object getAd(String place) {
        return this.mFBInterstitialAd;
    }

    @Override
    public Object getAd() {
        return this.mFBInterstitialAd;
    }

    @Override
    public void loadAd() {
        // onStartLoad is reported even when no ad object exists yet, in which case nothing is
        // actually loaded.
        if (this.mMediationContext != null) {
            this.mMediationContext.onStartLoad();
        }
        if (this.mFBInterstitialAd != null) {
            this.mFBInterstitialAd.loadAd();
        }
    }

    public void onAdLoaded(Ad ad) {
        if (this.mMediationContext != null) {
            // Success is reported with the provider title and block id taken from the unit, not
            // from the loaded ad.
            this.mMediationContext.onSuccessLoad(this.mProviderUnit.getProviderTitle(), this.mProviderUnit.getBlockId());
        }
    }

    public void onAdClicked(Ad ad) {
        // Requires init to have run, since the mediation context and unit are read without a null
        // check.
        this.mMediationContext.onClicked(this.mProviderUnit.getProviderTitle(), this.mProviderUnit.getBlockId(), true);
    }

    public void onError(Ad ad, AdError adError) {
        if (adError != null) {
            // The error is logged with the place id, or null when there is no mediation context;
            // onErrorLoad below runs even when adError is null.
            AdvertLogHelper.sendAdvertErrorsToMetrica(this.mMediationContext != null ? this.mMediationContext.getPlaceId() : null,
                    this.mProviderUnit, adError.getErrorMessage(), adError.getErrorCode());
        }
        if (this.mMediationContext != null) {
            this.mMediationContext.onErrorLoad();
        }
    }

    /**
     * Nothing is reported here; shown and watched reporting happens in onInterstitialDisplayed.
     */
    public void onLoggingImpression(Ad ad) {
    }

    public void onInterstitialDisplayed(Ad ad) {
        if (this.mMediationContext != null) {
            // Order: onShown first, then watched only for units flagged by the admediator, then an
            // "opened" status event keyed by place name.
            this.mMediationContext.onShown();
            onShowStat();
            AdMediationProvider.getInstance().sendEvent("update_ad_status", this.mMediationContext.getPlaceNamed(), "opened");
        }
    }

    public void onInterstitialDismissed(Ad ad) {
        // Requires init; sends a "closed" status, then a click_close_btn metric carrying placement
        // id, provider id as text and block id.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", this.mMediationContext.getPlaceNamed(), "closed");
        HashMap<String, Object> map = new HashMap<>();
        map.put("placement_id", this.mProviderUnit.getPlacementId());
        map.put("provider_id", String.valueOf(this.mProviderUnit.getProviderId()));
        map.put("block_id", this.mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", map);
    }

    private void onShowStat() {
        // onWatched is reported only for units that carry details from the admediator.
        if (this.mProviderUnit.isHasDetailsFromAdmediator()) {
            this.mMediationContext.onWatched(this.mProviderUnit);
        }
    }
}
