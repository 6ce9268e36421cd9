// Stand-in for the Yandex Mobile Ads SDK (not served): a native ad that is only an image.
package com.yandex.mobile.ads.nativeads;

public class NativeImageAd extends NativeGenericAd {

    NativeImageAd(NativeAdAssets assets) {
        super(assets);
    }

    public void bindImageAd(NativeImageAdView adView) throws NativeAdException {
        bind(adView);
    }
}
