// Stand-in for the Google Mobile Ads SDK (not served): initialization completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String sAppId;

    public static void initialize(Context context, String applicationId) {
        sAppId = applicationId;
    }
}
