/*
 * Loads native ads for one provider unit through an AdLoader and forwards load, open, close, click
 * and paid events to an AdsMediationBase. Each load resets isLoaded, and the native-ad callback
 * sets it again, keeps the ad in mNativeAd and stores it in a map under the context's place id.
 * getAd() returns the ad only while isLoaded is true; getAd(placeId) reads the map. The same
 * callback resolves the network name for onAdLoaded and attaches a paid-event listener that
 * records revenue on the unit and reports watched.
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

import java.util.HashMap;

public class AdmobNativeFeedAdapter extends AdListener implements AdsMediationAdapter {

	/**
	 * Gates getAd(): false from the start of loadAd until the native callback, and again after
	 * destroy.
	 */
	private boolean isLoaded = false;
	protected HashMap<String, Object> ads = new HashMap<>();

	private AdsMediationBase mMediationContext;
	private NativeAd mNativeAd;
	private Activity mActivity;
	private Context mContext;
	private AdsProviderUnit mProviderUnit;

	/**
	 * Replaces any ad already stored under the same key.
	 */
	public void saveAd(String key, Object ad) {
		ads.put(key, ad);
	}

	/**
	 * Keys are the String.valueOf form of the place id used in loadAd; returns null when nothing
	 * is stored.
	 */
	@Override
	public Object getAd(String placeId) {
		return ads.get(placeId);
	}

	/**
	 * Set by the native-ad callback and passed to onSuccessLoad.
	 */
	private String providerTitle;

	public AdsProviderUnit getUnitAd() {
		return mProviderUnit;
	}

	@Override
	public NativeAd getAd() {
		// While a reload is pending mNativeAd may still hold the previous ad, but null is returned
		// because isLoaded was reset.
		return isLoaded ? mNativeAd : null;
	}

	@Override
	public void onAdClosed() {
		if (mMediationContext == null) {
			return;
		}
		mMediationContext.onClose();
	}

	@Override
	public void loadAd() {
		// Reset first so that getAd() hides the previous ad until the new one arrives.
		isLoaded = false;
		if (this.mMediationContext != null) {
			this.mMediationContext.onStartLoad();
		}
		// Needs init to have set mContext and mProviderUnit; this adapter also serves as the
		// loader's AdListener.
		AdLoader adLoader = new AdLoader.Builder(mContext, mProviderUnit.getBlockId())
				.forNativeAd((ad) -> {
					isLoaded = true;
					mNativeAd = ad;
					if(mMediationContext != null) {
						// A later load for the same place id overwrites this entry.
						ads.put(String.valueOf(mMediationContext.getPlaceId()), ad);
					}
					// Uses the mediated network's name when the response names an adapter class,
					// else the unit's provider title.
					if (mNativeAd.getResponseInfo() != null && mNativeAd.getResponseInfo().getMediationAdapterClassName() != null) {
						providerTitle = AdmobPaidEventsHelper.getNetworkNameByAdapter(mNativeAd.getResponseInfo().getMediationAdapterClassName());
					}
					else {
						providerTitle = mProviderUnit.getProviderTitle();
					}
					ad.setOnPaidEventListener((value) -> {
						// Expects a numeric placement id, with no fallback; the value is only
						// logged.
						int plId = Integer.parseInt(mProviderUnit.getPlacementId());
						float rev = AdmobPaidEventsHelper.convertRevenue(value.getValueMicros());
						String precision = AdmobPaidEventsHelper.getPrecisionStringByType(value.getPrecisionType());

						Log.i("ADMOB::nat::placeId", plId + "");
						Log.i("ADMOB::nat::nwn", providerTitle + "");
						Log.i("ADMOB::nat::nwpid", mProviderUnit.getBlockId() + "");
						Log.i("ADMOB::nat::rev", rev + "");
						Log.i("ADMOB::nat::prec", precision + "");

						// A Facebook AdImpression event is logged only for package names
						// containing the fixed marker, with the revenue in USD as its value.
						if (mContext.getPackageName().contains("ihappy")) {
							Bundle extras = new Bundle();
							extras.putString("fb_currency", "USD");
							extras.putString("ad_type", "native");
							AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
							logger.logEvent("AdImpression", rev, extras);

						}

						// Revenue and precision are written to the unit before onWatched receives
						// it.
						mProviderUnit.setPredictedRevenue(String.valueOf(rev));
						mProviderUnit.setPredictedPrecision(precision);
						mMediationContext.onWatched(mProviderUnit);
					});
				})
				.withAdListener(this)
				.build();
		adLoader.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
		this.mMediationContext = mediationContext;
		this.mActivity = activity;
		this.mContext = context;
		this.mProviderUnit = providerUnit;
	}

	@Override
	public void init() {
		if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
			this.init(mContext, mActivity, mProviderUnit, mMediationContext);
		}
	}
	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		// The error is sent only when one is given, with a null place id if there is no context.
		if (loadAdError != null) {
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
		if (mMediationContext == null) {
			return;
		}
		// Passes the providerTitle set by the latest native callback, which is null if none has
		// run.
		mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
	}

	@Override
	public void onAdOpened() {
		if (mMediationContext == null) {
			return;
		}
		// For native ads, an open is reported as shown.
		mMediationContext.onShown();
	}

	@Override
	public void onAdImpression() {
		super.onAdImpression();
	}

	@Override
	public void onAdClicked() {
		mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
	}

	/**
	 * Clears only the single loaded ad; entries in the map stay until remove is called.
	 */
	public void destroy() {
		isLoaded = false;
		mNativeAd = null;
	}

	public void remove(String placeId) {
		if (ads != null) {
			ads.remove(placeId);
		}
	}
}
