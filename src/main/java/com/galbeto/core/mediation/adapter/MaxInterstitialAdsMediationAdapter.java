/*
 * Wraps a MAX interstitial for one provider unit and forwards its load, display, close, click and
 * revenue events to the mediation context and to statistics. The four-argument init builds the
 * interstitial right away. It makes this adapter its ad and revenue listener, attaches place,
 * placement, provider and content-mapping local extras, and creates a main-looper handler. loadAd
 * must come after init because it uses both. loadAd may first ask Amazon for a bid and then posts
 * the MAX load through the handler. Closing and clicking send SnowPlow events, and paid revenue is
 * logged to Firebase and Facebook.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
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

public class MaxInterstitialAdsMediationAdapter implements AdsMediationAdapter, MaxAdListener, MaxAdRevenueListener {

    /**
     * Built in init and reused for every later loadAd until init runs again.
     */
    private MaxInterstitialAd maxInterstitialAd;
    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;
    private Activity mActivity;
    private Context mContext;
    /**
     * Every MAX load is posted through this main-looper handler, so the load runs on the main
     * thread whichever thread the Amazon callback uses.
     */
    private Handler mHandler;

    @Override
    public void init() {
        // Rebuilds the interstitial from the stored values. It does nothing until the
        // four-argument init has run with all four arguments non-null.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        mMediationContext = mediationContext;
        mProviderUnit = providerUnit;
        mActivity = activity;
        mContext = context;

        // Each call creates a fresh interstitial, so calling init again drops the earlier ad
        // object and anything it had loaded.
        maxInterstitialAd = new MaxInterstitialAd(providerUnit.getBlockId(), activity);
        maxInterstitialAd.setListener(this);
        maxInterstitialAd.setRevenueListener(this);
        // Numeric ids are converted to Strings before being attached as local extras; the extras
        // stay on the ad for every later load.
        maxInterstitialAd.setLocalExtraParameter("place_id", String.valueOf(mediationContext.getPlaceId()));
        maxInterstitialAd.setLocalExtraParameter("placement", mediationContext.getPlaceNamed());
        maxInterstitialAd.setLocalExtraParameter("provider_id", String.valueOf(providerUnit.getProviderId()));
        // The mediation context's content-mapping UUIDs are passed to MAX under the
        // neighbouring-content URL key.
        maxInterstitialAd.setLocalExtraParameter("google_neighbouring_content_url_strings", mMediationContext.getContentMappingUUIDs());

        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void loadAd() {
        Log.d("AD_SHOW_loadAd", "Place: " + mMediationContext.getPlaceId() + " / " + mMediationContext.getPlaceNamed());
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // An Amazon bid is requested only when the unit has a non-empty Amazon placement id.
        if (mProviderUnit.getAmazonPlacementId() != null && !mProviderUnit.getAmazonPlacementId().isEmpty()) {
            DTBAdNetworkInfo adNetworkInfo = new DTBAdNetworkInfo(ApsAdNetwork.MAX);
            DTBAdRequest loader = new DTBAdRequest(CoreApp.getAppContext(), adNetworkInfo);
            // The interstitial size is keyed only by the placement id and has no width or height.
            loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(mProviderUnit.getAmazonPlacementId()));

            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(final DTBAdResponse dtbAdResponse) {
                    // The bid result is attached before the load is posted, so that load carries
                    // it. Success and failure each trigger exactly one load.
                    maxInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mHandler.post(() -> maxInterstitialAd.loadAd());
                }

                @Override
                public void onFailure(final AdError adError) {
                    maxInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    mHandler.post(() -> maxInterstitialAd.loadAd());
                }
            });
        } else {
            // Without an Amazon placement the load is still posted rather than run directly,
            // keeping it on the main thread.
            mHandler.post(() -> maxInterstitialAd.loadAd());
        }
    }

    @Override
    public Object getAd() {
        // Both getAd overloads ignore the place id and return the same interstitial, or null
        // before init.
        return maxInterstitialAd;
    }

    @Override
    public Object getAd(String placeId) {
        return maxInterstitialAd;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (mMediationContext == null) return;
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
        // Closing reports a "closed" status and then sends click_close_btn to SnowPlow with the
        // unit's placement, provider and block ids.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "click_close_btn", params);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        // The click statistic is sent before the mediation context hears of the click.
        onClickStat();
        mMediationContext.onClicked(ad.getNetworkName(), getMaxBlockId(ad), false);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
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
    public void onAdRevenuePaid(MaxAd ad) {
        // Stores the paid revenue and its precision on the unit before onWatched, so the context
        // sees the updated values.
        mProviderUnit.setPredictedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredictedRevenue(String.valueOf(ad.getRevenue()));
        mMediationContext.onWatched(mProviderUnit);

        Bundle extras = new Bundle();
        extras.putString("ad_platform", "appLovin");
        extras.putString("ad_source", ad.getNetworkName());
        extras.putString("ad_format", ad.getFormat().getLabel());
        // For AppLovin's own demand the MAX ad unit id is logged; any other network logs its own
        // placement. The names are compared ignoring case.
        extras.putString("ad_unit_name", ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE")
                || ad.getNetworkName().equalsIgnoreCase("Applovin")
                ? ad.getAdUnitId() : ad.getNetworkPlacement());
        extras.putDouble("value", ad.getRevenue()); // Passing USD revenue
        extras.putString("currency", "USD"); // All AppLovin revenue is sent in USD
        FirebaseAnalytics.getInstance(mContext).logEvent("ad_impression", extras);

        Bundle extras2 = new Bundle();
        extras2.putString("fb_currency", "USD");
        // The Facebook event tags the impression as an interstitial and passes the revenue as the
        // event's value.
        extras2.putString("ad_type", "interstitial");
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent("AdImpression", ad.getRevenue(), extras2);
    }

    /**
     * Sends a click_on_ad event to SnowPlow under ADS_NEW with the unit's placement, provider and
     * block ids.
     */
    private void onClickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "click_on_ad", params);
    }

    /**
     * Picks the block id in three cases. AppLovin exchange or AppLovin gives the MAX ad unit id. A
     * network name containing "amazon" in any case gives the unit's Amazon placement id. Anything
     * else gives the network's own placement.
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
}
