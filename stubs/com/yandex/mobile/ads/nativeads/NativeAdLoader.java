// Stand-in for the Yandex Mobile Ads SDK (not served): loads native ads for the configured block.
// A load answers on the main looper with a content ad made from the block id, or with a no-fill
// error for an empty block id. No network.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

public class NativeAdLoader {

    public interface OnLoadListener {
        void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd);

        void onContentAdLoaded(NativeContentAd nativeContentAd);

        void onImageAdLoaded(NativeImageAd nativeImageAd);

        void onAdFailedToLoad(AdRequestError error);
    }

    private final Context mContext;
    private final NativeAdLoaderConfiguration mConfiguration;
    private OnLoadListener mListener;

    public NativeAdLoader(Context context, NativeAdLoaderConfiguration configuration) {
        mContext = context;
        mConfiguration = configuration;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            String blockId = mConfiguration.blockId;
            if (blockId == null || blockId.trim().isEmpty()) {
                mListener.onAdFailedToLoad(new AdRequestError(AdRequestError.Code.NO_FILL,
                        "Ad request completed successfully, but there are no ads available."));
                return;
            }
            int width;
            int height;
            if ("small".equals(mConfiguration.imageSize)) {
                width = 160;
                height = 90;
            } else if ("large".equals(mConfiguration.imageSize)) {
                width = 640;
                height = 360;
            } else {
                width = 320;
                height = 180;
            }
            NativeAdAssets assets = new NativeAdAssets(blockId, false, width, height,
                    mConfiguration.loadImagesAutomatically);
            mListener.onContentAdLoaded(new NativeContentAd(assets));
        });
    }
}
