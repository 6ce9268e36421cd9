// Stand-in for the MoPub SDK (not served): the error of a failed native ad load.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL(3, "No ads found."),
    NATIVE_RENDERER_CONFIGURATION_ERROR(11, "No renderer registered for the ad.");

    private final int mIntCode;
    private final String mMessage;

    NativeErrorCode(int intCode, String message) {
        mIntCode = intCode;
        mMessage = message;
    }

    public int getIntCode() {
        return mIntCode;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
