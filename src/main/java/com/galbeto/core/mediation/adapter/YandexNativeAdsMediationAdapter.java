/*
 * Loads native ads through the SDK's NativeAdLoader for a mediation placement and keeps loaded ads
 * in a map keyed by placement id. init saves the context, activity, unit and mediation context,
 * and it builds a new loader whenever none exists or the block id has changed. loadAd reports the
 * start and runs that loader with the configuration built alongside it. On success the ad is
 * stored in the map and as the latest ad, this adapter becomes its event listener, and success is
 * reported; failures are logged and reported. getAd() returns the latest ad, while getAd(placeId)
 * reads the map that saveAd, remove and destroy also change.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdImageLoadingListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import java.util.HashMap;

public class YandexNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAdLoadListener, NativeAdImageLoadingListener, NativeAdEventListener {
    /**
     * Maps a placement id to its ad; it is protected so subclasses share it, and saveAd can store
     * values of any type.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String placeId, Object ad) {
        ads.put(placeId, ad);
    }

    @Override
    public Object getAd(String placeId) {
        return ads.get(placeId);
    }

    private AdsMediationBase mMediationContext;

    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;

    private NativeAdLoader mNativeAdLoader;
    private NativeAdRequestConfiguration adLoaderConfiguration;

    private NativeAd mNativeAd;

    private AdRequest mAdRequest;

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }


    private void onLoadAd(final NativeAd nativeAd) {
        if (mMediationContext != null) {
            // The key is the string form of the place id, so a lookup through getAd(placeId) must
            // use that same text.
            String key = String.valueOf(mMediationContext.getPlaceId());
            ads.put(key, nativeAd);
        }
        mNativeAd = nativeAd;
        // Each newly loaded ad gets this adapter as its event listener.
        nativeAd.setNativeAdEventListener(this);
    }

    private NativeAdLoader createNativeAdLoader() {
        // The configuration is rebuilt with the loader so both carry the current unit's block id,
        // which loadAd then uses.
        adLoaderConfiguration = new NativeAdRequestConfiguration.Builder(mProviderUnit.getBlockId()).build();
        mNativeAdLoader = new NativeAdLoader(mContext);
        mNativeAdLoader.setNativeAdLoadListener(this);
        return mNativeAdLoader;
    }

    /**
     * Only the map is cleared; the loader and the latest ad stay in place.
     */
    public void destroy() {
        ads.clear();
    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit adsProviderUnit, AdsMediationBase mediationContext) {
        // Computed before mProviderUnit is overwritten, so it compares the old block id with the
        // new one: the first call gives true, and old "A" against new "B" gives true, so the
        // loader is rebuilt.
        boolean needRecreate = mProviderUnit == null || !mProviderUnit.getBlockId().equals(adsProviderUnit.getBlockId());
        this.mMediationContext = mediationContext;
        this.mActivity = activity;
        this.mContext = context;
        this.mProviderUnit = adsProviderUnit;
        // The request is built once and kept across re-inits.
        if (mAdRequest == null) {
            mAdRequest = createAdRequest();
        }
        if (mNativeAdLoader == null || needRecreate) {
            mNativeAdLoader = createNativeAdLoader();
        }
    }

    public void remove(String placeId) {
        if (ads != null) {
            ads.remove(placeId);
        }
    }

    @Override
    public void loadAd() {
        // Depends on init having set the loader and its configuration.
        mMediationContext.onStartLoad();
        mNativeAdLoader.loadAd(adLoaderConfiguration);
    }

    @Override
    public NativeAd getAd() {
        return mNativeAd;
    }

    @Override
    public void onAdLoaded(NativeAd nativeAd) {
        // The ad is stored before success is reported, so it is already available when the
        // mediation context hears of the load.
        onLoadAd(nativeAd);
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onAdFailedToLoad(AdRequestError adRequestError) {
        // The error is logged even without a mediation context, with a null place id in that case.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adRequestError.getDescription(), adRequestError.getCode());

        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onLeftApplication() {

    }

    @Override
    public void onReturnedToApplication() {

    }

    @Override
    public void onImpression(ImpressionData impressionData) {

    }

    @Override
    public void onFinishLoadingImages() {

    }
}
