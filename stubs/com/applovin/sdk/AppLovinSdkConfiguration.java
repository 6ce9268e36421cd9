// Stand-in for the AppLovin MAX SDK (not served): the configuration handed to the init listener. With
// no server to ask, whether a consent dialog applies is unknown.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }
}
