/*
 * Declares what a network adapter offers: two init forms, loading an ad, and returning it as an
 * Object, optionally by key.
 */
package com.zaltaria.mediation.base;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.mediation.model.AdsProviderUnit;

public interface AdsMediationAdapter {
    void init(Context context, Activity activity, AdsProviderUnit adsProviderUnit, AdsMediationBase adsMediation);
    void init();
    void loadAd();
    Object getAd();
    Object getAd(String key);
}
