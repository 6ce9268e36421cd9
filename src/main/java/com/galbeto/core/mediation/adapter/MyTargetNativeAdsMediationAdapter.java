/*
 * Loads a myTarget native ad for one provider unit and reports its lifecycle to the mediation
 * context. loadAd parses the unit's block id as an integer slot id, creates the NativeAd,
 * registers this class as its listener and starts loading. A successful load stores the ad in a
 * map under the place id and reports success with the provider title and block id. A missing ad is
 * logged and reported as a load error. Show and click callbacks report shown, watched and clicked,
 * and send an "opened" status event and a click stat.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.HashMap;

public class MyTargetNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAd.NativeAdListener {

    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;

    private NativeAd mNativeAd;

    /**
     * Keyed by the place id as a string in onLoad; saveAd, remove and destroy also change it.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String id, Object ad) {
        ads.put(id, ad);
    }

    @Override
    public Object getAd(String id) {
        return ads.get(id);
    }

    /**
     * Clears only the map; mNativeAd is still referenced.
     */
    public void destroy() {
        ads.clear();
    }

    @Override
    public void init() {
        // Does nothing unless an earlier four-argument init stored all four values.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        mMediationContext = mediationContext;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void loadAd() {
        try {
            // The block id must be a decimal integer string, e.g. "123456" becomes 123456; a
            // non-numeric id throws, and the catch below reports it as a load error.
            mNativeAd = new NativeAd(Integer.parseInt(mProviderUnit.getBlockId()), mContext);
            // Called after the ad is built, so a parse failure gives onErrorLoad without a
            // matching onStartLoad.
            mMediationContext.onStartLoad();
            mNativeAd.setListener(this);
            mNativeAd.load();
        } catch (Exception e) {
            // With no mediation context the failure is not reported anywhere.
            if (mMediationContext == null) {
                return;
            }
            mMediationContext.onErrorLoad();
        }
    }

    @Override
    public NativeAd getAd() {
        return mNativeAd;
    }

    /**
     * Removes the entry stored under the given key, if there is one.
     */
    public void remove(String placeName) {
        if (ads != null) {
            ads.remove(placeName);
        }
    }

    @Override
    public void onLoad(NativePromoBanner nativePromoBanner, NativeAd nativeAd) {
        if (mMediationContext == null) {
            return;
        }
        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        // Reports the provider title and the configured block id, since no network name comes with
        // this callback.
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onNoAd(String reason, NativeAd nativeAd) {
        // No numeric code comes with this callback, so -1 is logged as the error code.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, reason, -1);
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onClick(NativeAd nativeAd) {
        onClickStat();
    }

    @Override
    public void onShow(NativeAd nativeAd) {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onShown();
        mMediationContext.onWatched(mProviderUnit);
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    private void onClickStat() {
        // Passes true as the click flag, where the MAX adapters pass false, and then sends the
        // "click_on_ad" stat.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    @Override
    public void onVideoComplete(NativeAd nativeAd) {
    }

    @Override
    public void onVideoPause(NativeAd nativeAd) { }

    @Override
    public void onVideoPlay(NativeAd nativeAd) { }
}
