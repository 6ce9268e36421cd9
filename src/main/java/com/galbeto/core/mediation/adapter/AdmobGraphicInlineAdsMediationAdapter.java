/*
 * Wraps a Google Mobile Ads inline adaptive banner as a mediation adapter and reports its
 * lifecycle to an AdsMediationBase. init only stores the context, activity, provider unit and
 * mediation context. loadAd uses them without null checks, so init must run first. loadAd replaces
 * any earlier AdView with a new one sized to the screen width, starts the request on the UI thread
 * with this object as the AdListener, and adds a paid-event listener. That listener writes revenue
 * and precision onto the unit, then reports shown and watched. Both getAd overloads return the one
 * current AdView.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;

public class AdmobGraphicInlineAdsMediationAdapter extends AdListener implements AdsMediationAdapter {

	/**
	 * Ignores placeId: there is only one banner per adapter, the one made by the latest loadAd, or
	 * null before any load.
	 */
	@Override
	public Object getAd(String placeId) {
		return adView;
	}

	protected HashMap<String, Object> ads = new HashMap<>();
	static AdmobGraphicInlineAdsMediationAdapter mInstance;

	private AdsMediationBase mMediationContext;
	private Activity mActivity;
	private Context mContext;
	private AdsProviderUnit mProviderUnit;
	private AdView adView;

	/**
	 * Lazily created and shared, so each caller gets the same object and a later init replaces the
	 * state used by earlier callers' loads and callbacks.
	 */
	public static AdmobGraphicInlineAdsMediationAdapter getInstance() {
		if (mInstance == null) {
			mInstance = new AdmobGraphicInlineAdsMediationAdapter();
		}
		return mInstance;
	}

	@Override
	public Object getAd() {
		return adView;
	}

	/**
	 * Re-applies the already stored values only when all four are non-null, so before a first full
	 * init it does nothing.
	 */
	@Override
	public void init() {
		if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
			init(mContext, mActivity, mProviderUnit, mMediationContext);
		}
	}

	/**
	 * Only stores references; no request is made until loadAd.
	 */
	@Override
	public void init(Context context, Activity activity, AdsProviderUnit providerUnit,
	                 AdsMediationBase mediationContext) {
		this.mMediationContext = mediationContext;
		this.mActivity = activity;
		this.mContext = context;
		this.mProviderUnit = providerUnit;
	}

	@Override
	public void loadAd() {
		mMediationContext.onStartLoad();

		// The previous banner is destroyed before the field is replaced, since nothing else keeps
		// a handle to release it.
		if (adView != null) {
			adView.destroy();
		}

		Display display =  mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// screen width in dp for the adaptive banner size
		float density = mActivity.getResources().getDisplayMetrics().density;
		float widthPixels = outMetrics.widthPixels;
		// Converts pixels to dp, truncating: a 1080 px wide screen at density 2.75 gives 392.7,
		// cast to 392.
		int adWidth = (int)(widthPixels / density);


		adView = new AdView(mActivity);
		// Inline adaptive size at the full screen width in dp, with 70 as the maximum height in
		// dp.
		adView.setAdSize(AdSize.getInlineAdaptiveBannerAdSize(adWidth, 70));
		adView.setAdUnitId(mProviderUnit.getBlockId());

		// The listener is attached and the request started on the UI thread, so this adapter's
		// onAdLoaded, onAdFailedToLoad and other callbacks answer this load.
		mActivity.runOnUiThread(() -> {
			adView.setAdListener(this);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		});

		adView.setOnPaidEventListener((value) -> {

			// Stays 0 when the placement id is not an integer; the value is only logged.
			int plId = 0;
			try {
				plId = Integer.parseInt(mProviderUnit.getPlacementId());
			} catch (Exception e) {
			}
			float rev = AdmobPaidEventsHelper.convertRevenue(value.getValueMicros());
			String precision = AdmobPaidEventsHelper.getPrecisionStringByType(value.getPrecisionType());
			String nwn = mProviderUnit.getProviderTitle();
			// The mediated network's name comes from the adapter class in the response info when
			// present; otherwise the unit's provider title is kept.
			if (adView.getResponseInfo() != null && adView.getResponseInfo().getMediationAdapterClassName() != null) {
				nwn =  AdmobPaidEventsHelper.getNetworkNameByAdapter(adView.getResponseInfo().getMediationAdapterClassName());
			}
			if (mMediationContext != null) {
				Log.i("ADMOB::inline::placeId", plId + "");
				Log.i("ADMOB::inline::nwn", nwn + "");
				Log.i("ADMOB::inline::nwpid", mProviderUnit.getBlockId() + "");
				Log.i("ADMOB::inline::rev", rev + "");
				Log.i("ADMOB::inline::prec", precision + "");

				// Revenue and precision are stored on the unit as strings before onWatched
				// receives that unit.
				mProviderUnit.setPredictedPrecision(precision);
				mProviderUnit.setPredictedRevenue(String.valueOf(rev));

				// For this banner, being shown is reported from the paid event; onAdImpression
				// reports nothing to the mediation context.
				mMediationContext.onShown();
				mMediationContext.onWatched(mProviderUnit);
			}

			// A Facebook AdImpression event, with the revenue in USD as its value, is logged only
			// when the package name contains the fixed marker.
			if (mContext.getPackageName().contains("ihappy")) {
				Bundle extras = new Bundle();
				extras.putString("fb_currency", "USD");
				extras.putString("ad_type", "banner");
				AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
				logger.logEvent("AdImpression", rev, extras);

			}
		});

	}

	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		if (mProviderUnit != null) {
			// The place id is passed as null when no mediation context is set, but the error is
			// still sent.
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
		// Reports the unit's configured provider title, not the mediated network name found in the
		// paid event.
		mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
	}

	@Override
	public void onAdClicked() {
		if (mMediationContext == null) {
			return;
		}
		mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
	}

	@Override
	public void onAdOpened() {
		if (mMediationContext == null) {
			return;
		}
		mMediationContext.onOpen();
	}

	@Override
	public void onAdImpression() {
		super.onAdImpression();
	}
}
