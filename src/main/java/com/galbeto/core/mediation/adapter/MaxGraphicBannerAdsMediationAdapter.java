/*
 * Shows an AppLovin MAX adaptive banner for one provider unit, optionally asking Amazon for a bid
 * first, and reports load, display, click and revenue events to the mediation context and
 * analytics. The four-argument init only stores the context, activity, provider unit and mediation
 * context, so it must run before loadAd, which reads them. Each loadAd throws away the previous
 * view, builds a new one and makes this adapter its ad and revenue listener, and getAd hands that
 * view out. Revenue callbacks update the unit's predicted revenue, tell the mediation context the
 * ad was watched, and log an impression to Firebase and Facebook.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class MaxGraphicBannerAdsMediationAdapter implements AdsMediationAdapter, MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Shared instance handed out by getInstance, created on its first call.
     */
    private static MaxGraphicBannerAdsMediationAdapter mInstance;

    /**
     * Current banner view. It is replaced on every loadAd, so a view taken from getAd before a
     * reload no longer has listeners.
     */
    private MaxAdView maxAdView;
    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;
    private Activity mActivity;
    private Context mContext;

    public static MaxGraphicBannerAdsMediationAdapter getInstance() {
        if (mInstance == null) mInstance = new MaxGraphicBannerAdsMediationAdapter();
        return mInstance;
    }

    @Override
    public void init() {
        // Re-applies the stored values. It does nothing until the four-argument init has run with
        // all four arguments non-null.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        // Only stores references. The banner view itself is built later, in loadAd.
        mMediationContext = mediationContext;
        mProviderUnit = providerUnit;
        mActivity = activity;
        mContext = context;
    }

    @Override
    public void loadAd() {
        // The mediation context hears of the start before any view exists, so it is told even if
        // building the view fails.
        if (mMediationContext != null) mMediationContext.onStartLoad();

        // Detaching the listeners stops late callbacks from the old view reaching this adapter and
        // the mediation context.
        if (maxAdView != null) {
            maxAdView.setListener(null);
            maxAdView.setRevenueListener(null);
            maxAdView = null;
        }

        maxAdView = new MaxAdView(mProviderUnit.getBlockId(), mActivity);

        // The adaptive height comes in dp and is converted to pixels for the layout. For example,
        // 50 dp on a screen with density 2 gives 100 px.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(mActivity, height);

        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
        // Makes MAX serve an adaptive banner, matching the adaptive height used for the layout
        // above.
        maxAdView.setExtraParameter("adaptive_banner", "true");
        // Set background or background color for banners to whatever is appropriate for our app (format is ARGB)
        maxAdView.setBackgroundColor(mActivity.getResources().getColor(R.color.sm_white));
        // With auto refresh stopped, a new banner arrives only when loadAd is called again.
        maxAdView.stopAutoRefresh();

        maxAdView.setListener(this);
        maxAdView.setRevenueListener(this);

        // Amazon is asked for a bid before MAX loads. Both success and failure pass their result
        // as a local extra and then start the MAX load, so the load happens once either way. A bid
        // that answers after a newer loadAd belongs to a dropped view and is ignored.
        if (mProviderUnit.getAmazonPlacementId() != null && !mProviderUnit.getAmazonPlacementId().isEmpty()) {
            final MaxAdView bidView = maxAdView;
            // The Amazon bid uses the fixed banner size, not the adaptive height used for the
            // layout.
            AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getSize();

            DTBAdSize bannerAdSize = new DTBAdSize(
                    size.getWidth(),
                    size.getHeight(),
                    mProviderUnit.getAmazonPlacementId());

            // Marks the bid as meant for MAX mediation; the request uses the application context,
            // not the activity.
            DTBAdNetworkInfo adNetworkInfo = new DTBAdNetworkInfo(ApsAdNetwork.MAX);
            DTBAdRequest loader = new DTBAdRequest(CoreApp.getAppContext(), adNetworkInfo);
            loader.setSizes(bannerAdSize);
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    if (bidView != maxAdView) return;
                    maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    maxAdView.loadAd();
                }

                @Override
                public void onSuccess(final DTBAdResponse dtbAdResponse) {
                    if (bidView != maxAdView) return;
                    maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    maxAdView.loadAd();
                }
            });
        } else {
            // With no Amazon placement id, MAX loads at once with no bid extras.
            maxAdView.loadAd();
        }
    }

    @Override
    public Object getAd() {
        // Both getAd overloads ignore the place id and return the current view, or null before the
        // first loadAd.
        return maxAdView;
    }

    @Override
    public Object getAd(String placeId) {
        return maxAdView;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (mMediationContext == null) return;

        // The block id passed on depends on which network won, as resolved by getMaxBlockId.
        mMediationContext.onSuccessLoad(ad.getNetworkName(), getMaxBlockId(ad));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (mMediationContext == null) return;

        mMediationContext.onOpen();
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {
        // The ad's revenue and precision are recorded on the unit before the click is reported, so
        // the click carries the latest estimate.
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));
        mMediationContext.onClicked(ad.getNetworkName(), getMaxBlockId(ad), false);
        onClickStat();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Errors reach statistics even without a mediation context; the place id is then null.
        if (error != null) {
            AdvertLogHelper.sendAdvertErrorsToStatistics(
                    mMediationContext != null ? mMediationContext.getPlaceId() : null,
                    mProviderUnit,
                    error.getMessage(),
                    error.getCode()
            );
        }
        if (mMediationContext == null) return;

        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (error != null) {
            AdvertLogHelper.sendAdvertErrorsToStatistics(
                    mMediationContext != null ? mMediationContext.getPlaceId() : null,
                    mProviderUnit,
                    error.getMessage(),
                    error.getCode()
            );
        }
        if (mMediationContext == null) return;

        // A display failure is reported to the context both as a display failure and as a load
        // error.
        mMediationContext.onDisplayFailed();
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Stores the paid revenue on the unit before onWatched, so the context receives the
        // updated values.
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));
        mMediationContext.onWatched(mProviderUnit);

        Bundle extras = new Bundle();
        extras.putString("ad_platform", "appLovin");
        extras.putString("ad_source", ad.getNetworkName());
        extras.putString("ad_format", ad.getFormat().getLabel());
        // For AppLovin's own demand the MAX ad unit id is logged; any other network logs its own
        // placement. The names are compared ignoring case, so "applovin" also matches.
        extras.putString("ad_unit_name", ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE")
                || ad.getNetworkName().equalsIgnoreCase("Applovin")
                ? ad.getAdUnitId() : ad.getNetworkPlacement());
        extras.putDouble("value", ad.getRevenue()); // Passing USD revenue
        extras.putString("currency", "USD"); // All AppLovin revenue is sent in USD
        FirebaseAnalytics.getInstance(mContext).logEvent("ad_impression", extras);

        Bundle extras2 = new Bundle();
        extras2.putString("fb_currency", "USD");
        extras2.putString("ad_type", "banner");
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent("AdImpression", ad.getRevenue(), extras2);
    }

    /**
     * Picks the block id in three cases. AppLovin exchange or AppLovin gives the MAX ad unit id. A
     * name containing "amazon" in any case, such as "AMAZON_X", gives the unit's Amazon placement
     * id. Anything else gives the network's own placement.
     */
    private String getMaxBlockId(MaxAd ad) {
        String blockId;
        if (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE")
                || ad.getNetworkName().equalsIgnoreCase("Applovin")) {
            blockId = ad.getAdUnitId();
        } else if (ad.getNetworkName().toLowerCase().contains("amazon")) {
            blockId = mProviderUnit.getAmazonPlacementId();
        } else
            blockId = ad.getNetworkPlacement();
        return blockId;
    }

    /**
     * Sends a click_on_ad event to SnowPlow under ADS_NEW. It carries the unit's placement,
     * provider and block ids, and the provider id is converted to a String.
     */
    private void onClickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "click_on_ad", params);
    }
}
