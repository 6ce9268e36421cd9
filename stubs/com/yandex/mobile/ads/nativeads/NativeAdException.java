// Stand-in for the Yandex Mobile Ads SDK (not served): a native ad could not be bound to a view.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
    public NativeAdException(String message) {
        super(message);
    }
}
