package com.zaltaria.mediation.adapter.custom;

import android.view.View;

import com.mopub.nativeads.BaseNativeAd;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

/**
 * A myTarget native ad served through MoPub and drawn by MyTargetRenderer. It keeps the myTarget
 * slot the ad was requested for, so its impressions are reported under that block rather than
 * under the MoPub ad unit (see MopubImpressionDataProvider), and hands the ad's shows and clicks on
 * to MoPub.
 */
public class MyTargetStaticNativeAd extends BaseNativeAd implements NativeAd.NativeAdListener {

    private final NativeAd mNativeAd;
    private final String mSavedSlot;

    /**
     * The slot is saved as given with the loaded ad, for example "123456". A missing or blank slot
     * is saved as null, so the impression falls back to the MoPub ad unit id. The ad's listener is
     * taken over here, so MoPub hears about its shows and clicks.
     */
    public MyTargetStaticNativeAd(NativeAd nativeAd, String slot) {
        mNativeAd = nativeAd;
        mSavedSlot = (slot == null || slot.trim().isEmpty()) ? null : slot.trim();
        mNativeAd.setListener(this);
    }

    public NativeAd getNativeAd() {
        return mNativeAd;
    }

    /**
     * The myTarget slot the ad was requested for, or null when it was not known.
     */
    public String getSavedSlot() {
        return mSavedSlot;
    }

    @Override
    public void prepare(View view) {
        // Nothing to do: MyTargetRenderer registers the ad's views itself while it fills them.
    }

    @Override
    public void clear(View view) {
        // The view may be reused for another ad, so its clicks must stop reaching this one.
        mNativeAd.unregisterView();
    }

    @Override
    public void destroy() {
        mNativeAd.unregisterView();
        mNativeAd.setListener(null);
    }

    @Override
    public void onLoad(NativePromoBanner banner, NativeAd nativeAd) {
        // The ad is already loaded when it is wrapped here.
    }

    @Override
    public void onNoAd(String reason, NativeAd nativeAd) {
    }

    @Override
    public void onClick(NativeAd nativeAd) {
        notifyAdClicked();
    }

    @Override
    public void onShow(NativeAd nativeAd) {
        notifyAdImpressed();
    }

    @Override
    public void onVideoPlay(NativeAd nativeAd) {
    }

    @Override
    public void onVideoPause(NativeAd nativeAd) {
    }

    @Override
    public void onVideoComplete(NativeAd nativeAd) {
    }
}
