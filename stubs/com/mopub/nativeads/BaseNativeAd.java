// Stand-in for the MoPub SDK (not served): the network side of a native ad. Its subclass tells the
// NativeAd wrapping it when the ad was seen or clicked.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {

    interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private NativeEventListener mNativeEventListener;

    void setNativeEventListener(NativeEventListener listener) {
        mNativeEventListener = listener;
    }

    /** Ties the ad to its rendered view. */
    public abstract void prepare(View view);

    /** Unties the ad from a view that will be reused. */
    public abstract void clear(View view);

    public abstract void destroy();

    protected final void notifyAdImpressed() {
        if (mNativeEventListener != null) mNativeEventListener.onAdImpressed();
    }

    protected final void notifyAdClicked() {
        if (mNativeEventListener != null) mNativeEventListener.onAdClicked();
    }
}
