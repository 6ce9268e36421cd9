// Stand-in for the Yandex Mobile Ads SDK (not served): a full-screen ad for one block. A load
// answers on the main looper, loaded for any non-empty block id, no fill for an empty one; show()
// reports the ad shown and then dismissed. No network.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Context mContext;
    private String mBlockId;
    private InterstitialEventListener mListener;
    private boolean mLoaded = false;
    private boolean mDestroyed = false;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setBlockId(String blockId) {
        mBlockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mDestroyed) return;
        final String blockId = mBlockId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDestroyed) return;
            if (blockId == null || blockId.trim().isEmpty()) {
                mLoaded = false;
                if (mListener != null) mListener.onInterstitialFailedToLoad(AdRequestError.noFill());
                return;
            }
            mLoaded = true;
            if (mListener != null) mListener.onInterstitialLoaded();
        });
    }

    /**
     * Shows a loaded ad once. Does nothing when no ad is loaded.
     */
    public void show() {
        if (!mLoaded || mDestroyed) return;
        mLoaded = false;
        InterstitialEventListener listener = mListener;
        if (listener == null) return;
        listener.onInterstitialShown();
        listener.onInterstitialDismissed();
    }

    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
        mListener = null;
    }
}
