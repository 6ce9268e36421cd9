// Stand-in for the AppLovin MAX SDK (not served): initialization completes at once.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    private static AppLovinSdk sInstance;
    private String mMediationProvider;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) sInstance = new AppLovinSdk();
        return sInstance;
    }

    public void setMediationProvider(String mediationProvider) {
        mMediationProvider = mediationProvider;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        getInstance(context);
        // The listener runs at once on the calling thread, whereas the real SDK reports back
        // later, once its asynchronous setup ends.
        if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }
}
