// Stand-in for the Yandex Mobile Ads SDK (not served): SDK-wide settings.
package com.yandex.mobile.ads.common;

public class MobileAds {

    private static boolean sDebugErrorIndicatorEnabled = true;

    public static void enableDebugErrorIndicator(boolean enabled) {
        sDebugErrorIndicatorEnabled = enabled;
    }
}
