// Stand-in for the Yandex Mobile Ads SDK (not served): a native ad about a site or its content.
package com.yandex.mobile.ads.nativeads;

public class NativeContentAd extends NativeGenericAd {

    NativeContentAd(NativeAdAssets assets) {
        super(assets);
    }

    public void bindContentAd(NativeContentAdView adView) throws NativeAdException {
        bind(adView);
    }
}
