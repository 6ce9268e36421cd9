// Stand-in for the MoPub SDK (not served): the error of a failed interstitial load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL(3, "No ads found.");

    private final int mIntCode;
    private final String mMessage;

    MoPubErrorCode(int intCode, String message) {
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
