// Stand-in for the AppLovin MAX SDK (not served): a full-screen ad. A load answers on the main looper
// (an empty ad unit id gets the no-fill error); showAd() reports it displayed and paid, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private final String mAdUnitId;
    private final Activity mActivity;
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mLoadedAd;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        mAdUnitId = adUnitId;
        mActivity = activity;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(mAdUnitId)) {
                mLoadedAd = null;
                if (mListener != null) mListener.onAdLoadFailed(mAdUnitId, MaxError.noFill(mAdUnitId));
                return;
            }
            mLoadedAd = new MaxAd(mAdUnitId);
            if (mListener != null) mListener.onAdLoaded(mLoadedAd);
        });
    }

    public boolean isReady() {
        return mLoadedAd != null;
    }

    public void showAd() {
        final MaxAd ad = mLoadedAd;
        if (ad == null) return;
        Log.i("MaxInterstitialAd", "show: Ad " + ad.getAdUnitId());
        mLoadedAd = null;
        // Nothing is put on screen here. Displayed and revenue are reported at once and hidden on
        // the next main-looper turn, whereas the MAX SDK opens a full-screen ad and reports hidden
        // only when the user closes it.
        if (mListener != null) mListener.onAdDisplayed(ad);
        if (mRevenueListener != null) mRevenueListener.onAdRevenuePaid(ad);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onAdHidden(ad);
        });
    }
}
