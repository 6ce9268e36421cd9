// Stand-in for the myTarget SDK (not served): makes the SDK's own views.
package com.my.target.nativeads.factories;

import android.content.Context;

import com.my.target.nativeads.views.MediaAdView;

public class NativeViewsFactory {

    public static MediaAdView getMediaAdView(Context context) {
        return new MediaAdView(context);
    }
}
