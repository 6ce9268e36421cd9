// Stand-in for the AppLovin MAX SDK (not served): told when a shown ad earns.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
