// Stand-in for the MoPub SDK (not served): MoPub's own native ad, made from the ad unit it was
// requested for. Once prepared on a view it counts as seen, and taps on that view count as clicks.
package com.mopub.nativeads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

class StaticNativeAd extends BaseNativeAd {

    private final String mTitle;
    private final String mText;
    private final String mCallToAction;
    private boolean mImpressionPosted = false;
    private boolean mDestroyed = false;

    /**
     * Only the requested text assets are filled; a null set means every asset.
     */
    StaticNativeAd(String adUnitId, java.util.Set<RequestParameters.NativeAdAsset> assets) {
        mTitle = wants(assets, RequestParameters.NativeAdAsset.TITLE) ? "Ad " + adUnitId : null;
        mText = wants(assets, RequestParameters.NativeAdAsset.TEXT) ? "Text of ad " + adUnitId : null;
        mCallToAction = wants(assets, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT) ? "Open" : null;
    }

    private static boolean wants(java.util.Set<RequestParameters.NativeAdAsset> assets,
                                 RequestParameters.NativeAdAsset asset) {
        return assets == null || assets.contains(asset);
    }

    String getTitle() {
        return mTitle;
    }

    String getText() {
        return mText;
    }

    String getCallToAction() {
        return mCallToAction;
    }

    @Override
    public void prepare(View view) {
        if (view == null || mDestroyed) return;
        setClickListener(view, v -> notifyAdClicked());
        if (!mImpressionPosted) {
            mImpressionPosted = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!mDestroyed) notifyAdImpressed();
            });
        }
    }

    @Override
    public void clear(View view) {
        if (view == null) return;
        setClickListener(view, null);
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    private static void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setClickListener(group.getChildAt(i), listener);
            }
        }
    }
}
