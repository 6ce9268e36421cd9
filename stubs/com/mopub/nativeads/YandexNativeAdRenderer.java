// Stand-in for the MoPub Yandex adapter (not served): renders Yandex-backed native ads into the
// binder's layout. This stand-in serves no Yandex-backed ads, so no ad of this build is one it
// supports.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class YandexNativeAdRenderer implements MoPubAdRenderer<BaseNativeAd> {

    private final YandexViewBinder mViewBinder;

    public YandexNativeAdRenderer(YandexViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return BinderViews.inflate(context, parent, mViewBinder.layoutId);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        BinderViews.render(view, ad, mViewBinder.titleId, mViewBinder.bodyId, mViewBinder.callToActionId);
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return false;
    }
}
