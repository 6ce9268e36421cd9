/*
 * Follows the same native-ad flow as the plain native adapter, but is reachable as a lazily
 * created shared instance through getInstance. init stores the context, activity, unit and base,
 * creates the NativeAd for the unit's block id, and starts loading it with this object as
 * listener. On success the ad is saved under the base's place id before isLoaded is set and the
 * base is told, so both getAd(name) and getAd() already return it during onSuccessLoad. Errors are
 * logged and forwarded to the base, and clicks are sent as a click_on_ad metric.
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

public class FacebookNativeInlineAdsMediationAdapter implements AdsMediationAdapter, NativeAdListener {

    /**
     * Created on the first getInstance call and held statically. Its fields are overwritten by
     * each init, so callbacks always use the unit and base from the most recent init.
     */
    private static FacebookNativeInlineAdsMediationAdapter mInstance = null;
    private NativeAd mNativeAd;

    private Activity mActivity;
    private boolean isLoaded = false;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    protected HashMap<String, Object> ads = new HashMap<>();

    public static FacebookNativeInlineAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new FacebookNativeInlineAdsMediationAdapter();
        }
        return mInstance;
    }

    public void saveAd(String placeId, Object ad) {
        ads.put(placeId, ad);
    }

    @Override
    public Object getAd(String name) {
        return ads.get(name);
    }

    /**
     * Narrows the interface's Object return type to NativeAd, so callers need no cast; returns
     * null after loadAd until the next success.
     */
    @Override
    public NativeAd getAd() {
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public void loadAd() {
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Reuses the NativeAd from the last init, so init must have run first.
        mNativeAd.loadAd();
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase base) {
        mMediationContext = base;
        mActivity = activity;
        mContext = context;
        mProviderUnit = unit;

        mNativeAd = new NativeAd(mContext, mProviderUnit.getBlockId());
        mNativeAd.loadAd(
                mNativeAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .build());
    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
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
        // Key example: place id 12 becomes the key "12", after which getAd("12") returns this ad.
        saveAd(String.valueOf(mMediationContext.getPlaceId()), ad);
        isLoaded = true;
        mMediationContext.onSuccessLoad();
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

}
