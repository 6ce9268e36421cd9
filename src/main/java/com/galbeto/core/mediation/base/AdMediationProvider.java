/*
 * Process-wide singleton that maps placement names to their mediation objects and relays ad events
 * to registered observers. getOrCreate looks a name up in mMediations. On a miss it builds the
 * mediation by matching the name against ten known strings and caches the result.
 * getAdFromPlacement only reads that cache. sendEvent passes events to each observer in
 * registration order, with params null in the two-argument form. destroy unregisters every
 * observer and drops the singleton, so the next getInstance builds a fresh provider with empty
 * maps.
 */
package com.galbeto.core.mediation.base;

import com.galbeto.core.mediation.place.AdsInlineMediationChat;
import com.galbeto.core.mediation.place.AdsInlineMediationFeed;
import com.galbeto.core.mediation.place.AdsMediationChatReward;
import com.galbeto.core.mediation.place.AdsMediationEventsReward;
import com.galbeto.core.mediation.place.AdsMediationFullScreenAfterMessage;
import com.galbeto.core.mediation.place.AdsMediationFullScreenFeed;
import com.galbeto.core.mediation.place.AdsMediationFullScreenProfile;
import com.galbeto.core.mediation.place.AdsMediationFullScreenTabNavigation;
import com.galbeto.core.mediation.place.AdsMediationNativeFeed;
import com.galbeto.core.mediation.place.AdsMediationSuperLikeReward;
import com.galbeto.core.mediation.place.IMediationPlaceable;

import java.util.ArrayList;
import java.util.HashMap;

public class AdMediationProvider {
    private static AdMediationProvider mInstance;
    private ArrayList<AdEventsObservable> mObservables = new ArrayList<>();
    public HashMap<String,Object> customMaxAdObjects = new HashMap<>();

    private HashMap<String, IMediationPlaceable> mMediations = new HashMap<>();

    public static AdMediationProvider getInstance() {
        // Created lazily on the first call.
        if (mInstance == null) {
            mInstance = new AdMediationProvider();
        }
        return mInstance;
    }

    /**
     * A private constructor means instances come only through getInstance.
     */
    private AdMediationProvider() {

    }

    public IMediationPlaceable getOrCreate(String placeNamed) {
        // A null name yields null and is never cached.
        if (placeNamed == null) return null;
        IMediationPlaceable placeable = checkIfExist(placeNamed);
        if (placeable == null) {
            // For a name outside the ten cases, createMediation returns null and null is cached,
            // so each later call misses and tries again.
            placeable = createMediation(placeNamed);
            mMediations.put(placeNamed, placeable);
        }
        return placeable;
    }

    public Object getAdFromPlacement(String placeNamed) {
        // Unlike getOrCreate, this never creates anything: a name not requested before, or a null
        // name, gives null.
        IMediationPlaceable mediationPlaceable = checkIfExist(placeNamed);
        if (mediationPlaceable != null) {
            return mediationPlaceable.getAd();
        }
        return null;
    }

    private IMediationPlaceable checkIfExist(String placeNamed) {
        return mMediations.get(placeNamed);
    }

    public String getMediationPlacementId(String placeNamed) {
        // A name that matches no case below keeps this default.
        String placementId = "";
        // The name must not be null, because switching on a null String throws
        // NullPointerException.
        switch (placeNamed) {
            case "reward-events":
                placementId = AdsMediationBase.Places.REWARD_EVENTS.getId();
                break;
            case "feed-native":
                placementId = AdsMediationBase.Places.FEED_NATIVE.getId();
                break;
            case "fullscreen_feed":
                placementId = AdsMediationBase.Places.FEED.getId();
                break;
            case "fullscreen_after_message":
                placementId = AdsMediationBase.Places.AFTER_MESSAGE.getId();
                break;
            case "fullscreen_profile":
                placementId = AdsMediationBase.Places.PROFILE.getId();
                break;
            case "fullscreen_tab_navigation":
                placementId = AdsMediationBase.Places.TAB_NAVIGATION.getId();
                break;
            case "inline_bottom_bar":
                placementId = AdsMediationBase.Places.INLINE_BOTTOM.getId();
                break;
            case "inline-nativ-chat":
                placementId = AdsMediationBase.Places.INLINE_NATIVE_CHAT.getId();
                break;
            case "chat-reward":
                placementId = AdsMediationBase.Places.CHAT_REWARD.getId();
                break;
            case "super-like-reward":
                placementId = AdsMediationBase.Places.SUPER_LIKE_REWARD.getId();
                break;
        }
        return placementId;
    }

    private IMediationPlaceable createMediation(String placeNamed) {
        IMediationPlaceable mediationPlaceable = null;
        // These ten names are the same ones getMediationPlacementId handles; a new place needs a
        // case in both switches.
        switch (placeNamed) {
            case "reward-events":
                mediationPlaceable = AdsMediationEventsReward.getInstance();
                break;
            case "feed-native":
                mediationPlaceable = AdsMediationNativeFeed.getInstance();
                break;
            case "fullscreen_feed":
                mediationPlaceable = AdsMediationFullScreenFeed.getInstance();
                break;
            case "fullscreen_after_message":
                mediationPlaceable = AdsMediationFullScreenAfterMessage.getInstance();
                break;
            case "fullscreen_profile":
                mediationPlaceable = AdsMediationFullScreenProfile.getInstance();
                break;
            case "fullscreen_tab_navigation":
                mediationPlaceable = AdsMediationFullScreenTabNavigation.getInstance();
                break;
            case "inline_bottom_bar":
                mediationPlaceable = AdsInlineMediationFeed.getInstance();
                break;
            case "inline-nativ-chat":
                mediationPlaceable = AdsInlineMediationChat.getInstance();
                break;
            case "chat-reward":
                mediationPlaceable = AdsMediationChatReward.getInstance();
                break;
            case "super-like-reward":
                mediationPlaceable = AdsMediationSuperLikeReward.getInstance();
                break;
        }
        return mediationPlaceable;
    }

    public void clearMediations() {
        // Only the cache is emptied, so the next getOrCreate for a name calls createMediation
        // again.
        mMediations.clear();
    }

    public void sendEvent(String type, String placeNamed) {
        // Events with a null type or name are dropped without notifying anyone.
        if (type == null || placeNamed == null) return;
        notifyObservers(type, placeNamed);
    }

    public void sendEvent(String type, String placeNamed, String params) {
        if (type == null || placeNamed == null) return;
        notifyObservers(type, placeNamed, params);
    }

    public void registerObserver(AdEventsObservable observable) {
        // Registration happens at most once per observer, judged by equals through contains.
        if (mObservables.contains(observable)) return;

        mObservables.add(observable);
    }

    public void unregisterObserver(AdEventsObservable observable) {
        mObservables.remove(observable);
    }

    private void notifyObservers(String type, String placeNamed) {
        // Observers must not register or unregister from inside notify, because this loop walks
        // the live ArrayList and its iterator throws ConcurrentModificationException.
        for (AdEventsObservable observer : mObservables) {
            observer.notify(type, placeNamed, null);
        }
    }

    private void notifyObservers(String type, String placeNamed, String params) {
        for (AdEventsObservable observer : mObservables) {
            observer.notify(type, placeNamed, params);
        }
    }

    public void destroy() {
        // Iterate over a copy, since unregisterObserver modifies the list
        for (AdEventsObservable observable : new ArrayList<>(mObservables)) {
            unregisterObserver(observable);
        }
        // After destroy this instance has no observer list, so callers must get the new instance
        // from getInstance.
        mObservables = null;
        mInstance = null;
    }
}
