/*
 * Loads and shows inline native or banner ads in a host container for the bottom inline placement,
 * through one shared instance. init must run first: it supplies the context, activity and
 * container, and it inflates a placeholder view once. setCurrentAdapterByProvider maps the base
 * class's current provider unit to an adapter singleton. When that adapter reports a load,
 * onSuccessLoad notifies the listener, sends a "loaded" status event and calls showAdvert.
 * showAdvertByProvider casts the adapter's ad to that provider's SDK type and builds a view with
 * InlineAdFactory. It puts that view (or the placeholder) in the container and sends a show-ok or
 * preload-fail metric.
 */
package com.zaltaria.mediation.place;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.adapter.AdmobNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.FacebookNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MaxGraphicBannerAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MoPubNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MyTargetNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.adapter.YandexNativeInlineAdsMediationAdapter;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.base.OnAdStateListener;
import com.zaltaria.ui.ads.InlineAdFactory;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.HashMap;
import java.util.List;

public class AdsInlineMediationFeed extends AdsMediationBase implements IMediationPlaceable {

	/**
	 * Created on the first getInstance call and never cleared in this class, so every caller
	 * shares one container, listener and placeholder.
	 */
	private static AdsInlineMediationFeed mInstance;
	/**
	 * Set by init and set to null by destroy; while it is null, showAdvertByProvider returns
	 * CODE_SHOW_ERROR before touching any view.
	 */
	private ViewGroup mContainer;
	private OnAdStateListener mListener;
	private int mLastLoadedProviderId = 0;
	/**
	 * Inflated on the first init only and reused after that, even when init later passes a
	 * different container.
	 */
	private View mPseudoAdView;

	@Override
	public void setAdStateListener(OnAdStateListener listener){
		mListener = listener;
	};

	@Override
	public int getPlaceId() {
		// Reads IHappy.isInternational on every call, so the id (and the key built from it)
		// follows that flag at call time rather than at creation.
		return IHappy.isInternational() ? Places.INLINE_BOTTOM_INTERNATIONAL.getId() : Places.INLINE_BOTTOM.getId();
	}

	@Override
	public List<Integer> setAvailableProviders() {
		// Clearing first means repeated calls rebuild the same five ids in this order instead of
		// adding duplicates.
		mAvailableProviders.clear();
		mAvailableProviders.add(Providers.YANDEX_NATIVE.getId());
		mAvailableProviders.add(Providers.MY_TARGET_NATIVE.getId());
		mAvailableProviders.add(Providers.ADMOB_NATIVE.getId());
		mAvailableProviders.add(Providers.MAX_INLINE.getId());
		mAvailableProviders.add(Providers.MAX_NATIVE.getId());
		return mAvailableProviders;
	}

	private AdsInlineMediationFeed() { }

	/**
	 * Lazy and unsynchronized, so the first call is expected to come from a single thread.
	 */
	public static AdsInlineMediationFeed getInstance() {
		if (mInstance == null) {
			mInstance = new AdsInlineMediationFeed();
		}
		return mInstance;
	}

