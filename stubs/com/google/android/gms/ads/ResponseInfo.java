// Stand-in for the Google Mobile Ads SDK (not served): which adapter served a loaded ad.
package com.google.android.gms.ads;

public class ResponseInfo {

    /** Every stand-in ad is served by AdMob itself. */
    public static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    private final String mAdapterClassName;

    public ResponseInfo(String adapterClassName) {
        mAdapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mAdapterClassName;
    }
}
