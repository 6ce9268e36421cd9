// Stand-in for the Facebook Audience Network SDK (not served): the error a failed load reports.
package com.facebook.ads;

public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    static AdError noFill(String placementId) {
        return new AdError(NO_FILL_ERROR_CODE, "No fill for placement '" + placementId + "'");
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
