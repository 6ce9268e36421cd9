/*
 * Adapts a single AdMob interstitial to the mediation layer. init stores the activity, context,
 * provider unit and mediation context, initializes the Mobile Ads SDK and creates an
 * InterstitialAd bound to the unit's block id; loadAd then requests an ad on the main thread. The
 * class is its own AdListener and OnPaidEventListener, so SDK callbacks come back here and are
 * forwarded to the mediation context (start, success, error, shown, close) and to the statistics
 * services. onAdLeftApplication and onAdClosed share a flag and a timestamp to tell a quick return
 * (a misclick) from a longer visit, and onPaidEvent reports revenue to the tracker and the event
 * log.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cloud.itpub.api.PNDTracker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.zaltaria.mediation.AdmobPaidEventsHelper;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class AdMobInterstitialAdsMediationAdapter extends AdListener implements AdsMediationAdapter, OnPaidEventListener {

    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;
    private Activity mActivity;
    private Context mContext;
    /**
     * Upper bound in milliseconds on time away that still counts as a misclick; read from the
     * mediation context in init and left at 0 when none is given.
     */
    private int mMisclickMaxTime;
    private InterstitialAd mAdmobInterstitialAd;

    /**
     * Set when onAdLeftApplication turns the flag on, then read and cleared by onAdClosed.
     */
    private long mOnLeftTimestamp;
    private boolean isLeftFromApplication = false;

    public AdMobInterstitialAdsMediationAdapter() {
    }

    @Override
    public void loadAd() {
        // The mediation context learns that a load started right away, before the request itself
        // is posted.
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // The Mobile Ads SDK expects load calls on the main thread, so listener setup and the
        // request are posted there; init must have run first or mAdmobInterstitialAd is null when
        // the post runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // The listener is attached before loadAd so the load result reaches onAdLoaded or
            // onAdFailedToLoad.
            mAdmobInterstitialAd.setAdListener(this);
            mAdmobInterstitialAd.loadAd(new AdRequest.Builder().build());
            mAdmobInterstitialAd.setOnPaidEventListener(this);
        });
    }

    @Override
    public Object getAd(String uid) {
        return mAdmobInterstitialAd;
    }

    @Override
    public InterstitialAd getAd() {
        return mAdmobInterstitialAd;
    }

    /**
     * Each call initializes Mobile Ads with the activity and creates a new InterstitialAd,
     * replacing any earlier one; providerUnit must not be null because its block id becomes the ad
     * unit id.
     */
    @Override
    public void init(Context ctx, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mProviderUnit = providerUnit;
        this.mActivity = activity;
        this.mContext = ctx;
        MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");
        if(mediationContext!=null) mMisclickMaxTime = mediationContext.getMaxTimeForInterstitialsMisclick();
        mAdmobInterstitialAd = new InterstitialAd(ctx);
        mAdmobInterstitialAd.setAdUnitId(providerUnit.getBlockId());

    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void onAdLoaded() {

        if (mMediationContext == null) return;

        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onAdImpression() {

    }

    /**
     * If the user left the app through the ad, the time since leaving decides which stat is sent.
     * For example, with a 1000 ms limit, leaving at 5000 and closing at 5800 gives 800, so a
     * misclick is logged; closing at 6500 gives 1500 and sends click_close_btn instead.
     */
    @Override
    public void onAdClosed() {

        if (mMediationContext == null) return;

        mMediationContext.onClose();

        if(isLeftFromApplication){

            long timeInApp = System.currentTimeMillis() - mOnLeftTimestamp;

            // Flag and timestamp are reset so a later close without a new leave sends neither
            // stat.
            isLeftFromApplication=!isLeftFromApplication;
            mOnLeftTimestamp = 0;

            if(timeInApp <= mMisclickMaxTime) onMisclickStat();
            else {

                HashMap<String,Object> params = new HashMap<>();
                params.put("placement_id",mProviderUnit.getPlacementId());
                params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
                params.put("block_id", mProviderUnit.getBlockId());

                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                        "click_close_btn", params);
            }

        }


        // Sent on every close that has a mediation context, whether or not the user left the app.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    /**
     * The error message goes to metrics even without a mediation context; only the context
     * callback needs one.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (loadAdError != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, loadAdError.getMessage());

        if (mMediationContext == null) return;

        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdOpened() {

        if (mMediationContext == null) return;

        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");

    }

    @Override
    public void onAdClicked() {
        onClickStat();
    }

    /**
     * The assignment flips the flag and tests its new value: the timestamp is taken only when the
     * flag turns on, so a second leave before a close turns it off again.
     */
    @Override
    public void onAdLeftApplication() {
        if(isLeftFromApplication=!isLeftFromApplication) mOnLeftTimestamp = System.currentTimeMillis();
    }

    /**
     * Click and misclick stats carry the same placement, provider and block parameters and differ
     * only in event name; the provider id is sent as a string.
     */
    private void onClickStat(){

        HashMap<String,Object> params = new HashMap<>();
        params.put("placement_id",mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                "click_on_ad", params);
    }

    private void onMisclickStat(){

        HashMap<String,Object> params = new HashMap<>();
        params.put("placement_id",mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                "misclick", params);
    }

    @Override
    public void onPaidEvent(AdValue adValue) {
        // The place id falls back to the mediation context's id (0 without one) when the placement
        // id is not an integer. For example, "42" gives 42, while "home" keeps the context value.
        int placeId = mMediationContext != null ? mMediationContext.getPlaceId() : 0;
        try { placeId = Integer.parseInt(mProviderUnit.getPlacementId()); } catch (Exception ignored) {}
        // Revenue arrives in micros and is converted by the helper before logging.
        float rev = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
        String precision = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());
        String nwn = mProviderUnit.getProviderTitle();
        // The network name defaults to the provider title and is replaced by the name derived from
        // the mediating adapter class when the response info reports one.
        if(mAdmobInterstitialAd.getResponseInfo()!=null &&
                mAdmobInterstitialAd.getResponseInfo().getMediationAdapterClassName()!=null)
            nwn = AdmobPaidEventsHelper.getNetworkNameByAdapter(mAdmobInterstitialAd.getResponseInfo().getMediationAdapterClassName());
        Log.i("ADMOB::int::placeId", ""+placeId);
        Log.i("ADMOB::int::nwn", ""+nwn);
        Log.i("ADMOB::int::nwpid", ""+mProviderUnit.getBlockId());
        Log.i("ADMOB::int::rev", ""+rev);
        Log.i("ADMOB::int::prec", ""+precision);
        // The tracker gets revenue only when a mediation context exists, while the advert_view
        // event below is recorded in every case.
        if(mMediationContext!=null)
            PNDTracker.getInstance().logAd(placeId, nwn, mProviderUnit.getBlockId(), rev, precision, null);
        HashMap<String, String> story = new HashMap<>();
        story.put("name", "advert_view");
        story.put("placement_id", mProviderUnit.getPlacementId());
        story.put("block_id", mProviderUnit.getBlockId());
        Statistic.getInstance().addEventV3(story);
    }


}
