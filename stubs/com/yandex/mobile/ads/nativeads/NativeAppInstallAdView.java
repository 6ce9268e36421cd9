// Stand-in for the Yandex Mobile Ads SDK (not served): the layout that an app-install ad is bound
// to.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NativeAppInstallAdView extends NativeAdViewBase {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallToActionView(TextView view) {
        callToActionView = view;
    }
}
