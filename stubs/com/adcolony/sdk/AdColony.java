// Stand-in for the AdColony SDK (not served): configuration completes at once and keeps its ids.
package com.adcolony.sdk;

import android.app.Activity;
import android.text.TextUtils;

public class AdColony {

    private static String sAppId;
    private static String[] sZoneIds;

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        if (TextUtils.isEmpty(appId)) return false;
        sAppId = appId;
        sZoneIds = zoneIds;
        return true;
    }
}
