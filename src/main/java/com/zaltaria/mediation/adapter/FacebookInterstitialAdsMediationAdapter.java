/*
 * Wraps a Facebook interstitial ad as a mediation adapter. The four-argument init stores the
 * context, activity, provider unit and mediation base, creates the InterstitialAd for the unit's
 * block id, and starts a first load with this object as listener. The SDK callbacks then report to
 * the shared AdsMediationBase: load success or error, display (which also sends show statistics),
 * and dismissal (which sends an update_ad_status event and a close-click metric). The no-argument
 * init and loadAd reuse the stored fields, so the four-argument init must run first; before it,
 * both do nothing.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import cloud.itpub.api.PNDTracker;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class FacebookInterstitialAdsMediationAdapter implements AdsMediationAdapter, InterstitialAdListener {

    private InterstitialAd mFBInterstitialAd;
    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase base) {
        mMediationContext = base;
        mActivity = activity;
        mContext = context;
        mProviderUnit = unit;

        // Each call builds a new InterstitialAd, replacing any earlier one held in
        // mFBInterstitialAd, and starts loading it at once with this adapter as its listener.
        mFBInterstitialAd = new InterstitialAd(mContext, mProviderUnit.getBlockId());
        mFBInterstitialAd.loadAd(
                mFBInterstitialAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .build());

    }

    @Override
    public void init() {
        // Re-runs full initialisation from the stored fields, which creates a new ad and starts a
        // new load; it does nothing until the four-argument init has set all four fields.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Reloads the existing ad without building a new config; the base is told loading has
        // started before the request goes out.
        if (mFBInterstitialAd != null) mFBInterstitialAd.loadAd();

    }

    @Override
    public Object getAd(String name) {
        // The name is ignored, so every placement gets the same single interstitial.
        return mFBInterstitialAd;
    }

    @Override
    public Object getAd() {
        return mFBInterstitialAd;
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onShown();
        // onShowStat reads mProviderUnit and the base's place id, so it relies on init having run.
        onShowStat();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
        HashMap<String, Object> params = new HashMap<>();
        // Close-metric keys: the provider id is sent as a string, and the other ids are sent as
        // the unit returns them.
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The error is logged against the unit even when no base is set; only notifying the base
        // needs one.
        if (adError != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adError.getErrorMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    private void onShowStat() {
        // Show stats go out only for units carrying mediator details. getPredictedRevenue must
        // hold a decimal number, or parseFloat throws.
        if (!mProviderUnit.isHasDetailsFromAdmediator()) return;
        // The revenue logged here is the unit's predicted revenue and precision, paired with the
        // base's place id.
        PNDTracker.getInstance().logAd(mMediationContext.getPlaceId(), mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(),
                Float.parseFloat(mProviderUnit.getPredictedRevenue()), mProviderUnit.getPredictedPrecision(), null);


        // A second, separate advert_view event goes to Statistic, using a map with only string
        // values.
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "advert_view");
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("block_id", mProviderUnit.getBlockId());
        Statistic.getInstance().addEventV3(params);
    }
}
