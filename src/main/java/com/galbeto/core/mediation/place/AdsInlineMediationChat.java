/*
 * Places inline ads in a chat screen's container, choosing among several ad network adapters for
 * one placement. A single shared instance is set up with init, which keeps the container and
 * inflates a placeholder view; the base class picks a provider unit, and
 * setCurrentAdapterByProvider maps that unit to an adapter. After a successful load the ad is
 * shown at once: showAdvertByProvider turns the adapter's ad object into a view, puts either it or
 * the placeholder alone in the container, and reports the outcome to metrics. Load results also go
 * to an optional listener, and destroy drops the views tied to the screen.
 */
package com.galbeto.core.mediation.place;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.galbeto.core.R;
import com.galbeto.core.mediation.adapter.AdmobGraphicInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.AdmobNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.BigoBannerInlineAdapter;
import com.galbeto.core.mediation.adapter.BigoNativeInlineAdAdapter;
import com.galbeto.core.mediation.adapter.FacebookNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxGraphicBannerAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxNativeInlineBannerAdapter;
import com.galbeto.core.mediation.adapter.MintegralGraphicBannerAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MyTargetNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.UnityGraphicBannerAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.YandexNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.base.OnAdStateListener;
import com.galbeto.core.ui.ads.InlineAdFactory;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.android.gms.ads.AdView;
import com.mbridge.msdk.out.MBBannerView;
import com.unity3d.services.banners.BannerView;
import com.yandex.mobile.ads.nativeads.NativeAd;

import java.util.HashMap;
import java.util.List;

import sg.bigo.ads.api.BannerAd;

public class AdsInlineMediationChat extends AdsMediationBase implements IMediationPlaceable {

    /**
     * Created by getInstance and never cleared, so every screen shares this object, along with the
     * container, listener and placeholder from the latest init and setAdStateListener calls.
     */
    private static AdsInlineMediationChat mInstance;
    private OnAdStateListener mListener;
    /**
     * Slot that receives the ad or the placeholder; it is null before init and after destroy, and
     * then showAdvertByProvider returns the error code.
     */
    private ViewGroup mContainer;
    /**
     * Fallback view put in the slot when no ad view could be built; it is inflated with the
     * container as layout parent but not attached to it.
     */
    private View mPseudoAdView;
    private int mLastLoadedProviderId = 0;

    private AdsInlineMediationChat() {}

    @Override
    public void setAdStateListener(OnAdStateListener listener) {
        // Only one listener is kept: a new call replaces the old one, and null stops the
        // callbacks.
        mListener = listener;
    }

    @Override
    public String getPlaceId() {
        return Places.INLINE_NATIVE_CHAT.getId();
    }

    @Override
    public List<Integer> setAvailableProviders() {
        mAvailableProviders.clear();
        mAvailableProviders.add(Providers.YANDEX_NATIVE.getId());
        mAvailableProviders.add(Providers.MY_TARGET_NATIVE.getId());
        mAvailableProviders.add(Providers.ADMOB_NATIVE.getId());
        mAvailableProviders.add(Providers.ADMOB_BANNER.getId());
        mAvailableProviders.add(Providers.MAX_INLINE.getId());
        mAvailableProviders.add(Providers.MAX_NATIVE.getId());
        mAvailableProviders.add(Providers.MINTEGRAL_BANNER.getId());
        mAvailableProviders.add(Providers.UNITY_BANNER.getId());
        mAvailableProviders.add(Providers.BIGO_BANNER.getId());
        mAvailableProviders.add(Providers.BIGO_NATIVE.getId());
        return mAvailableProviders;
    }

    public static AdsInlineMediationChat getInstance() {
        // The first call creates the instance and every later call returns that same one.
        if (mInstance == null) mInstance = new AdsInlineMediationChat();
        return mInstance;
    }

