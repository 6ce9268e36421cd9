/*
 * Loads native ads for placements that share one instance from getInstance. Each loadAd makes a
 * separate adapter that copies the current context, unit and mediation context and serves as that
 * request's AdListener, so load callbacks stay with the placement that started it. The native-ad
 * callback runs as part of the shared instance: it keeps the ad as the latest, resolves the
 * network name on the per-load adapter, attaches a paid-event listener, and saves the ad in the
 * shared map under the placement's id. getAd(placeId) reads that map; getAd() returns the latest
 * ad of any placement.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.HashMap;

public class AdmobNativeInlineAdsMediationAdapter extends AdListener implements AdsMediationAdapter {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	static AdmobNativeInlineAdsMediationAdapter mInstance;

	/**
	 * Filled by the native callback of every load, keyed by the String.valueOf form of the place
	 * id, so it holds at most one ad per placement.
	 */
	protected HashMap<String, Object> ads = new HashMap<>();

	/**
	 * Private: getInstance() gives the shared adapter, and loadAd makes one more per load as that
	 * load's listener.
	 */
	private AdmobNativeInlineAdsMediationAdapter() {
	}

	public static AdmobNativeInlineAdsMediationAdapter getInstance() {
		if (mInstance == null) {
			mInstance = new AdmobNativeInlineAdsMediationAdapter();
		}
		return mInstance;
	}

	private Activity mActivity;
	private AdsMediationBase mMediationContext;
	private NativeAd mNativeAd;
	private Context mContext;
	private AdsProviderUnit mProviderUnit;
	/**
	 * Set on the per-load adapter by the native callback and read by that adapter's onAdLoaded.
	 */
	private String providerTitle;


	public void saveAd(String key, Object ad) {
		ads.put(key, ad);
	}

	@Override
	public Object getAd(String placeId) {
		return ads.get(placeId);
	}

	/**
	 * Drops the saved ads of all placements at once; mNativeAd is left unchanged.
	 */
	public void destroy() {
		ads.clear();
	}

	@Override
	public void init() {
		if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
			this.init(mContext, mActivity, mProviderUnit, mMediationContext);
		}
	}


	@Override
	public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
		this.mMediationContext = mediationContext;
		this.mActivity = activity;
		this.mContext = context;
		this.mProviderUnit = providerUnit;
	}

	@Override
	public void loadAd() {
		// Reported on the context stored by the latest init, before the request starts.
		mMediationContext.onStartLoad();

		// Placements share this instance, and another one may call init before this load answers.
		// So the load answers through a listener of its own that keeps the context and unit it
		// was started with.
		final AdmobNativeInlineAdsMediationAdapter load = new AdmobNativeInlineAdsMediationAdapter();
		// Copies references, so the per-load adapter works on the same unit and context objects as
		// the shared instance has at this moment.
		load.init(mContext, mActivity, mProviderUnit, mMediationContext);

		AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(mContext, mProviderUnit.getBlockId());
		AdLoader adLoader = adLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

			@Override
			public void onNativeAdLoaded(NativeAd nativeAd) {
				// Overwritten by every load of any placement, which makes getAd() return whichever
				// ad arrived last.
				mNativeAd = nativeAd;
				// Without a context there is no place id to save under, so the ad gets no
				// paid-event listener and is not saved.
				if(load.mMediationContext == null) {
					return;
				}
				if (mNativeAd.getResponseInfo() != null && mNativeAd.getResponseInfo().getMediationAdapterClassName() != null) {
					load.providerTitle = AdmobPaidEventsHelper.getNetworkNameByAdapter(mNativeAd.getResponseInfo().getMediationAdapterClassName());
				}
				else {
					load.providerTitle = load.mProviderUnit.getProviderTitle();
				}
				nativeAd.setOnPaidEventListener((value) -> {
					// Expects a numeric placement id, with no fallback; the value is only logged.
					int plId = Integer.parseInt(load.mProviderUnit.getPlacementId());
					float rev = AdmobPaidEventsHelper.convertRevenue(value.getValueMicros());
					String precision = AdmobPaidEventsHelper.getPrecisionStringByType(value.getPrecisionType());

					// Runs before the context check and uses the shared instance's current
					// context.
					if (mContext.getPackageName().contains("ihappy")) {
						Bundle extras = new Bundle();
						extras.putString("fb_currency", "USD");
						extras.putString("ad_type", "native");
						AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
						logger.logEvent("AdImpression", rev, extras);

					}


					if(load.mMediationContext != null) {
						Log.i("ADMOB::inline::placeId", plId + "");
						Log.i("ADMOB::inline::nwn", load.providerTitle + "");
						Log.i("ADMOB::inline::nwpid", load.mProviderUnit.getBlockId() + "");
						Log.i("ADMOB::inline::rev", rev + "");
						Log.i("ADMOB::inline::prec", precision + "");
						// Revenue and precision are written to this load's unit before onWatched
						// receives it.
						load.mProviderUnit.setPredictedRevenue(String.valueOf(rev));
						load.mProviderUnit.setPredictedPrecision(precision);

						load.mMediationContext.onWatched(load.mProviderUnit);
					}
				});

				// Saved after the listener is attached, under the place id of the context this
				// load was started for.
				saveAd(String.valueOf(load.mMediationContext.getPlaceId()), nativeAd);
			}
		}).withAdListener(load).
				withNativeAdOptions(new NativeAdOptions.Builder()
						.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
						.build()).
				build();

		AdRequest adRequest = new AdRequest.Builder().build();
		// The ad arrives through the native callback, and load or failure is reported through the
		// per-load adapter.
		adLoader.loadAd(adRequest);
	}

	@Override
	public NativeAd getAd() {
		// Returns null before any native ad has arrived.
		return mNativeAd;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		if (loadAdError != null) {
			// When running as a per-load listener, the place id and unit are those captured when
			// the load started.
			AdvertLogHelper.sendAdvertErrorsToMetrica((mMediationContext != null) ? mMediationContext.getPlaceId() : null,
					mProviderUnit, loadAdError.getMessage(), loadAdError.getCode());
		}
		if (mMediationContext == null) {
			return;
		}
		mMediationContext.onErrorLoad();
	}
	@Override
	public void onAdLoaded() {
		// Runs on the per-load adapter, so providerTitle is the one resolved for this load.
		mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
	}

	@Override
	public void onAdClicked() {
		// Reports the unit's configured provider title, not the resolved network name.
		mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
	}

	@Override
	public void onAdImpression() {
		super.onAdImpression();

	}

}
