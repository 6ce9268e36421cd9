/*
 * Wraps an AppLovin MAX adaptive banner view as a mediation adapter with a lazily created shared
 * instance. init stores the context, activity, unit and base, then builds the MaxAdView: full
 * width, adaptive banner height converted to pixels, white background, auto-refresh stopped, and
 * this object as both ad and revenue listener. Unlike the Facebook adapters, init does not load.
 * loadAd tells the base loading has started and asks the view for an ad, so each new banner comes
 * from an explicit loadAd call. Callbacks feed the base (success, error on load or display, open
 * and shown on display), clicks send a metric, and paid revenue goes to PNDTracker and Statistic.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cloud.itpub.api.PNDTracker;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zaltaria.R;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class MaxGraphicBannerAdsMediationAdapter implements AdsMediationAdapter, MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Held statically once getInstance creates it; each init overwrites the fields, so callbacks
     * use the unit and base from the most recent init.
     */
    private static MaxGraphicBannerAdsMediationAdapter mInstance = null;
    private MaxAdView maxAdView;
    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;

    public static MaxGraphicBannerAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new MaxGraphicBannerAdsMediationAdapter();
        }
        return mInstance;
    }

    @Override
    public void init() {
        // Rebuilds the view from the stored fields, replacing the one getAd returned earlier; does
        // nothing until the four-argument init has run.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase base) {
        mMediationContext = base;
        mProviderUnit = unit;
        mActivity = activity;
        mContext = context;

        // The unit's block id is used as the MAX ad unit id, and the view is built on the activity
        // rather than on mContext.
        maxAdView = new MaxAdView(mProviderUnit.getBlockId(), mActivity);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The adaptive height is given in dp and is converted to pixels for the layout params; the
        // width fills the parent.
        int height = AppLovinSdkUtils.dpToPx(mActivity, MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight());
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // Requests an adaptive banner from MAX, matching the adaptive height set above.
        maxAdView.setExtraParameter("adaptive_banner", "true");
        maxAdView.setBackgroundColor(mActivity.getResources().getColor(R.color.sm_white));
        // With auto-refresh stopped, the banner changes only when loadAd is called.
        maxAdView.stopAutoRefresh();

        maxAdView.setListener(this);
        maxAdView.setRevenueListener(this);
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Requires init to have created the view.
        maxAdView.loadAd();
    }

    @Override
    public Object getAd() {
        return maxAdView;
    }

    /**
     * Every name maps to the one banner view.
     */
    @Override
    public Object getAd(String name) {
        return maxAdView;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        if (mMediationContext == null) return;
        // For the base, a display counts as both opening and showing.
        mMediationContext.onOpen();
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    /**
     * Hiding is neither reported to the base nor tracked.
     */
    @Override
    public void onAdHidden(MaxAd maxAd) {
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        onClickStat();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        if (error != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // A display failure reaches the base through the same onErrorLoad as a load failure.
        if (error != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

        // Defaults to the base's place id (0 without a base). The unit's placement id replaces it
        // only if it parses as an int, e.g. "123" gives 123; a non-numeric id keeps the default.
        int placementId = mMediationContext != null ? mMediationContext.getPlaceId() : 0;
        try {
            placementId = Integer.parseInt(mProviderUnit.getPlacementId());
        } catch (Exception ignored) {
        }
        // PNDTracker gets the revenue, cast from double to float with an empty precision, only
        // when a base is set; the advert_view event below is sent either way.
        if (mMediationContext != null) {

            // AppLovin's own networks are reported by ad unit id, the others by network placement
            PNDTracker.getInstance().logAd(placementId, ad.getNetworkName(),
                    ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")
                            ? ad.getAdUnitId()
                            : ad.getNetworkPlacement(), (float) ad.getRevenue(), "", null);
        }
        // The view event is sent on each paid-revenue callback rather than on display, with the
        // placement and block ids as the unit returns them.
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "advert_view");
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("block_id", mProviderUnit.getBlockId());
        Statistic.getInstance().addEventV3(params);
    }

    private void onClickStat() {
        // The click metric sends the provider id as a string and uses the same keys and event
        // names as the Facebook native adapters' click events.
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }


}
