// Stand-in for the ironSource SDK (not served): init completes at once. An interstitial load answers
// on the main looper (without an app key, or without the interstitial unit in init, it gets the
// no-fill error); showInterstitial reports it opened and shown, then closed.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.Arrays;

public class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL
    }

    private static String sAppKey;
    private static boolean sInterstitialUnit;
    private static InterstitialListener sInterstitialListener;
    private static boolean sInterstitialReady;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        sAppKey = appKey;
        sInterstitialUnit = Arrays.asList(adUnits).contains(AD_UNIT.INTERSTITIAL);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(() -> {
            sInterstitialReady = !TextUtils.isEmpty(sAppKey) && sInterstitialUnit;
            if (sInterstitialListener == null) return;
            if (sInterstitialReady) sInterstitialListener.onInterstitialAdReady();
            else sInterstitialListener.onInterstitialAdLoadFailed(IronSourceError.noFill());
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial(String placementName) {
        final InterstitialListener listener = sInterstitialListener;
        if (!sInterstitialReady) {
            if (listener != null) listener.onInterstitialAdShowFailed(IronSourceError.noFill());
            return;
        }
        Log.i("IronSource", "show: Ad " + placementName);
        sInterstitialReady = false;
        if (listener == null) return;
        listener.onInterstitialAdOpened();
        listener.onInterstitialAdShowSucceeded();
        new Handler(Looper.getMainLooper()).post(listener::onInterstitialAdClosed);
    }
}
