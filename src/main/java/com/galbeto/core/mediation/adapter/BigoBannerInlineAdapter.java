/*
 * Loads one large banner from the Bigo ads SDK for a single provider unit and passes its load,
 * error, impression, click and open callbacks to the mediation context. The four-argument init
 * stores the collaborators. loadAd must come after it, because it reads the provider unit's block
 * id to build the request and registers this object as load listener. On success the banner is
 * kept both as the current ad and in the ads map under the placement id. This object is then
 * attached as the banner's interaction listener, so later impressions and clicks reach the
 * mediation context and metrics.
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

import java.util.HashMap;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.AdSize;
import sg.bigo.ads.api.BannerAd;
import sg.bigo.ads.api.BannerAdLoader;
import sg.bigo.ads.api.BannerAdRequest;

public class BigoBannerInlineAdapter implements AdsMediationAdapter, AdLoadListener<BannerAd>,
        AdInteractionListener {

    private AdsMediationBase mMediationContext;
    private Activity mActivity;
    /**
     * Stays null until the four-argument init runs; loadAd then reports a load error immediately
     * instead of sending a request.
     */
    private Context mContext;
    private AdsProviderUnit mProviderUnit;

    private BannerAd ad;

    /**
     * Guards getAd(): cleared at the start of every loadAd and set in onAdLoaded, so a caller
     * asking while a request is pending gets null rather than the previous banner.
     */
    private boolean isLoaded = false;

    /**
     * Loaded ads keyed by String.valueOf of the mediation context's place id; getAd(String) reads
     * it and saveAd lets callers add entries under any key.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String id, Object ad) {
        ads.put(id, ad);
    }

    @Override
    public void init() {
        // Only writes the stored values back onto themselves when all four are present, so calling
        // it before the four-argument init does nothing.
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
        // Reset before anything else, so getAd() cannot return the old banner during the new
        // request.
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        // With no context no request is built, and the mediation context is told at once that
        // loading failed, so it is not left waiting for a callback.
        if (mContext != null) {

            BannerAdRequest adRequest = new BannerAdRequest.Builder()
                    .withSlotId(mProviderUnit.getBlockId())
                    // Banner size.
                    .withAdSizes(AdSize.LARGE_BANNER)
                    .build();

            BannerAdLoader bannerAdLoader = new BannerAdLoader.Builder()
                    .withAdLoadListener(this)
                    .build();

            // The result comes back asynchronously through onAdLoaded or onError on this object.
            bannerAdLoader.loadAd(adRequest);

        } else {
            if (mMediationContext != null) {
                mMediationContext.onErrorLoad();
            }
        }
    }

    @Override
    public BannerAd getAd() {
        if (!isLoaded) {
            return null;
        }
        return ad;
    }

    @Override
    public Object getAd(String placeId) {
        return ads.get(placeId);
    }

    @Override
    public void onAdError(AdError adError) {
        //Error
        if (mProviderUnit != null) {
            // The place id is null when there is no mediation context; the error is still logged
            // as long as a provider unit exists.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adError.getMessage(), adError.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }


    @Override
    public void onAdImpression() {
        mMediationContext.onWatched(mProviderUnit);
    }

    @Override
    public void onAdClicked() {
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), false);
        // The mediation context gets the click with false as third argument, then a separate
        // click_on_ad metrics event is sent.
        onClickStat();
    }

    private void onClickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        // Provider id is converted to a string; placement and block ids go in as the unit returns
        // them.
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onOpen();
        mMediationContext.onShown();
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onError(AdError adError) {
        if (adError != null) {
            // Load failures log only when the error object is non-null, then tell the mediation
            // context that display failed and that loading failed, in that order.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adError.getMessage(), adError.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onDisplayFailed();
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdLoaded(BannerAd bannerAd) {
        // The flag is set even without a mediation context, but the banner is then not stored, so
        // getAd() returns whatever ad already held (null if nothing loaded before).
        isLoaded = true;
        if (mMediationContext == null) {
            return;
        }
        this.ad = bannerAd;
        ads.put(String.valueOf(mMediationContext.getPlaceId()), bannerAd);
        // Attaching the listener here is what routes later impressions, clicks and opens into this
        // adapter.
        ad.setAdInteractionListener(this);
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    /**
     * Always returns null for this adapter.
     */
    public Object getHiddenAd() {
        return null;
    }
}
