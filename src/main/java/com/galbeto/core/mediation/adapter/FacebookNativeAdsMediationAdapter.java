/*
 * Wraps an Audience Network native ad for the mediation layer. The full init stores its arguments,
 * creates a NativeAd for the unit's block id and starts loading with this object as listener.
 * onAdLoaded marks the ad loaded, reports success and stores the SDK's Ad in a map under the place
 * id as text. getAd() hands out the held NativeAd only while it is loaded. getAd(place) returns
 * whatever is stored for that key, which outlives loadAd and destroy until remove drops it.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.HashMap;

public class FacebookNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAdListener {
    private Activity mActivity;
    private Context mContext;
    private boolean isLoaded = false;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private AdsProviderUnit mProviderUnit;
    /**
     * Keyed by the place id as text; a later load for the same place overwrites the earlier entry.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    /**
     * Lets callers store an entry directly, replacing any entry under the same key.
     */
    public void saveAd(String placeId, Object ad) {
        this.ads.put(placeId, ad);
    }

    @Override
    public Object getAd(String placeId) {
        return this.ads.get(placeId);
    }

    @Override
    public Object getAd() {
        // Returns null from the start of loadAd until the next onAdLoaded, and after destroy.
        return this.isLoaded ? this.mNativeAd : null;
    }

    @Override
    public void loadAd() {
        // Cleared first so that a stale ad is not handed out while the new load is running.
        this.isLoaded = false;
        if (this.mMediationContext != null) {
            this.mMediationContext.onStartLoad();
        }
        // Requires init to have run and destroy not to have been called since, because mNativeAd
        // is dereferenced without a check.
        this.mNativeAd.loadAd();
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        this.mMediationContext = mediationContext;
        this.mProviderUnit = providerUnit;
        this.mActivity = activity;
        this.mContext = context;
        this.mNativeAd = new NativeAd(this.mContext, this.mProviderUnit.getBlockId());
        this.mNativeAd.loadAd(this.mNativeAd.buildLoadAdConfig().withAdListener(this).build());
    }

    @Override
    public void init() {
        if (!(this.mContext == null || this.mActivity == null || this.mProviderUnit == null || this.mMediationContext == null)) {
            init(this.mContext, this.mActivity, this.mProviderUnit, this.mMediationContext);
        }
    }

    public void onAdLoaded(Ad ad) {
        if (this.mMediationContext != null) {
            // The loaded flag is set only when a mediation context exists; without one the ad
            // stays unavailable through getAd().
            this.isLoaded = true;
            this.mMediationContext.onSuccessLoad(this.mProviderUnit.getProviderTitle(), this.mProviderUnit.getBlockId());
            if (this.mMediationContext != null) {
                // What is stored is the Ad passed to this callback, looked up later through
                // getAd(place).
                this.ads.put(String.valueOf(this.mMediationContext.getPlaceId()), ad);
            }
        }
    }

    public void onMediaDownloaded(Ad ad) {
    }

    public void onError(Ad ad, AdError adError) {
        if (adError != null) {
            AdvertLogHelper.sendAdvertErrorsToMetrica(this.mMediationContext != null ? this.mMediationContext.getPlaceId() : null,
                    this.mProviderUnit, adError.getErrorMessage(), adError.getErrorCode());
        }
        if (this.mMediationContext != null) {
            this.mMediationContext.onErrorLoad();
        }
    }

    public void onAdClicked(Ad ad) {
        if (this.mProviderUnit != null) {
            // A click is reported to the mediation context and also sent as a click_on_ad metric
            // with placement id, provider id as text and block id.
            this.mMediationContext.onClicked(this.mProviderUnit.getProviderTitle(), this.mProviderUnit.getBlockId(), true);
            HashMap<String, Object> map = new HashMap<>();
            map.put("placement_id", this.mProviderUnit.getPlacementId());
            map.put("provider_id", String.valueOf(this.mProviderUnit.getProviderId()));
            map.put("block_id", this.mProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", map);
        }
    }

    public void onLoggingImpression(Ad ad) {
    }

    public void destroy() {
        // Only the held ad and the flag are dropped; entries in the place map stay until remove is
        // called.
        this.isLoaded = false;
        this.mNativeAd = null;
    }

    public void remove(String keyInStore) {
        // Removing a key that is absent leaves the map unchanged.
        if (this.ads != null) {
            this.ads.remove(keyInStore);
        }
    }
}
