// Stand-in for the Yandex Mobile Ads SDK (not served): what the native ad views share: the views
// the app hands over for an ad's assets.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class NativeAdViewBase extends FrameLayout {

    TextView titleView;
    TextView bodyView;
    TextView ageView;
    TextView sponsoredView;
    TextView warningView;
    TextView domainView;
    TextView callToActionView;
    ImageView iconView;
    MediaView mediaView;

    NativeAdViewBase(Context context) {
        super(context);
    }

    NativeAdViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleView(TextView view) {
        titleView = view;
    }

    public void setBodyView(TextView view) {
        bodyView = view;
    }

    public void setAgeView(TextView view) {
        ageView = view;
    }

    public void setSponsoredView(TextView view) {
        sponsoredView = view;
    }

    public void setWarningView(TextView view) {
        warningView = view;
    }

    public void setIconView(ImageView view) {
        iconView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }
}
