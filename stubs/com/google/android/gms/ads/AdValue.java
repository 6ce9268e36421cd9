// Stand-in for the Google Mobile Ads SDK (not served): the value of a paid event.
package com.google.android.gms.ads;

public class AdValue {

    public interface PrecisionType {
        int UNKNOWN = 0;
        int ESTIMATED = 1;
        int PUBLISHER_PROVIDED = 2;
        int EXACT = 3;
    }

    private final int mPrecisionType;
    private final String mCurrencyCode;
    private final long mValueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        mPrecisionType = precisionType;
        mCurrencyCode = currencyCode;
        mValueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return mPrecisionType;
    }

    public long getValueMicros() {
        return mValueMicros;
    }
}