    @Override
    public void init(Context context, BaseActivity baseActivity, ViewGroup container) {
        super.init(context, baseActivity);
        // The container is kept for showAdvertByProvider; a later init from another screen
        // replaces it.
        mContainer = container;
        // The placeholder is inflated once and reused on later init calls until destroy; it is
        // not attached here, only when a view is put into the slot.
        if (mPseudoAdView == null) {
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, mContainer, false);
        }
    }

    @Override
    public void showPseudoView(Context context, ViewGroup container) {
        // With no container there is nothing to fill, and the placeholder is left as it is.
        if (container == null) return;
        // Inflating here covers a call made before init, or after destroy has cleared the
        // placeholder.
        if (mPseudoAdView == null) {
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, container, false);
        }
        // The placeholder is one shared view, so clearing the container first keeps the slot to a
        // single child and detaches the placeholder if it already sits here; one left in another
        // container is taken out of it, since a view that still has a parent cannot be added again.
        container.removeAllViews();
        if (mPseudoAdView.getParent() != null)
            ((ViewGroup) mPseudoAdView.getParent()).removeView(mPseudoAdView);
        container.addView(mPseudoAdView);
    }

    @Override
    protected void setCurrentAdapterByProvider() {
        // Nothing is done when there is no provider info or no chosen unit, and the previous
        // adapter stays in place.
        if (mProvidersInfo.isEmpty() || mCurrentProviderUnit == null) return;
        AdsMediationBase.Providers provider = AdsMediationBase.Providers.getById(mCurrentProviderUnit.getProviderId());
        // The first six cases reuse each adapter's shared instance through getInstance, while the
        // last five build a new adapter on every call; an id outside these cases keeps the current
        // adapter.
        switch (provider) {
            case YANDEX_NATIVE:
                mCurrentAdsAdapter = YandexNativeInlineAdsMediationAdapter.getInstance();
                break;
            case MY_TARGET_NATIVE:
                mCurrentAdsAdapter = MyTargetNativeInlineAdsMediationAdapter.getInstance();
                break;
            case ADMOB_NATIVE:
                mCurrentAdsAdapter = AdmobNativeInlineAdsMediationAdapter.getInstance();
                break;
            case FACEBOOK_NATIVE:
                mCurrentAdsAdapter = FacebookNativeInlineAdsMediationAdapter.getInstance();
                break;
            case ADMOB_BANNER:
                mCurrentAdsAdapter = AdmobGraphicInlineAdsMediationAdapter.getInstance();
                break;
            case MAX_INLINE:
                mCurrentAdsAdapter = MaxGraphicBannerAdsMediationAdapter.getInstance();
                break;
            case MAX_NATIVE:
                mCurrentAdsAdapter = new MaxNativeInlineBannerAdapter();
                break;
            case MINTEGRAL_BANNER:
                mCurrentAdsAdapter = new MintegralGraphicBannerAdsMediationAdapter();
                break;
            case UNITY_BANNER:
                mCurrentAdsAdapter = new UnityGraphicBannerAdsMediationAdapter();
                break;
            case BIGO_BANNER:
                mCurrentAdsAdapter = new BigoBannerInlineAdapter();
                break;
            case BIGO_NATIVE:
                mCurrentAdsAdapter = new BigoNativeInlineAdAdapter();
                break;
            default:
                break;
        }
    }

    @Override
    public int showAdvertByProvider(String requestedPlacementId) {
        // Without a unit, a container or an adapter there is nothing to show, so the container is
        // not changed and no metric is sent.
        if (mCurrentProviderUnit == null || mContainer == null || mCurrentAdsAdapter == null)
            return CODE_SHOW_ERROR;
        View adView = null;
        AdsMediationBase.Providers provider = AdsMediationBase.Providers.getById(mCurrentProviderUnit.getProviderId());
        // Each case casts the adapter's ad object to that network's type, so the adapter chosen
        // above must match the unit's provider, or the cast throws ClassCastException.
        switch (provider) {
            case YANDEX_NATIVE: {
                NativeAd inlineAd = (NativeAd) mCurrentAdsAdapter.getAd();
                // A missing Yandex ad leaves adView null, so the code below puts the placeholder
                // in the slot and reports a failure; the My Target, AdMob native and AdMob banner
                // cases do the same.
                if (inlineAd == null) break;
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, inlineAd, mCurrentProviderUnit);
                break;
            }
            case MY_TARGET_NATIVE: {
                com.my.target.nativeads.NativeAd nativeAd = (com.my.target.nativeads.NativeAd) mCurrentAdsAdapter.getAd();
                if (nativeAd == null) break;
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, nativeAd, mCurrentProviderUnit);
                break;
            }
            case ADMOB_NATIVE: {
                com.google.android.gms.ads.nativead.NativeAd adMobNativeAd = (com.google.android.gms.ads.nativead.NativeAd) mCurrentAdsAdapter.getAd();
                if (adMobNativeAd == null) break;
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, adMobNativeAd, mCurrentProviderUnit);
                break;
            }
            case FACEBOOK_NATIVE: {
                com.facebook.ads.NativeAd nativeAd = (com.facebook.ads.NativeAd) mCurrentAdsAdapter.getAd();
                // Unlike the other native cases, a missing Facebook ad returns at once, so the
                // container keeps its current content and no failure event is sent.
                if (nativeAd == null) return CODE_SHOW_ERROR;
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, nativeAd, mCurrentProviderUnit);
                break;
            }
            case ADMOB_BANNER: {
                AdView adMobBanner = (AdView) mCurrentAdsAdapter.getAd();
                if (adMobBanner == null) break;
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, adMobBanner, mCurrentProviderUnit);
                break;
            }
            case MAX_INLINE: {
                // From here to the last case the ad object goes to the factory without a null
                // check, and the slot gets the placeholder only if the factory itself returns
                // null.
                MaxAdView maxAdView = (MaxAdView) mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, maxAdView, mCurrentProviderUnit);
                break;
            }
            case MAX_NATIVE: {
                MaxNativeAdView maxNativeAdView = (MaxNativeAdView) mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, maxNativeAdView, mCurrentProviderUnit);
                break;
            }
            case MINTEGRAL_BANNER: {
                MBBannerView mintegralBanner = (MBBannerView) mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, mintegralBanner, mCurrentProviderUnit);
                break;
            }
            case UNITY_BANNER: {
                BannerView banner = (BannerView) mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(provider, mContext, this.mContainer, banner, mCurrentProviderUnit);
                break;
            }
            case BIGO_BANNER: {
                BannerAd bigoAd = (BannerAd) mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(provider, mContext, mContainer, bigoAd, mCurrentProviderUnit);
                break;
            }
            case BIGO_NATIVE: {
                sg.bigo.ads.api.NativeAd bigoNativeAd = (sg.bigo.ads.api.NativeAd) mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(provider, mContext, mContainer, bigoNativeAd, mCurrentProviderUnit);
                break;
            }
            default:
                // Providers outside the handled set return before the container is touched.
                return CODE_SHOW_ERROR;
        }


        if (mContainer != null) {
            // Clearing first leaves the slot with a single child: the new ad view or the
            // placeholder.
            mContainer.removeAllViews();
            // removeAllViews has already detached the placeholder if it was in this container;
            // this step also takes it out of another container, such as one filled by
            // showPseudoView, because a view that still has a parent cannot be added again.
            if (adView == null && mPseudoAdView.getParent() != null)
                ((ViewGroup) mPseudoAdView.getParent()).removeView(mPseudoAdView);
            mContainer.addView(adView == null ? mPseudoAdView : adView);
        }

        // - апдейт статуса
        if (adView == null) {
            if (mCurrentProviderUnit != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                // The provider id is sent as text, so an id of 7 is sent as "7".
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                params.put("block_id", mCurrentProviderUnit.getBlockId());
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", params);
            }
            return CODE_SHOW_ERROR;
        } else {
            if (mCurrentProviderUnit != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                params.put("block_id", mCurrentProviderUnit.getBlockId());
                // The success event carries the same three ids as the failure event, so the two
                // can be compared per unit.
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_ok", params);
                // onDisplayed runs only after a real ad view has been put in the slot, and it
                // receives the placement id the caller passed in.
                onDisplayed(requestedPlacementId);
            }
            return CODE_SHOW_SUCCESS;
        }
    }



    private String getAdvertKey() {
        return "adv" + getPlaceId();
    }



    /*----------------------------LISTENERS--------------------------------------------------------------- */

    @Override
    public void onErrorLoad() {
        // The base handler runs first; then the listener, if one is set, is told that this
        // placement failed, under its getPlaceNamed label.
        super.onErrorLoad();
        if (mListener != null) mListener.onProviderFailed(getPlaceNamed());
    }

    @Override
    public void onSuccessLoad(String impressionNetworkName, String impressionUnitPlacementId) {
        super.onSuccessLoad(impressionNetworkName, impressionUnitPlacementId);
        if (mListener != null) mListener.onSuccessLoad(getPlaceNamed());
        // Besides the listener callback, a status event marks this placement as loaded before the
        // ad is shown.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "loaded");

        // сразу показываем загруженную рекламу
        showAdvert("");
    }


    @Override
    public boolean isAdLoaded() {
        // Delegates to the loaded flag inherited from the base class.
        return isLoaded();
    }

    /**
     * The container link, the placeholder and the last provider id are reset; the singleton and
     * listener stay. showAdvertByProvider returns 0 until init supplies a container again, and
     * that init inflates a new placeholder for its own screen.
     */
    @Override
    public void destroy() {
        mContainer = null;
        mPseudoAdView = null;
        mLastLoadedProviderId = 0;
    }

    @Override
    public String getPlaceNamed() {
        // Label used in the listener callbacks and the update_ad_status event, separate from the
        // id returned by getPlaceId.
        return "inline-nativ-chat";
    }
}
