/*
 * Runs the same native-ad flow as the non-inline adapter, but matches each load answer to the
 * mediation context that asked for it through a first-in, first-out queue. loadAd adds the current
 * context to the end of the queue. Each load callback takes the oldest entry, including image-ad
 * and failure callbacks, so answers pair with requests in the order they were asked. Every init
 * call replaces the stored context, activity and unit. Open and close events therefore go to
 * whichever context called init last, and clicks carry that context's unit ids.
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

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Same behaviour as the non-inline adapter, but only one instance exists, so every caller shares
 * its ads map, loader and mediation context; a load's answer still goes to the mediation context
 * that asked for it.
 */
public class YandexNativeInlineAdsMediationAdapter implements AdsMediationAdapter, NativeAdLoader.OnLoadListener, NativeAdEventListener {

    private AdsMediationBase mMediationContext;
    private Context mContext;
    private Activity mActivity;
    private NativeAdLoader mNativeAdLoader;
    private AdRequest mAdRequest;
    private AdsProviderUnit mProviderUnit;
    private NativeGenericAd mNativeAd;

    protected HashMap<String, Object> ads = new HashMap<>();
    /** The mediation context of each load still on its way, in the order the loads were asked. */
    private final ArrayDeque<AdsMediationBase> mLoadContexts = new ArrayDeque<>();

    /**
     * getInstance creates this on its first call and returns the same object afterwards.
     */
    static YandexNativeInlineAdsMediationAdapter mInstance;

    public static YandexNativeInlineAdsMediationAdapter getInstance(){
        if (mInstance == null) mInstance = new YandexNativeInlineAdsMediationAdapter();
        return mInstance;
    }

    /**
     * Private, so other classes get the object only through getInstance.
     */
    private YandexNativeInlineAdsMediationAdapter(){

    }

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

    private void onLoadAd(NativeGenericAd ad, AdsMediationBase mediationContext){
        // Keyed by the place id, as text, of the place that asked for this ad; a later ad for the
        // same place replaces the earlier one. Without a mediation context, only mNativeAd is
        // updated.
        if (mediationContext != null)
            ads.put(String.valueOf(mediationContext.getPlaceId()), ad);
        mNativeAd = ad;
        // Opens, closes and clicks of the ad come to this adapter.
        ad.setAdEventListener(this);
    }

    private NativeAdLoader createNativeAdLoader(){
        final NativeAdLoaderConfiguration nativeAdLoaderConfiguration
                = new NativeAdLoaderConfiguration.Builder(mProviderUnit.getBlockId(), true).setImageSizes("medium")
                .build();
        mNativeAdLoader = new NativeAdLoader(mContext, nativeAdLoaderConfiguration);
        mNativeAdLoader.setOnLoadListener(this);
        return mNativeAdLoader;
    }

    /**
     * The map is shared by every caller, so this drops the ads of all places. The queue of pending
     * loads is not cleared.
     */
    public void destroy() {
        ads.clear();
    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationBase) {
        // The loader is rebuilt only when a caller brings a different block id. Two places that
        // use block "A" share one loader; a place with "B" then replaces it.
        boolean needToCreateAdLoader = mProviderUnit == null || !mProviderUnit.getBlockId().equals(providerUnit.getBlockId());

        mMediationContext = mediationBase;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;

        if (mAdRequest == null)
            mAdRequest = createAdRequest();

        if (mNativeAdLoader == null || needToCreateAdLoader){
            mNativeAdLoader = createNativeAdLoader();
        }
    }

    @Override
    public void loadAd() {
        mMediationContext.onStartLoad();
        // Queued before the request is sent, so the context is already in the queue when the
        // answer arrives. If P1 loads and then P2 loads, the first answer goes to P1 and the
        // second to P2.
        mLoadContexts.add(mMediationContext);
        mNativeAdLoader.loadAd(mAdRequest);
    }

    @Override
    public NativeGenericAd getAd() {
        return mNativeAd;
    }

    @Override
    public void onImageAdLoaded(NativeImageAd nativeImageAd) {
        // Image ads are not kept, but the entry is still removed so that the next answer matches
        // the next request.
        mLoadContexts.poll();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        // poll gives null when the queue is empty. In that case only mNativeAd is updated and no
        // success is reported.
        AdsMediationBase mediationContext = mLoadContexts.poll();
        onLoadAd(nativeAppInstallAd, mediationContext);
        if (mediationContext != null)
            mediationContext.onSuccessLoad();
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        AdsMediationBase mediationContext = mLoadContexts.poll();
        onLoadAd(nativeContentAd, mediationContext);

        if (mediationContext != null)
            mediationContext.onSuccessLoad();
    }

    @Override
    public void onAdFailedToLoad(AdRequestError adRequestError) {
        // The log uses the unit from the latest init, which may belong to a different place than
        // the failed request.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adRequestError.getDescription());
        // Removing the entry here stops a failed request from taking the next successful answer.
        AdsMediationBase mediationContext = mLoadContexts.poll();
        if (mediationContext != null) {
            mediationContext.onErrorLoad();
        }
    }


    @Override
    public void onAdClosed() {
        // This goes to the context of the latest init, not necessarily the one whose ad was
        // closed.
        if (mMediationContext != null) {
            mMediationContext.onClose();
        }
    }

    @Override
    public void onAdLeftApplication() {
        HashMap<String, Object> params = new HashMap<>();
        // The ids come from the latest init, so a click may be logged under another place's unit.
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad",
                params);
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext != null) {
            // Like onAdClosed, this reports to the context of the latest init.
            mMediationContext.onOpen();
        }
    }
}
