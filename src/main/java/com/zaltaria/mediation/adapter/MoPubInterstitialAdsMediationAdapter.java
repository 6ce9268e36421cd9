/*
 * Adapts a MoPub interstitial to the mediation interface. init stores the provider unit, activity
 * and mediation context, creates a MoPubInterstitial for the unit's block id and listens to it.
 * loadAd signals the start of loading and calls load on that same object. Load, failure, show,
 * click and dismiss callbacks are passed to the context, to AdMediationProvider status events and
 * to MetricaManager, and clicks and loads also go through MopubImpressionDataProvider. Dismissal
 * destroys the interstitial. Because loadAd never recreates it, a fresh one only comes from
 * calling init again, for example the no-arg init, which rebuilds it from the stored values.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.mediation.MopubImpressionDataProvider;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.HashMap;

public class MoPubInterstitialAdsMediationAdapter implements AdsMediationAdapter, MoPubInterstitial.InterstitialAdListener {
    protected HashMap<String, Object> ads = new HashMap<>();
    private MoPubInterstitial moPubInterstitial;
    private AdsMediationBase mMediationContext;
    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;

    @Override
    public MoPubInterstitial getAd() {
        return moPubInterstitial;
    }

    @Override
    public Object getAd(String key) {
        return moPubInterstitial;
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null)
            mMediationContext.onStartLoad();
        // Requires init to have run first, because moPubInterstitial is only created there.
        moPubInterstitial.load();
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        mMediationContext = mediationContext;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
        moPubInterstitial = new MoPubInterstitial(activity, providerUnit.getBlockId());
        moPubInterstitial.setInterstitialAdListener(this);
    }

    @Override
    public void init() {
        // Does nothing unless a previous four-argument init stored every value. Otherwise it
        // replaces the current interstitial with a new one.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // The impression is registered before the context check, so impression data is tracked
        // even without a mediation context. The provider reads the place id as a number.
        MopubImpressionDataProvider.getInstance().registerForImpression(String.valueOf(getPlaceId()), mProviderUnit.getBlockId(), null);
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (errorCode != null) {
            // The error code object itself is passed to the logger, not a message string.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, errorCode);
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (mMediationContext == null) return;
        // Only onShown is signalled here; this listener has no separate open step.
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        // Without a provider unit neither the click tracker nor the metric is sent, because both
        // need its ids.
        if (mProviderUnit == null) return;
        // Uses the same place id that onInterstitialLoaded registered the impression under, so the
        // click matches that impression.
        MopubImpressionDataProvider.getInstance().sendAdClickToPNDTracker(getPlaceId(), mProviderUnit.getBlockId());
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    /**
     * The placement id when it is an integer, else the mediation context's place id (0 without
     * one), as the other adapters report it.
     */
    private int getPlaceId() {
        int placeId = mMediationContext != null ? mMediationContext.getPlaceId() : 0;
        // Placement "7" gives 7. Placement "main" with a context whose place id is 3 gives 3, and
        // with no context it gives 0.
        try { placeId = Integer.parseInt(mProviderUnit.getPlacementId()); } catch (Exception ignored) {}
        return placeId;
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (moPubInterstitial != null) {
            // Destroyed before the events are sent; any later load needs init to build a new
            // interstitial.
            moPubInterstitial.destroy();
        }
        if (mMediationContext != null)
            AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
        HashMap<String, Object> params = new HashMap<>();
        // Unlike the click handler, this does not check mProviderUnit for null, so it relies on
        // init having run.
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
    }
}
