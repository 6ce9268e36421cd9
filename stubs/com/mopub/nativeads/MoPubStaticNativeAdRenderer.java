// Stand-in for the MoPub SDK (not served): renders MoPub's own native ads into the ViewBinder's
// layout.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer<BaseNativeAd> {

    private final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return BinderViews.inflate(context, parent, mViewBinder.layoutId);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        // Only title, text and call-to-action are filled here; MoPub's renderer also loads the
        // images.
        BinderViews.render(view, ad, mViewBinder.titleId, mViewBinder.textId, mViewBinder.callToActionId);
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return nativeAd instanceof StaticNativeAd;
    }
}
