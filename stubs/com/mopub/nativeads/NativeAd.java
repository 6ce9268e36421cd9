// Stand-in for the MoPub SDK (not served): a loaded native ad, the network ad (BaseNativeAd) with
// the renderer chosen for it. Its view is made and filled by that renderer; its first impression
// goes to the listener and to ImpressionsEmitter, its clicks to the listener.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final Context mContext;
    private final String mAdUnitId;
    private final MoPubAdRenderer mMoPubAdRenderer;
    private final BaseNativeAd mBaseNativeAd;
    private MoPubNativeEventListener mListener;
    private View mAdView;
    private boolean mImpressed = false;
    private boolean mDestroyed = false;

    public NativeAd(Context context, String adUnitId, MoPubAdRenderer moPubAdRenderer, BaseNativeAd baseNativeAd) {
        mContext = context;
        mAdUnitId = adUnitId;
        mMoPubAdRenderer = moPubAdRenderer;
        mBaseNativeAd = baseNativeAd;
        mBaseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                recordImpression();
            }

            @Override
            public void onAdClicked() {
                handleClick();
            }
        });
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return mMoPubAdRenderer;
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        mListener = listener;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return mMoPubAdRenderer.createAdView(context, parent);
    }

    @SuppressWarnings("unchecked")
    public void renderAdView(View view) {
        mMoPubAdRenderer.renderAdView(view, mBaseNativeAd);
    }

    public void prepare(View view) {
        if (mDestroyed) return;
        mAdView = view;
        mBaseNativeAd.prepare(view);
    }

    public void clear(View view) {
        if (mDestroyed) return;
        mBaseNativeAd.clear(view);
        if (mAdView == view) mAdView = null;
    }

    public void destroy() {
        if (mDestroyed) return;
        if (mAdView != null) mBaseNativeAd.clear(mAdView);
        mBaseNativeAd.destroy();
        mAdView = null;
        mListener = null;
        mDestroyed = true;
    }

    /**
     * MoPub's own ads are reported as "marketplace" with this ad unit as placement; ads of a
     * custom network as "custom_native", whose block the app knows itself.
     */
    private void recordImpression() {
        if (mImpressed || mDestroyed) return;
        mImpressed = true;
        if (mListener != null) mListener.onImpression(mAdView);
        ImpressionData data;
        if (mBaseNativeAd instanceof StaticNativeAd) {
            data = new ImpressionData(mAdUnitId, "marketplace", mAdUnitId, "marketplace", 0.0, "exact");
        } else {
            data = new ImpressionData(mAdUnitId, "custom_native", null, null, 0.0, "exact");
        }
        ImpressionsEmitter.send(mAdUnitId, data);
    }

    private void handleClick() {
        if (mDestroyed) return;
        if (mListener != null) mListener.onClick(mAdView);
    }
}
