/*
 * Loads AdMob unified native ads for the mediation layer. init only stores the context, activity,
 * provider unit and mediation context, and loadAd builds an AdLoader from them, so init must come
 * first. The loader's native-ad callback marks the adapter loaded, keeps the ad, files it in the
 * ads map under the mediation context's place id and registers a paid-event listener that reports
 * revenue to the tracker and statistics. The class is also the loader's AdListener, so load
 * success, failure, open, close and click callbacks go to the mediation context and metrics.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cloud.itpub.api.PNDTracker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.zaltaria.mediation.AdmobPaidEventsHelper;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class AdMobNativeAdsMediationAdapter extends AdListener implements AdsMediationAdapter {

    private UnifiedNativeAd mNativeAd;
    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;
    private Activity mActivity;
    private Context mContext;
    /**
     * True from the native-ad callback until the next loadAd or destroy; getAd() returns null
     * while it is false.
     */
    private boolean isLoaded = false;


    /**
     * Ads keyed by string uid; loadAd uses the place id as the key, so a later load for the same
     * place replaces the earlier entry.
     */
    protected HashMap<String, Object> ads = new HashMap<>();


    /**
     * Save ad for possibility of getting
     */
    public void saveAd(String uid, Object ad) {
        ads.put(uid, ad);
    }

    /**
     * Get ad by given id. If ad with this id does not exist - will be returned null
     */
    @Override
    public Object getAd(String uid) {
        return ads.get(uid);
    }

    @Override
    public UnifiedNativeAd getAd() {
        return isLoaded? mNativeAd : null;
    }

    @Override
    public void loadAd() {
        // Cleared first so getAd() returns null while the new request is pending, even if an older
        // ad is still held.
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();
        AdLoader.Builder loader = new AdLoader.Builder(mContext, mProviderUnit.getBlockId())
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    isLoaded = true;
                    // Without a mediation context the ad is not filed in the map, though it still
                    // becomes mNativeAd.
                    if (mMediationContext != null) ads.put(String.valueOf(mMediationContext.getPlaceId()), unifiedNativeAd);
                    unifiedNativeAd.setOnPaidEventListener(adValue -> {
                        // The placement id is used when it parses as an integer; otherwise the
                        // context place id (0 without a context) is kept, e.g. "42" gives 42.
                        int placeId = mMediationContext != null ? mMediationContext.getPlaceId() : 0;
                        try { placeId = Integer.parseInt(mProviderUnit.getPlacementId()); } catch (Exception ignored) {}
                        // The helper converts the micros value before it is logged and tracked.
                        float rev = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
                        String precision = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());
                        // Falls back to the provider title unless the response info names a
                        // mediating adapter class, from which the network name is derived.
                        String nwn = mProviderUnit.getProviderTitle();
                        if(unifiedNativeAd.getResponseInfo()!=null &&
                                unifiedNativeAd.getResponseInfo().getMediationAdapterClassName()!=null)
                            nwn = AdmobPaidEventsHelper.getNetworkNameByAdapter(unifiedNativeAd.getResponseInfo().getMediationAdapterClassName());
                        Log.i("ADMOB::nat::placeId", ""+placeId);
                        Log.i("ADMOB::nat::nwn", ""+nwn);
                        Log.i("ADMOB::nat::nwpid", ""+mProviderUnit.getBlockId());
                        Log.i("ADMOB::nat::rev", ""+rev);
                        Log.i("ADMOB::nat::prec", ""+precision);
                        // Revenue reaches the tracker only with a mediation context; the
                        // advert_view event is recorded either way.
                        if(mMediationContext!=null)
                            PNDTracker.getInstance().logAd(placeId, nwn, mProviderUnit.getBlockId(), rev, precision, null);
                        HashMap<String, String> story = new HashMap<>();
                        story.put("name", "advert_view");
                        story.put("placement_id", mProviderUnit.getPlacementId());
                        story.put("block_id", mProviderUnit.getBlockId());
                        Statistic.getInstance().addEventV3(story);
                    });
                    // mNativeAd holds only the newest ad, while the map keeps one per place id.
                    mNativeAd = unifiedNativeAd;
                });

        // Registering this adapter as the listener routes load failures and open, close and click
        // events to the callbacks below; onAdLoaded then reports success to the mediation context.
        AdLoader adLoader = loader.withAdListener(this).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only stores the arguments; no SDK call happens until loadAd.
     */
    @Override
    public void init(Context ctx, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mActivity = activity;
        this.mContext = ctx;
        this.mProviderUnit = providerUnit;
    }

    /**
     * Repeats init with the stored values, which only has an effect after a full init has set all
     * four.
     */
    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void onAdImpression() {
        // no action
    }

    @Override
    public void onAdLeftApplication() {
        // no action
    }

    private void onClickStat(){

        HashMap<String, Object> map = new HashMap<>();

        map.put("mediation", "admob");
        map.put("type", "native");

    }

    /**
     * Forwards the close to the mediation context; no metrics are sent here.
     */
    @Override
    public void onAdClosed() {

        if(mMediationContext == null) return;

        mMediationContext.onClose();
    }

    /**
     * The error message is sent to metrics whether or not a mediation context exists.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

        if (loadAdError != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, loadAdError.getMessage());

        if (mMediationContext == null) return;

        mMediationContext.onErrorLoad();
    }

    /**
     * Opening is reported to the context as shown.
     */
    @Override
    public void onAdOpened() {

        if (mMediationContext == null) return;

        mMediationContext.onShown();
        onClickStat();
    }

    @Override
    public void onAdLoaded() {
        if(mMediationContext == null) return;

        mMediationContext.onSuccessLoad();
    }

    /**
     * Each click sends click_on_ad with the placement, provider (as a string) and block ids, even
     * without a mediation context.
     */
    @Override
    public void onAdClicked() {


        HashMap<String,Object> params = new HashMap<>();
        params.put("placement_id",mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                "click_on_ad", params);
    }

    /**
     * Drops the current ad and the loaded flag but leaves entries in the ads map; remove clears
     * those one uid at a time.
     */
    public void destroy() {
        isLoaded = false;
        mNativeAd = null;
    }

    public void remove(String uid) {
        if (ads != null) ads.remove(uid);
    }

}
