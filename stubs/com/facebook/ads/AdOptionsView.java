// Stand-in for the Facebook Audience Network SDK (not served): the AdChoices mark of a native ad, a
// small "AdChoices" label laid out in the given orientation.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdOptionsView extends LinearLayout {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout nativeAdLayout) {
        this(context, ad, nativeAdLayout, Orientation.HORIZONTAL, 23);
    }

    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout nativeAdLayout, Orientation orientation, int iconSizeDp) {
        super(context);
        setOrientation(orientation == Orientation.VERTICAL ? VERTICAL : HORIZONTAL);
        TextView label = new TextView(context);
        label.setText("AdChoices");
        label.setTextSize(iconSizeDp / 2f);
        addView(label);
    }
}
