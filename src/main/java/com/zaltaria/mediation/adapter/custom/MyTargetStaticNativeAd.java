package com.zaltaria.mediation.adapter.custom;

import android.view.View;

import com.mopub.nativeads.BaseNativeAd;
import com.my.target.nativeads.NativeAd;

/**
 * A myTarget native ad served through MoPub and drawn by MyTargetRenderer. It keeps the myTarget
 * slot the ad was requested for, so its impressions are reported under that block rather than
 * under the MoPub ad unit (see MopubImpressionDataProvider).
 */
public class MyTargetStaticNativeAd extends BaseNativeAd {

    private final NativeAd mNativeAd;
    private final String mSavedSlot;

    /**
     * A missing or blank slot is saved as null, so the impression falls back to the MoPub ad unit.
     */
    public MyTargetStaticNativeAd(NativeAd nativeAd, String slot) {
        mNativeAd = nativeAd;
        mSavedSlot = (slot == null || slot.trim().isEmpty()) ? null : slot.trim();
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
        // MyTargetRenderer registers the ad's views itself while it fills them.
    }

    @Override
    public void clear(View view) {
        mNativeAd.unregisterView();
    }

    @Override
    public void destroy() {
        mNativeAd.unregisterView();
    }
}
