/*
 * Contract each ad provider meets: a readiness check, lookup of the active provider, and show
 * returning an int result.
 */
package com.zaltaria.mediation.mediators.mediator;

import com.zaltaria.mediation.base.AdsMediationBase;

public interface IMediatorProvider {

     boolean isAdLoaded();

     AdsMediationBase.Providers getCurrentProvider();

     int show();
}
