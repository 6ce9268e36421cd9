// Stand-in for the MoPub SDK (not served): the data of one ad impression.
package com.mopub.network;

/**
 * Unlike MoPub, whose ImpressionData is made from JSON and carries more fields, this stub takes
 * six values directly.
 */
public class ImpressionData {

    private final String mAdUnitId;
    private final String mNetworkName;
    private final String mNetworkPlacementId;
    private final String mAdGroupType;
    private final Double mPublisherRevenue;
    private final String mPrecision;

    public ImpressionData(String adUnitId, String networkName, String networkPlacementId,
                          String adGroupType, Double publisherRevenue, String precision) {
        mAdUnitId = adUnitId;
        mNetworkName = networkName;
        mNetworkPlacementId = networkPlacementId;
        mAdGroupType = adGroupType;
        mPublisherRevenue = publisherRevenue;
        mPrecision = precision;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getNetworkPlacementId() {
        return mNetworkPlacementId;
    }

    public String getAdGroupType() {
        return mAdGroupType;
    }

    public Double getPublisherRevenue() {
        return mPublisherRevenue;
    }

    public String getPrecision() {
        return mPrecision;
    }
}
