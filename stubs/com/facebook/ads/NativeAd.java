// Stand-in for the Facebook Audience Network SDK (not served): a native ad whose texts are made from
// its placement id. A load answers on the main looper (an empty placement id gets the no-fill error;
// a load asked for while one is in progress is ignored); registerViewForInteraction shows the media
// and icon, logs the impression and makes the clickable views report clicks.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {

    private final Context mContext;
    private final String mPlacementId;
    private NativeAdListener mListener;
    private boolean mLoading;
    private final List<View> mRegisteredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    /**
     * Loads with the listener of the last config given. As in the SDK, a load asked for while one
     * is in progress is ignored (with a warning): only one answer comes.
     */
    public void loadAd() {
        if (mLoading) {
            Log.w("NativeAd",
                    "An ad load is already in progress. You should wait for adLoaded() to be called");
            return;
        }
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoading = false;
            if (mListener == null) return;
            if (!TextUtils.isEmpty(mPlacementId)) mListener.onAdLoaded(this);
            else mListener.onError(this, AdError.noFill(mPlacementId));
        });
    }

    public void loadAd(NativeLoadAdConfig config) {
        mListener = config.mListener;
        loadAd();
    }

    public String getAdvertiserName() {
        return "Ad " + mPlacementId;
    }

    public String getAdBodyText() {
        return "Advertisement for " + mPlacementId;
    }

    public String getAdSocialContext() {
        return mPlacementId;
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public void registerViewForInteraction(View adView, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
        unregisterView();
        int color = 0xFF000000 | (String.valueOf(mPlacementId).hashCode() & 0xFFFFFF);
        if (mediaView != null) mediaView.showImage(new ColorDrawable(color));
        if (adIconView != null) adIconView.showImage(new ColorDrawable(color));
        for (View view : clickableViews) {
            if (view == null) continue;
            view.setOnClickListener(v -> {
                if (mListener != null) mListener.onAdClicked(this);
            });
            mRegisteredViews.add(view);
        }
        if (mListener != null) mListener.onLoggingImpression(this);
    }

    public void unregisterView() {
        for (View view : mRegisteredViews) view.setOnClickListener(null);
        mRegisteredViews.clear();
    }

    public class NativeAdLoadConfigBuilder {
        private NativeAdListener mConfigListener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            mConfigListener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(mConfigListener);
        }
    }

    public static class NativeLoadAdConfig {
        private final NativeAdListener mListener;

        NativeLoadAdConfig(NativeAdListener listener) {
            mListener = listener;
        }
    }
}
