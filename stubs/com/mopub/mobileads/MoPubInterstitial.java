// Stand-in for the MoPub SDK (not served): a full-screen ad for one ad unit. A load answers on the
// main looper, loaded for any non-empty ad unit, NO_FILL for an empty one; show() reports the ad
// shown (with its impression to ImpressionsEmitter) and then dismissed. No network.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity mActivity;
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady = false;
    private boolean mDestroyed = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        if (mDestroyed) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDestroyed) return;
            if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                mReady = false;
                if (mListener != null) mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
                return;
            }
            mReady = true;
            if (mListener != null) mListener.onInterstitialLoaded(this);
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    /**
     * Shows a loaded ad once: shown, its impression, then dismissed. Does nothing when not ready.
     */
    public void show() {
        if (!isReady()) return;
        mReady = false;
        InterstitialAdListener listener = mListener;
        if (listener != null) listener.onInterstitialShown(this);
        ImpressionsEmitter.send(mAdUnitId,
                new ImpressionData(mAdUnitId, "marketplace", mAdUnitId, "marketplace", 0.0, "exact"));
        if (listener != null) listener.onInterstitialDismissed(this);
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
    }
}
