// Stand-in for the MoPub SDK (not served): loads a native ad for one ad unit. The answer comes on
// the main looper: an ad made from the ad unit, rendered by the first registered renderer that
// supports it; NETWORK_NO_FILL for an empty ad unit. No network.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final Context mContext;
    private final String mAdUnitId;
    private final MoPubNativeNetworkListener mListener;
    private final List<MoPubAdRenderer> mRenderers = new ArrayList<>();
    private Map<String, Object> mLocalExtras = new HashMap<>();

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        mContext = context;
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = localExtras == null ? new HashMap<>() : new HashMap<>(localExtras);
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        if (renderer != null) mRenderers.add(renderer);
    }

    public void makeRequest(RequestParameters requestParameters) {
        final RequestParameters parameters = requestParameters;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                mListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                return;
            }
            StaticNativeAd ad = new StaticNativeAd(mAdUnitId,
                    parameters == null ? null : parameters.getDesiredAssets());
            for (MoPubAdRenderer renderer : mRenderers) {
                if (renderer.supports(ad)) {
                    mListener.onNativeLoad(new NativeAd(mContext, mAdUnitId, renderer, ad));
                    return;
                }
            }
            mListener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
        });
    }
}
