// Stand-in for the AppLovin MAX SDK (not served): the error a failed load reports.
package com.applovin.mediation;

public class MaxError {

    public static final int NO_FILL = 204;

    private final int mCode;
    private final String mMessage;

    public MaxError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public static MaxError noFill(String adUnitId) {
        return new MaxError(NO_FILL, "No fill for ad unit '" + adUnitId + "'");
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
