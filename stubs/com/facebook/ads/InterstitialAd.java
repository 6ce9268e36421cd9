// Stand-in for the Facebook Audience Network SDK (not served): a full-screen ad. A load answers on the
// main looper (an empty placement id gets the no-fill error; a load asked for while one is in
// progress is ignored); show() reports it displayed and seen, then dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final Context mContext;
    private final String mPlacementId;
    private InterstitialAdListener mListener;
    private boolean mLoading;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * Loads with the listener of the last config given. As in the SDK, a load asked for while one
     * is in progress is ignored (with a warning): only one answer comes.
     */
    public void loadAd() {
        if (mLoading) {
            Log.w("InterstitialAd",
                    "An ad load is already in progress. You should wait for adLoaded() to be called");
            return;
        }
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoading = false;
            mLoaded = !TextUtils.isEmpty(mPlacementId);
            if (mListener == null) return;
            if (mLoaded) mListener.onAdLoaded(this);
            else mListener.onError(this, AdError.noFill(mPlacementId));
        });
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        mListener = config.mListener;
        loadAd();
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public boolean show() {
        if (!mLoaded) return false;
        Log.i("InterstitialAd", "show: Ad " + mPlacementId);
        mLoaded = false;
        if (mListener != null) {
            mListener.onInterstitialDisplayed(this);
            mListener.onLoggingImpression(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onInterstitialDismissed(this);
        });
        return true;
    }

    public class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener mConfigListener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            mConfigListener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(mConfigListener);
        }
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener mListener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            mListener = listener;
        }
    }
}
