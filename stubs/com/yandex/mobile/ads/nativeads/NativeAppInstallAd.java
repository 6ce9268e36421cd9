// Stand-in for the Yandex Mobile Ads SDK (not served): a native ad for an app to install.
package com.yandex.mobile.ads.nativeads;

public class NativeAppInstallAd extends NativeGenericAd {

    NativeAppInstallAd(NativeAdAssets assets) {
        super(assets);
    }

    public void bindAppInstallAd(NativeAppInstallAdView adView) throws NativeAdException {
        bind(adView);
    }
}
