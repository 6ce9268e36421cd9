// Stand-in for the AppLovin MAX SDK (not served): keeps the user's consent.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static boolean sHasUserConsent;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        sHasUserConsent = hasUserConsent;
    }
}
