// Stand-in for the Yandex Mobile Ads SDK (not served): the layout that an image ad is bound to.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeImageAdView extends NativeAdViewBase {

    public NativeImageAdView(Context context) {
        super(context);
    }

    public NativeImageAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
