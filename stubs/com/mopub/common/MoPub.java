// Stand-in for the MoPub SDK (not served): SDK start-up and the privacy manager. No network.
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {

    private static boolean sInitialized = false;
    private static PersonalInfoManager sPersonalInfoManager;

    /**
     * Completes at once: the SDK counts as initialized and the listener, when given, is told so.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        if (sPersonalInfoManager == null) {
            sPersonalInfoManager = new PersonalInfoManager(context);
        }
        sInitialized = true;
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    /**
     * Null until the SDK is initialized.
     */
    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }
}