	public void init(final Context context, final BaseActivity activity, ViewGroup container) {
        // The base init runs before the container is stored, so the base has its context and
        // activity before anything here uses them.
        super.init(context, activity);
        mContainer = container;
        if (mPseudoAdView == null) {
            // The container is passed only so the placeholder gets matching layout params;
            // attachToRoot is false, so it is added to the container only by showAdvertByProvider.
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, mContainer, false);
        }
	}

	@Override
	protected void setCurrentAdapterByProvider() {
		// With no provider info or no current unit, the previous adapter is kept. A provider with
		// no case here leaves no adapter, so nothing is loaded for its unit.
		if (!mProvidersInfo.isEmpty() && mCurrentProviderUnit != null) {
			Providers currentProvider =
				Providers.getById(mCurrentProviderUnit.getProviderId());
			switch (currentProvider) {
				case YANDEX_NATIVE:
					mCurrentAdsAdapter = YandexNativeInlineAdsMediationAdapter.getInstance();
					break;
				case MY_TARGET_NATIVE:
					mCurrentAdsAdapter = MyTargetNativeInlineAdsMediationAdapter.getInstance();
					break;
				case ADMOB_NATIVE:
					mCurrentAdsAdapter = AdmobNativeInlineAdsMediationAdapter.getInstance();
					break;
                case MOPUB:
                    mCurrentAdsAdapter = MoPubNativeInlineAdsMediationAdapter.getInstance();
                    break;
				case FACEBOOK_NATIVE:
					mCurrentAdsAdapter = FacebookNativeInlineAdsMediationAdapter.getInstance();
					break;
				case MAX_INLINE:
					mCurrentAdsAdapter = MaxGraphicBannerAdsMediationAdapter.getInstance();
					break;
				default:
					mCurrentAdsAdapter = null;
					break;
			}
		}
	}

	@Override
	public int showAdvertByProvider() {
		View adView = null;

		// All three must be present; if any is missing, the method returns an error and leaves the
		// container's current children in place.
		if (mCurrentProviderUnit != null && mContainer != null &&  mCurrentAdsAdapter != null) {
			Providers currentProvider =
				Providers.getById(mCurrentProviderUnit.getProviderId());
			switch (currentProvider) {
				case YANDEX_NATIVE:
					// Each branch casts getAd() to the SDK type for its provider, so the adapter
					// chosen in setCurrentAdapterByProvider must hand back that type.
					NativeGenericAd yaNativeInlineAd = (NativeGenericAd) mCurrentAdsAdapter.getAd();
					if (yaNativeInlineAd != null) {
						adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, yaNativeInlineAd, mCurrentProviderUnit);
					}
					break;
				case MY_TARGET_NATIVE:
					com.my.target.nativeads.NativeAd mtNativeInlineAd =
						(com.my.target.nativeads.NativeAd) mCurrentAdsAdapter.getAd();
					if (mtNativeInlineAd != null) {
						adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, mtNativeInlineAd, mCurrentProviderUnit);
					}
					break;
				case ADMOB_NATIVE:
					UnifiedNativeAd admobUnifiedNativeAd = (UnifiedNativeAd) mCurrentAdsAdapter.getAd();
					if (admobUnifiedNativeAd != null) {
						adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, admobUnifiedNativeAd, mCurrentProviderUnit);
					}
					break;
				case MOPUB:
					com.mopub.nativeads.NativeAd mopubNativeInlineAd = (com.mopub.nativeads.NativeAd) mCurrentAdsAdapter.getAd();
					if (mopubNativeInlineAd != null) {
						adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, mopubNativeInlineAd, mCurrentProviderUnit);
					} else {
						// MOPUB and FACEBOOK_NATIVE return right away on a null ad, so the
						// container is left as it was and no preload-fail metric is sent. The
						// other native branches instead fall through with a null view and show the
						// placeholder.
						return CODE_SHOW_ERROR;
					}
					break;
				case FACEBOOK_NATIVE:
					com.facebook.ads.NativeAd facebookNativeInlineAd =
						(com.facebook.ads.NativeAd) mCurrentAdsAdapter.getAd();
					if (facebookNativeInlineAd != null) {
						adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, facebookNativeInlineAd, mCurrentProviderUnit);
					} else {
						return CODE_SHOW_ERROR;
					}
					break;
				case MAX_INLINE:
					MaxAdView maxGraphicAd = (MaxAdView) mCurrentAdsAdapter.getAd();
					// The MAX branches pass the ad on without a null check, so the factory's
					// return value alone decides whether the placeholder is used.
					adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, maxGraphicAd, mCurrentProviderUnit);
					break;
				case MAX_NATIVE:
					MaxNativeAdView maxNativeAdView = (MaxNativeAdView) mCurrentAdsAdapter.getAd();
					adView = InlineAdFactory.createView(currentProvider, mContext, mContainer, maxNativeAdView, mCurrentProviderUnit);
					break;
				// A provider not listed here returns an error without clearing the container.
				default:
					return CODE_SHOW_ERROR;
			}
			// Without an ad view the placeholder fills the container
			if (mContainer != null) {
				// Clearing first keeps exactly one child in the container after each show.
				mContainer.removeAllViews();
				// A view can have only one parent, and addView throws if it already has one, so
				// the placeholder is first detached from wherever it was last added.
				if (adView == null && mPseudoAdView.getParent() != null)
					((ViewGroup) mPseudoAdView.getParent()).removeView(mPseudoAdView);
				mContainer.addView(adView != null ? adView : mPseudoAdView);
			}
		} else {
			return CODE_SHOW_ERROR;
		}
		// The placeholder is already on screen at this point, yet the result is still
		// CODE_SHOW_ERROR, and placement_preload_fail is logged with the unit's placement,
		// provider and block ids.
		if (adView == null) {
			if (mCurrentProviderUnit != null) {
				HashMap<String, Object> params = new HashMap<>();
				params.put("placement_id", mCurrentProviderUnit.getPlacementId());
				// The provider id is sent as a string, and the placement and block ids are sent as
				// the unit returns them.
				params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
				params.put("block_id", mCurrentProviderUnit.getBlockId());
				MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", params);
			}
			return CODE_SHOW_ERROR;
		}
		if (mCurrentProviderUnit != null) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("placement_id", mCurrentProviderUnit.getPlacementId());
			params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
			params.put("block_id", mCurrentProviderUnit.getBlockId());
			MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_ok", params);
		}
		// CODE_SHOW_SUCCESS is reached only when a real ad view was added to the container.
		return CODE_SHOW_SUCCESS;
	}

	private String getAdvertKey() {
		// Concatenates a prefix with the current place id; for a place id of 12 it yields "adv12".
		return "adv" + getPlaceId();
	}

	@Override
	public void onErrorLoad() {
		// The base handling runs first; then the listener hears of the failure under this place's
		// name, and the "failed" status event is sent.
		super.onErrorLoad();
		if (mListener != null) mListener.onFailedLoad(getPlaceNamed());
		AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
	}

	@Override
	public void onSuccessLoad() {
		super.onSuccessLoad();
		if (mListener != null) mListener.onSuccessLoad(getPlaceNamed());
		AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "loaded");
		// Display starts right after a load with no further call from the host, so init must
		// already have supplied a container or the show ends in an error.
		showAdvert();
	}

	@Override
	public boolean isAdLoaded() {
		// Reports the base class's loaded state unchanged.
		return super.isLoaded();
	}

	public void destroy() {
		// Only the container and provider id are reset; the placeholder, listener and singleton
		// survive, so init must be called again before the next show.
		mContainer = null;
		mLastLoadedProviderId = 0;
	}

	@Override
	public String getPlaceNamed() {
		// This name tags every listener callback and status event from this place.
		return "inline_bottom_bar";
	}
}
