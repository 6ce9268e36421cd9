/*
 * Wraps an AppLovin MAX rewarded ad for one provider unit and passes its lifecycle to the
 * mediation context. The four-argument init fetches the SDK's rewarded ad for the unit's block id
 * and registers this class as both ad and revenue listener, so it must run before loadAd. The
 * callbacks report load, display, click and failure to the mediation context. They send
 * "update_ad_status" events (opened, rewarded, closed) through AdMediationProvider and send click
 * and close stats to MetricaManager. The revenue callback records predicted revenue, marks the
 * unit watched and logs impression analytics. getAd returns the MaxRewardedAd itself, for any id.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class MaxRewardAdsMediationAdapter implements AdsMediationAdapter, MaxAdRevenueListener, MaxRewardedAdListener {

    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private MaxRewardedAd rewardedAd;
    private AdsMediationBase mMediationContext;

    @Override
    public void init() {
        // Does nothing unless an earlier four-argument init stored all four values; when it runs,
        // it fetches the rewarded ad again and registers the listeners again.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        mMediationContext = mediationContext;
        mProviderUnit = providerUnit;
        mActivity = activity;
        mContext = context;
        // The SDK keeps one rewarded ad per ad unit id, so setting listeners here replaces any
        // listeners set earlier on the same id.
        rewardedAd = MaxRewardedAd.getInstance(providerUnit.getBlockId(), mActivity);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) {mMediationContext.onStartLoad(); }
        // Throws if init has not run, because rewardedAd is only assigned there.
        rewardedAd.loadAd();
    }

    @Override
    public Object getAd() {
        return rewardedAd;
    }

    @Override
    public Object getAd(String id) {
        // The id is ignored; there is only one rewarded ad per adapter.
        return rewardedAd;
    }

    /**
     * Sends "click_on_ad" under "ADS_NEW" to the YA_METRICS provider, with the provider id
     * converted to a string.
     */
    private void onClickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    @Override
    public void onUserRewarded(MaxAd ad, final MaxReward reward) {
        // The reward's amount and label are not read; only the "rewarded" status event is sent.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "rewarded");
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (mMediationContext != null) {
            mMediationContext.onSuccessLoad(ad.getNetworkName(), getMaxBlockId(ad));
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (mMediationContext == null) {
            return;
        }
        // Reports open before shown, then sends the "opened" status.
        mMediationContext.onOpen();
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Every hide sends "closed" and then logs "click_close_btn" with the same three params as
        // a click.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");

        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        onClickStat();
        // A click records the ad's predicted revenue on the provider unit before reporting the
        // click with the resolved block id.
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));
        mMediationContext.onClicked(ad.getNetworkName(), getMaxBlockId(ad), false);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        if (error != null) {
            // The error is logged only when one is given; the mediation context is still told
            // about the failure whenever it is set.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, error.getMessage(), error.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A display failure still stores the ad's predicted revenue before it is reported.
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));

        mMediationContext.onDisplayFailed();
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));
        // The unit is marked watched from the revenue callback, before the Firebase and Facebook
        // impression events.
        mMediationContext.onWatched(mProviderUnit);

        Bundle extras = new Bundle();
        extras.putString("ad_platform", "appLovin");
        extras.putString("ad_source", ad.getNetworkName());
        extras.putString("ad_format", ad.getFormat().getLabel());
        String unitName;
        if (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")) {
            unitName = ad.getAdUnitId();
        } else {
            unitName = ad.getNetworkPlacement();
        }
        extras.putString("ad_unit_name", unitName);
        extras.putDouble("value", ad.getRevenue());
        extras.putString("currency", "USD");
        FirebaseAnalytics.getInstance(mContext).logEvent("ad_impression", extras);
        if (mContext.getPackageName().contains("ihappy")) {
            Bundle params = new Bundle();
            params.putString("fb_currency", "USD");
            // Same impression logging as the native adapter, but the Facebook event is tagged
            // "rewarded_video".
            params.putString("ad_type", "rewarded_video");
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
            logger.logEvent("AdImpression", ad.getRevenue(), params);
        }
    }

    /**
     * Resolves the block id the same way as getMaxBlockId in the native adapter, with the Amazon
     * case taken from the provider unit.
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

    @Override
    public void onRewardedVideoStarted(final MaxAd ad) { }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) { }
}
