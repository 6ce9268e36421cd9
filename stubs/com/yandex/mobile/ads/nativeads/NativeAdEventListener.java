// Stand-in for the Yandex Mobile Ads SDK (not served): the events of a native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdEventListener {
    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();
}
