/*
 * Wraps a Facebook native ad for mediation and keeps loaded ads in a map keyed by place id. init
 * stores the context, activity, unit and base, creates the NativeAd, and starts loading it with
 * this object as listener. onAdLoaded marks the ad loaded, tells the base, and files the ad under
 * the base's place id as a string. getAd() returns the native ad only while isLoaded is true,
 * which loadAd and destroy reset. getAd(name) reads the map, which saveAd and remove also change.
 * Clicks send a click_on_ad metric; errors are logged and passed to the base.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class FacebookNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAdListener {

    private NativeAd mNativeAd;

    private Activity mActivity;
    private boolean isLoaded = false;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    /**
     * Holds ads by place-id string; entries survive reloads and destroy, so only remove takes one
     * out.
     */
    protected HashMap<String, Object> ads = new HashMap<>();


    public void saveAd(String placeId, Object ad) {
        ads.put(placeId, ad);
    }

    @Override
    public Object getAd(String name) {
        return ads.get(name);
    }

    @Override
    public Object getAd() {
        // Returns null after loadAd or destroy until the next onAdLoaded sets isLoaded again.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public void loadAd() {
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Needs init to have created mNativeAd, with no destroy since.
        mNativeAd.loadAd();
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase base) {
        mMediationContext = base;
        mProviderUnit = unit;
        mActivity = activity;
        mContext = context;

        mNativeAd = new NativeAd(mContext, mProviderUnit.getBlockId());
        mNativeAd.loadAd(
                mNativeAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .build());

    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (mProviderUnit == null) return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (adError != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adError.getErrorMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mMediationContext == null) return;
        // isLoaded is set before onSuccessLoad, so the base can already fetch the ad through
        // getAd() inside that callback. The map entry, however, is written only after the callback
        // returns.
        isLoaded = true;
        mMediationContext.onSuccessLoad();

        if (mMediationContext != null) {
            // Key example: place id 7 is stored as "7", and a later load for the same place
            // replaces that entry.
            ads.put(String.valueOf(mMediationContext.getPlaceId()), ad);
        }
    }

    public void destroy() {
        isLoaded = false;
        // Drops only the ad reference; the map is left as it is, and a new init is needed before
        // loadAd.
        mNativeAd = null;
    }

    public void remove(String placeId) {
        if (ads != null) {
            ads.remove(placeId);
        }
    }
}
