// Stand-in for the Google Mobile Ads SDK (not served): a native ad whose texts are made from its ad
// unit id. Impressions (with a zero paid event) and clicks come from UnifiedNativeAdView.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * The headline, body, advertiser, icon and media come from the ad unit id here, the color from its
 * hash, unlike the SDK, whose assets come from the ad it served.
 */
public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private final String mAdUnitId;
    private final AdListener mAdListener;
    private final ResponseInfo mResponseInfo = new ResponseInfo(ResponseInfo.ADMOB_ADAPTER);
    private OnPaidEventListener mPaidListener;
    private boolean mImpressionRecorded;

    public UnifiedNativeAd(Context context, String adUnitId, AdListener adListener) {
        mAdUnitId = adUnitId;
        mAdListener = adListener;
    }

    public String getHeadline() {
        return "Ad " + mAdUnitId;
    }

    public String getBody() {
        return "Advertisement for " + mAdUnitId;
    }

    public String getAdvertiser() {
        return mAdUnitId;
    }

    /** Stand-in ads are content ads, not app-store ads. */
    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return new NativeAd.Image(colorOfId());
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    Drawable getMediaDrawable() {
        return colorOfId();
    }

    void recordImpression() {
        if (mImpressionRecorded) return;
        mImpressionRecorded = true;
        if (mAdListener != null) mAdListener.onAdImpression();
        // This stub always reports a zero value with UNKNOWN precision, unlike the SDK, which
        // reports what the impression earned.
        if (mPaidListener != null) mPaidListener.onPaidEvent(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
    }

    void performClick() {
        if (mAdListener == null) return;
        mAdListener.onAdClicked();
        mAdListener.onAdOpened();
    }

    private Drawable colorOfId() {
        return new ColorDrawable(0xFF000000 | (mAdUnitId.hashCode() & 0xFFFFFF));
    }
}
