package com.zaltaria.mediation.base;

/**
 * AdMediationProvider calls this with category, action and label in that order. The label is null
 * from the two-argument sendEvent.
 */
public interface AdEventsObservable {
    void notify(String action, String mediationName, String mediationTag);
}
