// Stand-in for the Google Mobile Ads SDK (not served): loads a native ad for a unit id. It answers on
// the main looper: the native ad callback, then onAdLoaded; an empty unit id gets the no-fill error.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Native ads here are made locally from the ad unit id, and no request is sent, unlike the Google
 * Mobile Ads SDK, which asks its servers for an ad.
 */
public class AdLoader {

    private final Builder mBuilder;

    private AdLoader(Builder builder) {
        mBuilder = builder;
    }

    public void loadAd(AdRequest request) {
        final Builder b = mBuilder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(b.mAdUnitId)) {
                if (b.mAdListener != null) b.mAdListener.onAdFailedToLoad(LoadAdError.noFill(b.mAdUnitId));
                return;
            }
            UnifiedNativeAd ad = new UnifiedNativeAd(b.mContext, b.mAdUnitId, b.mAdListener);
            if (b.mNativeListener != null) b.mNativeListener.onUnifiedNativeAdLoaded(ad);
            if (b.mAdListener != null) b.mAdListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final Context mContext;
        private final String mAdUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mNativeListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
            mContext = context;
            mAdUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mNativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub, unlike the SDK, which applies them, such as the
         * AdChoices placement, to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
