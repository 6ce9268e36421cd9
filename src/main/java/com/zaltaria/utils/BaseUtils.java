/*
 * Small static helpers for the current locale and for platform version checks.
 */
package com.zaltaria.utils;

import android.os.Build;

import com.zaltaria.application.IHappy;

import java.util.Locale;

public class BaseUtils {

    /**
     * The locale of the app's current configuration.
     */
    public static Locale getLocale() {
        // Configuration.locale is deprecated from API 24, where the first entry of the locale list
        // is the primary locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IHappy.getAppContext().getResources().getConfiguration().getLocales().get(0);
        }
        return IHappy.getAppContext().getResources().getConfiguration().locale;
    }

    public static boolean isMarshmallowAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreoAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
