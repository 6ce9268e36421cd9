/*
 * Loads native ads through the Yandex Mobile Ads SDK for a mediation layer and passes load, open
 * and close events back to the mediation object. init stores the context, activity, provider unit
 * and mediation object, builds one reusable request, and builds a new loader whenever the block id
 * changes. loadAd must follow init, because it uses the loader and mediation object without null
 * checks. The loader calls back into this object: app-install and content ads become the current
 * ad and are stored under the place id before success is reported. Failures are logged to metrics
 * and reported as errors, and clicks that leave the app are sent as a statistics event.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;

import java.util.HashMap;

public class YandexNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAdLoader.OnLoadListener, NativeAdEventListener {

    private AdsMediationBase mMediationContext;
    private Context mContext;
    private Activity mActivity;
    private NativeAdLoader mNativeAdLoader;
    private AdRequest mAdRequest;
    private AdsProviderUnit mProviderUnit;
    private NativeGenericAd mNativeAd;

    /**
     * Ads by key: onLoadAd writes under the place id as text, saveAd under any key the caller
     * picks, and destroy empties the map.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String key, Object ad) {
        ads.put(key, ad);
    }

    @Override
    public Object getAd(String adId) {
        return ads.get(adId);
    }

    private AdRequest createAdRequest(){
        return AdRequest.builder().build();
    }

    /**
     * A place id of 7 is stored under "7"; a later ad for the same place replaces the earlier one.
     * Without a mediation object, only mNativeAd is updated.
     */
    private void onLoadAd(NativeGenericAd ad){
        if (mMediationContext != null)
            ads.put(String.valueOf(mMediationContext.getPlaceId()), ad);
        mNativeAd = ad;
        // Opens, closes and clicks of the ad come to this adapter.
        ad.setAdEventListener(this);
    }

    /**
     * Needs mContext and mProviderUnit to be set, so it is called from init only after they are
     * assigned. It stores the loader in mNativeAdLoader as well as returning it, and registers
     * this object for the load callbacks.
     */
    private NativeAdLoader createNativeAdLoader(){
        final NativeAdLoaderConfiguration nativeAdLoaderConfiguration
                = new NativeAdLoaderConfiguration.Builder(mProviderUnit.getBlockId(), true).setImageSizes("medium")
                .build();
        mNativeAdLoader = new NativeAdLoader(mContext, nativeAdLoaderConfiguration);
        mNativeAdLoader.setOnLoadListener(this);
        return mNativeAdLoader;
    }

    /**
     * Only the stored ads are dropped; the loader, request and current ad are kept.
     */
    public void destroy() {
        ads.clear();
    }

    @Override
    public void init() {
        // Repeats init with the stored values and does nothing until a full init has run. The
        // block id is unchanged, so the existing loader is reused.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationBase) {
        // Worked out before mProviderUnit is overwritten below. The first call gives true because
        // there is no unit yet; block "A" followed by "B" gives true; "A" followed by "A" gives
        // false and keeps the loader.
        boolean needToCreateAdLoader = mProviderUnit == null || !mProviderUnit.getBlockId().equals(providerUnit.getBlockId());

        mMediationContext = mediationBase;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;

        // One request object is built on the first init and reused for every load.
        if (mAdRequest == null)
            mAdRequest = createAdRequest();

        if (mNativeAdLoader == null || needToCreateAdLoader){
            mNativeAdLoader = createNativeAdLoader();
        }
    }

    public void remove(String adId){
        if (ads != null)
            ads.remove(adId);
    }

    @Override
    public void loadAd() {
        // The start is reported before the request is sent, so it comes before any load callback.
        mMediationContext.onStartLoad();
        mNativeAdLoader.loadAd(mAdRequest);
    }

    @Override
    public NativeGenericAd getAd() {
        return mNativeAd;
    }

    @Override
    public void onImageAdLoaded(NativeImageAd nativeImageAd) {

    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        onLoadAd(nativeAppInstallAd);
        if (mMediationContext != null)
            mMediationContext.onSuccessLoad();
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        onLoadAd(nativeContentAd);

        if (mMediationContext != null)
            mMediationContext.onSuccessLoad();
    }

    @Override
    public void onAdFailedToLoad(AdRequestError adRequestError) {
        // The error is logged with the current provider unit even when no mediation object is set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adRequestError.getDescription());
        if (mMediationContext != null) {
            mMediationContext.onErrorLoad();
        }
    }


    @Override
    public void onAdClosed() {
        if (mMediationContext != null) {
            mMediationContext.onClose();
        }
    }

    @Override
    public void onAdLeftApplication() {
        HashMap<String, Object> params = new HashMap<>();
        // The event carries the ids of the provider unit from the latest init.
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad",
                params);
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext != null) {
            mMediationContext.onOpen();
        }
    }
}
