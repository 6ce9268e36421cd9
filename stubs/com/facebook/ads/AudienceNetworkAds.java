// Stand-in for the Facebook Audience Network SDK (not served): initialization completes at once.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static boolean sInitialized;

    public static void initialize(Context context) {
        sInitialized = true;
    }
}
