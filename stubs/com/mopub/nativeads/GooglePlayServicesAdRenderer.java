// Stand-in for the MoPub AdMob adapter (not served): renders AdMob-backed native ads into the
// binder's layout. This stand-in serves no AdMob-backed ads, so no ad of this build is one it
// supports.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer<BaseNativeAd> {

    private final GooglePlayServicesViewBinder mViewBinder;

    public GooglePlayServicesAdRenderer(GooglePlayServicesViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return BinderViews.inflate(context, parent, mViewBinder.layoutId);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        BinderViews.render(view, ad, mViewBinder.titleId, mViewBinder.textId, mViewBinder.callToActionId);
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return false;
    }
}
