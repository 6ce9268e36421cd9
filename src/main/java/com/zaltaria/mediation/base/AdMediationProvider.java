/*
 * Keeps one cached placement object per placement id and passes ad events on to registered
 * observers, all behind a lazily created singleton. getOrCreate looks the id up in the map and, on
 * a miss, builds the object with createMediation and caches it. getAdFromPlacement only reads that
 * cache, so it returns null until getOrCreate has run for the id. destroy drops the observers and
 * the singleton reference, so the next getInstance builds a new provider with an empty map.
 */
package com.zaltaria.mediation.base;

import com.zaltaria.mediation.place.AdsInlineMediationFeed;
import com.zaltaria.mediation.place.AdsMediationFullScreenAfterMessage;
import com.zaltaria.mediation.place.AdsMediationFullScreenFeed;
import com.zaltaria.mediation.place.AdsMediationFullScreenProfile;
import com.zaltaria.mediation.place.AdsMediationFullScreenTabNavigation;
import com.zaltaria.mediation.place.IMediationPlaceable;

import java.util.ArrayList;
import java.util.HashMap;

public class AdMediationProvider {

    private static AdMediationProvider mInstance;

    private ArrayList<AdEventsObservable> mObservables = new ArrayList<>();
    private HashMap<String, IMediationPlaceable> mMediations;


    public static AdMediationProvider getInstance() {
        if (mInstance == null)
            mInstance = new AdMediationProvider();
        return mInstance;
    }

    private AdMediationProvider() {
        mMediations = new HashMap<>();
    }

    public IMediationPlaceable getOrCreate(String mediationPid) {
        IMediationPlaceable mediation;
        // A null id returns at once, so a null key is never stored and switch never sees null.
        if (mediationPid == null)
            return null;
        mediation = checkIfExist(mediationPid);
        if (mediation == null) {
            // An unknown id, such as "banner_top", makes createMediation return null. That null is
            // stored, then read back as a miss, so each later call tries again and gets null.
            mediation = createMediation(mediationPid);
            mMediations.put(mediationPid, mediation);

        }
        return mediation;
    }

    /**
     * Returns the ad of the mediation already created for the given placement.
     *
     * @param mediationPid -mediationPid place
     * @return the ad, or null if no mediation exists for the placement
     */
    public Object getAdFromPlacement(String mediationPid) {
        Object adObj = null;
        // A null id or an id never passed to getOrCreate finds nothing in the map, and the method
        // returns null.
        IMediationPlaceable mediation = checkIfExist(mediationPid);
        if (mediation != null) {
            adObj = mediation.getAd();
        }
        return adObj;

    }

    private IMediationPlaceable checkIfExist(String mediationPid) {
        return mMediations.get(mediationPid);

    }

    private IMediationPlaceable createMediation(String mediationPid) {
        // The objects come from each placement class's getInstance, so clearMediations only
        // empties this map and does not touch them.
        switch (mediationPid) {
            case "inline_bottom_bar":
                return AdsInlineMediationFeed.getInstance();


            case "fullscreen_feed":
                return AdsMediationFullScreenFeed.getInstance();

            case "fullscreen_tab_navigation":
                return AdsMediationFullScreenTabNavigation.getInstance();

            case "fullscreen_after_message":
                return AdsMediationFullScreenAfterMessage.getInstance();

            case "fullscreen_profile":
                return AdsMediationFullScreenProfile.getInstance();
        }
        return null;
    }

    /**
     * Clears the cached mediation instances.
     */
    public void clearMediations() {
        mMediations.clear();
    }


    public void sendEvent(String type, String placeNamed) {
        // Events with a null type or place name are dropped. Only the params may be null.
        if (type != null && placeNamed != null)
            notifyObservers(type, placeNamed);
    }

    public void sendEvent(String type, String placeNamed, String params) {
        if (type != null && placeNamed != null)
            notifyObservers(type, placeNamed, params);
    }

    public void registerObserver(AdEventsObservable observable) {
        // The equals check ignores a second registration, so an observer gets each event once.
        if (mObservables.contains(observable))
            return;
        mObservables.add(observable);
    }

    public void unregisterObserver(AdEventsObservable observable) {
        // Removing an observer that was never registered changes nothing.
        mObservables.remove(observable);
    }

    private void notifyObservers(String type, String placeNamed) {
        // Observers are called in the order they registered. They must not register or unregister
        // from inside notify, since the ArrayList iterator would throw
        // ConcurrentModificationException.
        for (AdEventsObservable observable : mObservables) {
            observable.notify(type, placeNamed, null);
        }
    }

    private void notifyObservers(String type, String placeNamed, String params) {
        for (AdEventsObservable observable : mObservables) {
            observable.notify(type, placeNamed, params);
        }
    }

    /**
     * After destroy this instance has no observer list, so it must not be used again; getInstance
     * returns a fresh one.
     */
    public void destroy() {
        mObservables.clear();
        mObservables = null;
        mInstance = null;
    }

}
