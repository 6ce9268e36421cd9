package com.zaltaria.mediation.base;

/**
 * AdMediationProvider calls this with type, place name and params in that order. The params are
 * null from the two-argument sendEvent.
 */
public interface AdEventsObservable {
    void notify(String type, String placeNamed, String params);
}
