/*
 * Connects a Unity Ads banner to the mediation layer. init stores the activity, provider unit and
 * mediation context, and loadAd later reads them to build a BannerView with this adapter as its
 * listener. If the SDK is already initialized, the banner loads on the main thread; otherwise SDK
 * initialization starts instead. The banner callbacks then report load success, clicks and
 * failures to the stored mediation context.
 */
package com.galbeto.core.mediation.adapter

import android.app.Activity
import android.content.Context
import com.galbeto.core.mediation.base.AdsMediationAdapter
import com.galbeto.core.mediation.base.AdsMediationBase
import com.galbeto.core.mediation.model.AdsProviderUnit
import com.galbeto.core.utils.AdvertLogHelper
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Unity Graphic Banner Ads Mediation Adapter
 */
class UnityGraphicBannerAdsMediationAdapter :
    AdsMediationAdapter,
    BannerView.IListener {

    internal var mediationContext: AdsMediationBase? = null
    private var activity: Activity? = null
    private var providerUnit: AdsProviderUnit? = null
    internal var bannerView: BannerView? = null

    /**
     * Must run before loadAd, because the BannerView and every report read these three fields.
     */
    override fun init(
        context: Context,
        activity: Activity,
        providerUnit: AdsProviderUnit,
        mediationContext: AdsMediationBase
    ) {
        this.providerUnit = providerUnit
        this.mediationContext = mediationContext
        this.activity = activity
    }

    override fun init() {
        // unused
    }

    override fun loadAd() {
        mediationContext?.onStartLoad()
        // Each call builds a new BannerView, which replaces the one that getAd returns.
        bannerView = BannerView(activity, providerUnit?.blockId, UnityBannerSize(-1, 50))
        bannerView?.listener = this
        if (UnityAds.isInitialized()) {
            CoroutineScope(Dispatchers.Main).launch {
                bannerView?.load()
            }
        } else {
            // This branch only starts SDK initialization and never calls load itself; the adapter
            // is passed to UnityAdsInitListener.
            CoroutineScope(Dispatchers.Main).launch {
                UnityAds.initialize(
                    activity, gameId, false, UnityAdsInitListener(this@UnityGraphicBannerAdsMediationAdapter)
                )
            }
        }
    }

    override fun getAd(): BannerView? {
        return bannerView
    }

    /**
     * placeId is ignored. Both overloads return the latest banner, or null until loadAd has run.
     */
    override fun getAd(placeId: String): BannerView? {
        return bannerView
    }

    override fun onBannerLoaded(bannerAdView: BannerView?) {
        mediationContext?.onSuccessLoad(providerUnit?.providerTitle, providerUnit?.blockId)
        // Success is reported first, and then the banner is counted as watched when it loads, not
        // when it is shown.
        mediationContext?.onWatched(providerUnit)
    }

    override fun onBannerClick(bannerAdView: BannerView?) {
        mediationContext?.onClicked(providerUnit?.providerTitle, providerUnit?.blockId, true)
    }

    override fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?) {
        AdvertLogHelper.sendAdvertErrorsToStatistics(
            mediationContext?.placeId,
            providerUnit,
            errorInfo?.errorMessage,
            errorInfo?.errorCode?.ordinal ?: -1
        )
        mediationContext?.onErrorLoad()
    }

    override fun onBannerLeftApplication(bannerAdView: BannerView?) {
        // unused
    }

    override fun onBannerShown(bannerAdView: BannerView?) {
        // unused
    }

    companion object {
        private const val gameId = "YOUR_UNITY_GAME_ID"
    }
}
