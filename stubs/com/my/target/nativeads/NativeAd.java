// Stand-in for the myTarget SDK (not served): a native ad for one slot. A load answers on the main
// looper: a banner made from the slot id, or onNoAd for a slot id below 1. Registering views makes
// the ad seen (onShow, once) and makes taps on the clickable views clicks (onClick). No network.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd nativeAd);

        void onNoAd(String reason, NativeAd nativeAd);

        void onClick(NativeAd nativeAd);

        void onShow(NativeAd nativeAd);

        void onVideoPlay(NativeAd nativeAd);

        void onVideoPause(NativeAd nativeAd);

        void onVideoComplete(NativeAd nativeAd);
    }

    private final int mSlotId;
    private final Context mContext;
    private NativeAdListener mListener;
    private NativePromoBanner mBanner;
    private final List<View> mRegisteredViews = new ArrayList<>();
    private boolean mShown = false;

    public NativeAd(int slotId, Context context) {
        mSlotId = slotId;
        mContext = context;
    }

    public void setListener(NativeAdListener listener) {
        mListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mSlotId < 1) {
                mBanner = null;
                if (mListener != null) mListener.onNoAd("No ad", this);
                return;
            }
            mBanner = new NativePromoBanner(mSlotId);
            if (mListener != null) mListener.onLoad(mBanner, this);
        });
    }

    /** Null until a load has succeeded. */
    public NativePromoBanner getBanner() {
        return mBanner;
    }

    public void registerView(View view) {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(view);
        registerView(view, clickableViews);
    }

    /**
     * A second registration replaces the first one's clickable views.
     */
    public void registerView(View view, List<View> clickableViews) {
        unregisterView();
        if (view == null) return;
        if (clickableViews != null) {
            for (View clickable : clickableViews) {
                if (clickable == null) continue;
                clickable.setOnClickListener(v -> {
                    if (mListener != null) mListener.onClick(this);
                });
                mRegisteredViews.add(clickable);
            }
        }
        if (!mShown && mBanner != null) {
            mShown = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mListener != null) mListener.onShow(this);
            });
        }
    }

    public void unregisterView() {
        for (View view : mRegisteredViews) {
            view.setOnClickListener(null);
        }
        mRegisteredViews.clear();
    }
}
