/*
 * Wraps one Yandex interstitial per adapter instance. init stores the context, activity, unit and
 * mediation context, destroys any earlier interstitial, and builds a new one for the unit's block
 * id. loadAd must come after init: it attaches this adapter as the listener and loads with a
 * default request. The callbacks pass each step of the ad's lifecycle on to the mediation context
 * and send statistics. A show produces an "opened" provider event and, for units with mediator
 * details, tracker and statistic entries. A close sends a close-button event, and leaving the app
 * sends a click event.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import cloud.itpub.api.PNDTracker;

import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

import java.util.HashMap;

public class YandexInterstitialAdsMediationAdapter implements AdsMediationAdapter, InterstitialEventListener
{

    private Activity    mActivity;
    private Context     mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private InterstitialAd mInterstitialAdvert;

    /**
     * A default request with no extra parameters; each load gets a new one.
     */
    private AdRequest createAdRequest()
    {
        return AdRequest.builder()
                .build();
    }

    @Override
    public void init()
    {
        // Does nothing unless all four values are set; when it runs, the interstitial is rebuilt
        // from scratch.
        if(mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase mediationSource)
    {
        mMediationContext = mediationSource;
        mProviderUnit = unit;
        mActivity = activity;
        mContext = context;
        // The old interstitial is destroyed before it is replaced. The fields are assigned first,
        // so the new interstitial uses the new context and block id.
        destroyAd();
        mInterstitialAdvert = new InterstitialAd(mContext);
        mInterstitialAdvert.setBlockId(mProviderUnit.getBlockId());
    }

    @Override
    public void loadAd()
    {
        mMediationContext.onStartLoad();
        // The listener is attached on every load rather than in init, so the interstitial that
        // init built reports to this adapter.
        mInterstitialAdvert.setInterstitialEventListener(this);
        mInterstitialAdvert.loadAd(createAdRequest());
    }

    @Override
    public InterstitialAd getAd()
    {
        return mInterstitialAdvert;
    }

    @Override
    public Object getAd(String key)
    {
        // The key is not consulted; any key returns the current interstitial.
        return mInterstitialAdvert;
    }


    @Override
    public void onInterstitialDismissed()
    {
        // Tells the mediation provider this place's ad is now "closed".
        AdMediationProvider.getInstance().sendEvent("update_ad_status",
                mMediationContext.getPlaceNamed(),
                "closed");
    }

    @Override
    public void onInterstitialFailedToLoad(AdRequestError error)
    {
        // The description is logged only when an error object comes with the failure.
        if(error != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getDescription());

        if(mMediationContext == null)
            return;

        mMediationContext.onErrorLoad();
    }

    @Override
    public void onInterstitialLoaded()
    {
        if(mMediationContext == null)
            return;

        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onAdOpened()
    {
        if(mMediationContext == null)
            return;

        mMediationContext.onOpen();
    }

    @Override
    public void onInterstitialShown()
    {
        if(mMediationContext == null)
            return;

        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
        // Runs last, after the mediation context and provider have been told of the show.
        onShowStat();
    }

    @Override
    public void onAdClosed()
    {
        if(mMediationContext == null)
            return;

        mMediationContext.onClose();
        // After the context is told of the close, a "click_close_btn" event goes out with the
        // placement, provider and block ids.
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
    }

    @Override
    public void onAdLeftApplication()
    {
        // Leaving the app is counted as a click on the ad, with the same identifying params.
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    public void destroyAd()
    {
        if(mInterstitialAdvert != null)
            mInterstitialAdvert.destroy();
    }

    /**
     * Logs a view for revenue tracking, but only for units that carry details from the ad
     * mediator.
     */
    private void onShowStat()
    {
        if(!mProviderUnit.isHasDetailsFromAdmediator())
            return;

        PNDTracker.getInstance().logAd(mMediationContext.getPlaceId(),
                                       mProviderUnit.getProviderTitle(),
                                       mProviderUnit.getBlockId(),
                                       Float.parseFloat(mProviderUnit.getPredictedRevenue()),
                                       mProviderUnit.getPredictedPrecision(),
                                       null);

        // Also records an "advert_view" event carrying the placement and block ids in the app's
        // own statistics.
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "advert_view");
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("block_id", mProviderUnit.getBlockId());
        Statistic.getInstance().addEventV3(params);
    }
}
