/*
 * Wraps an AppLovin MAX interstitial as a mediation adapter. The four-argument init stores the
 * provider unit, activity and mediation context, builds a MaxInterstitialAd for the unit's block
 * id and registers this object as its ad and revenue listener. loadAd tells the context that
 * loading started, then requests the ad on the main thread. MAX callbacks are forwarded to the
 * mediation context and to AdMediationProvider status events. Close, click, error and revenue
 * callbacks also report to MetricaManager, AdvertLogHelper, PNDTracker and Statistic, keyed by the
 * unit's placement, provider and block ids.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cloud.itpub.api.PNDTracker;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class MaxInterstitialAdsMediationAdapter implements AdsMediationAdapter, MaxAdListener, MaxAdRevenueListener {

    private MaxInterstitialAd maxInterstitialAd;
    private AdsMediationBase mMediationContext;
    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    /**
     * Bound to the main looper in init, so the MAX load request runs on the UI thread whatever
     * thread calls loadAd.
     */
    private Handler mHandler;

    @Override
    public void init() {
        // Runs only after an earlier full init has set all four values; otherwise nothing happens.
        // Re-running builds a fresh MaxInterstitialAd and replaces the previous one.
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
        maxInterstitialAd = new MaxInterstitialAd(providerUnit.getBlockId(), activity);
        maxInterstitialAd.setListener(this);
        maxInterstitialAd.setRevenueListener(this);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) {
            // Called synchronously, before the load is posted, so the context sees the start
            // before any loaded or failed callback can arrive.
            mMediationContext.onStartLoad();
        }
        // Depends on init having created the handler and the ad; before init both are null and
        // this throws NullPointerException.
        mHandler.post(() -> maxInterstitialAd.loadAd());
    }


    @Override
    public Object getAd() {
        return maxInterstitialAd;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored, so both getters return the same MaxInterstitialAd, which is null
        // before init.
        return maxInterstitialAd;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onOpen();
        // Both onOpen and onShown are signalled for a single display.
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (mMediationContext != null)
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
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        if (error != null) {
            // The error is logged even when there is no mediation context to notify.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (error != null) {
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        }
        if (mMediationContext == null) return;
        // A display failure is reported to the context as a load error, exactly as onAdLoadFailed
        // does.
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The place defaults to the context's place id (0 without a context). A numeric placement
        // id replaces it, for example "12" becomes 12, and a non-numeric one keeps the default.
        int place = mMediationContext != null ? mMediationContext.getPlaceId() : 0;
        try {
            place = Integer.parseInt(mProviderUnit.getPlacementId());
        } catch (Exception ignore) {
        }
        if (mMediationContext != null) {
            // Revenue goes to PNDTracker only when a context exists. For AppLovin's own networks
            // (name "APPLOVIN_EXCHANGE" or "Applovin", compared case-insensitively) the MAX ad
            // unit id is logged, and for any other network its placement. The double revenue is
            // narrowed to float.
            PNDTracker.getInstance().logAd(place
                    , ad.getNetworkName(),
                    ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin") ? ad.getAdUnitId() : ad.getNetworkPlacement(),
                    (float) ad.getRevenue(),
                    "",
                    null);
        }
        // Sent on every revenue callback, even without a context, so each paid impression is
        // counted as one advert view.
        HashMap<String, String> eventValues = new HashMap<>();
        eventValues.put("name", "advert_view");
        eventValues.put("placement_id", mProviderUnit.getPlacementId());
        eventValues.put("block_id", mProviderUnit.getBlockId());
        Statistic.getInstance().addEventV3(eventValues);
    }


    /**
     * Click metric using the same three ids as the close metric in onAdHidden.
     */
    private void onClickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }
}
