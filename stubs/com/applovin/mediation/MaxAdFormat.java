// Stand-in for the AppLovin MAX SDK (not served): ad formats. An adaptive size is the screen's width
// (in dp) at the format's height.
package com.applovin.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat(50);

    private final int mHeightDp;

    private MaxAdFormat(int heightDp) {
        mHeightDp = heightDp;
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new AppLovinSdkUtils.Size(Math.round(metrics.widthPixels / metrics.density), mHeightDp);
    }
}
