// Stand-in for the Google Mobile Ads SDK (not served): a full-screen ad. A load answers on the main
// looper with an ad for the unit id (an empty unit id gets the no-fill error); show() reports it
// opened, seen and paid, then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class InterstitialAd {

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private OnPaidEventListener mPaidListener;
    private ResponseInfo mResponseInfo;
    private String mLoadedText;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public boolean isLoaded() {
        return mLoadedText != null;
    }

    public void loadAd(AdRequest request) {
        final String unitId = mAdUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(unitId)) {
                mLoadedText = null;
                mResponseInfo = null;
                if (mAdListener != null) mAdListener.onAdFailedToLoad(LoadAdError.noFill(unitId));
                return;
            }
            mLoadedText = "Ad " + unitId;
            mResponseInfo = new ResponseInfo(ResponseInfo.ADMOB_ADAPTER);
            if (mAdListener != null) mAdListener.onAdLoaded();
        });
    }

    public void show() {
        if (mLoadedText == null) return;
        Log.i("InterstitialAd", "show: " + mLoadedText);
        // An interstitial is shown once.
        mLoadedText = null;
        if (mAdListener != null) {
            mAdListener.onAdOpened();
            mAdListener.onAdImpression();
        }
        if (mPaidListener != null) mPaidListener.onPaidEvent(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdClosed();
        });
    }
}
