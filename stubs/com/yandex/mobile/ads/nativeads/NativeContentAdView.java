// Stand-in for the Yandex Mobile Ads SDK (not served): the layout that a content ad is bound to.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NativeContentAdView extends NativeAdViewBase {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDomainView(TextView view) {
        domainView = view;
    }
}
