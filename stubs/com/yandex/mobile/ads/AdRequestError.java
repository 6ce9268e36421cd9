// Stand-in for the Yandex Mobile Ads SDK (not served): why a load failed.
package com.yandex.mobile.ads;

public class AdRequestError {

    public static class Code {
        public static final int NO_FILL = 4;
    }

    private final int mCode;
    private final String mDescription;

    public AdRequestError(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    static AdRequestError noFill() {
        return new AdRequestError(Code.NO_FILL, "Ad request completed successfully, but there are no ads available.");
    }
}
