// Stand-in for the MoPub SDK (not served): receives the impressions ImpressionsEmitter sends.
package com.mopub.network;

public interface ImpressionListener {
    void onImpression(String adUnitId, ImpressionData impressionData);
}
