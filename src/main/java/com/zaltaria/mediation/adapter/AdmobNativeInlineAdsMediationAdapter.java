/*
 * Provides one shared AdMob native adapter for inline placements, reached through getInstance
 * because the constructor is private. init records the mediation context and provider unit and
 * keeps the activity and context only through weak references; loadAd then builds an AdLoader with
 * AdChoices at the top left. Each loaded ad becomes the current ad, and when a mediation context
 * exists the callback registers a paid-event listener, files the ad in the ads map under the place
 * id and reports success, which is why onAdLoaded is empty. Failures and clicks go to the
 * mediation context and metrics.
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
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.zaltaria.mediation.AdmobPaidEventsHelper;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AdmobNativeInlineAdsMediationAdapter extends AdListener implements AdsMediationAdapter {

    static AdmobNativeInlineAdsMediationAdapter mInstance;

    /**
     * Creates the instance on the first call and returns the same one afterwards; all callers
     * share its fields, so a later init replaces the provider unit and mediation context for every
     * user.
     */
    public static AdmobNativeInlineAdsMediationAdapter getInstance() {
        if (mInstance == null) mInstance = new AdmobNativeInlineAdsMediationAdapter();
        return mInstance;
    }

    private UnifiedNativeAd mNativeAd;
    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;
    // Held weakly: the shared instance outlives the screen that last called init.
    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private WeakReference<Context> mContext = new WeakReference<>(null);

    /**
     * Ads by string uid; loadAd keys them by place id, so each place holds its latest ad.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    private AdmobNativeInlineAdsMediationAdapter() {

    }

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


    /**
     * Clears the map only; the current ad returned by getAd() stays set.
     */
    public void destroy() {
        ads.clear();
    }


    /**
     * Reruns init from the stored values only while both weak references still resolve, so it does
     * nothing once the activity or context has been collected.
     */
    @Override
    public void init() {
        if (mContext.get() != null && mActivity.get() != null && mProviderUnit != null && mMediationContext != null)
            init(mContext.get(), mActivity.get(), mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context ctx, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mActivity = new WeakReference<>(activity);
        this.mContext = new WeakReference<>(ctx);
        this.mProviderUnit = providerUnit;
    }


    @Override
    public void loadAd() {

        // Called without a null check, so init with a mediation context must come before loadAd.
        mMediationContext.onStartLoad();
        AdLoader.Builder loader = new AdLoader.Builder(mContext.get(), mProviderUnit.getBlockId())
                .forUnifiedNativeAd(unifiedNativeAd -> {

                    // Set before the context check, so getAd() returns the newest ad even when no
                    // context is attached.
                    mNativeAd = unifiedNativeAd;

                    if (mMediationContext == null) return;

                    unifiedNativeAd.setOnPaidEventListener(adValue -> {
                        // The placement id replaces the context place id when it parses as an
                        // integer: "42" gives 42, "home" keeps the place id.
                        int placeId = mMediationContext.getPlaceId();
                        try { placeId = Integer.parseInt(mProviderUnit.getPlacementId()); } catch (Exception ignored) {}
                        float rev = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
                        String precision = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());
                        // Uses the provider title unless the response info names a mediating
                        // adapter class, from which the helper derives the network name.
                        String nwn = mProviderUnit.getProviderTitle();
                        if(unifiedNativeAd.getResponseInfo()!=null &&
                                unifiedNativeAd.getResponseInfo().getMediationAdapterClassName()!=null)
                            nwn = AdmobPaidEventsHelper.getNetworkNameByAdapter(unifiedNativeAd.getResponseInfo().getMediationAdapterClassName());
                        if(mMediationContext==null) return;
                        Log.i("ADMOB::inline::placeId", ""+placeId);
                        Log.i("ADMOB::inline::nwn", ""+nwn);
                        Log.i("ADMOB::inline::nwpid", ""+mProviderUnit.getBlockId());
                        Log.i("ADMOB::inline::rev", ""+rev);
                        Log.i("ADMOB::inline::prec", ""+precision);
                        // Reports converted revenue and precision to the tracker, then records an
                        // advert_view event with the placement and block ids.
                        PNDTracker.getInstance().logAd(placeId, nwn, mProviderUnit.getBlockId(), rev, precision, null);
                        HashMap<String, String> story = new HashMap<>();
                        story.put("name", "advert_view");
                        story.put("placement_id", mProviderUnit.getPlacementId());
                        story.put("block_id", mProviderUnit.getBlockId());
                        Statistic.getInstance().addEventV3(story);
                    });
                    // The ad is stored under the context's place id, not the parsed placement id,
                    // and success is reported here rather than in onAdLoaded.
                    saveAd(String.valueOf(mMediationContext.getPlaceId()), unifiedNativeAd);
                    mMediationContext.onSuccessLoad();
                });

        // This adapter receives load failures and clicks, and the AdChoices icon is placed at the
        // top left.
        AdLoader adLoader = loader.withAdListener(this).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT).build()).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }



    /**
     * Returns the last ad delivered, with no loaded flag, so it can still be non-null after
     * destroy.
     */
    @Override
    public UnifiedNativeAd getAd() {
        return mNativeAd;
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

        if (loadAdError != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, loadAdError.getMessage());

        if (mMediationContext == null) return;

        mMediationContext.onErrorLoad();
    }

    /**
     * A click is reported to the context as onOpen, then click_on_ad is sent only if a provider
     * unit is set; with no context nothing happens.
     */
    @Override
    public void onAdClicked() {

        if (mMediationContext == null) return;

        mMediationContext.onOpen();

        if (mProviderUnit == null) return;

        HashMap<String,Object> params = new HashMap<>();
        params.put("placement_id",mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                "click_on_ad", params);
    }

    /**
     * Only defers to the base listener.
     */
    @Override
    public void onAdImpression() {
        super.onAdImpression();

    }

}
