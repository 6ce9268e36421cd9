// Stand-in for the AppLovin MAX SDK (not served): a loaded ad, served by AppLovin itself for its ad
// unit id, earning nothing.
package com.applovin.mediation;

public class MaxAd {

    private final String mAdUnitId;

    public MaxAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return mAdUnitId;
    }

    public double getRevenue() {
        return 0;
    }
}
