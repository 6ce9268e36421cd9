/*
 * Handles the full-screen profile ad as a lazily created singleton on AdsMediationBase, with its
 * place id chosen by IHappy.isInternational. It offers the same ten providers as the other
 * full-screen places. Load results reach an optional listener under "fullscreen_profile", and
 * failures also send an "update_ad_status" event. The ad is shown only when a caller invokes
 * showAdvert.
 */
package com.zaltaria.mediation.place;

import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.base.OnAdStateListener;

import java.util.List;

public class AdsMediationFullScreenProfile extends AdsMediationBase implements IMediationPlaceable {

    private static AdsMediationFullScreenProfile mInstance;
    /**
     * Stays null until setAdStateListener is called; the callbacks skip notification while it is
     * null.
     */
    private OnAdStateListener mListener;

    @Override
    public int getPlaceId() {
        return IHappy.isInternational() ? Places.PROFILE_INTERNATIONAL.getId() : Places.PROFILE.getId();
    }

    @Override
    public List<Integer> setAvailableProviders() {
        // Starts from an empty list each time, so calling this more than once gives the same ten
        // ids in this order.
        mAvailableProviders.clear();
        mAvailableProviders.add(Providers.YANDEX_NATIVE.getId());
        mAvailableProviders.add(Providers.YANDEX_INTERSTETIAL.getId());
        mAvailableProviders.add(Providers.MY_TARGET_NATIVE.getId());
        mAvailableProviders.add(Providers.ADMOB_NATIVE.getId());
        mAvailableProviders.add(Providers.ADMOB_INTERSTITIAL.getId());
        mAvailableProviders.add(Providers.MOPUB.getId());
        mAvailableProviders.add(Providers.MOPUB_INTERSTITIAL.getId());
        mAvailableProviders.add(Providers.FACEBOOK_NATIVE.getId());
        mAvailableProviders.add(Providers.FACEBOOK_INTERSTITIAL.getId());
        mAvailableProviders.add(Providers.MAX_INTERSTITIAL.getId());
        return mAvailableProviders;
    }

    private AdsMediationFullScreenProfile() {
    }

    public static AdsMediationFullScreenProfile getInstance() {
        if (mInstance == null) {
            mInstance = new AdsMediationFullScreenProfile();
        }
        return mInstance;
    }

    @Override
    public void setAdStateListener(OnAdStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onSuccessLoad() {
        super.onSuccessLoad();
        // Success goes to the listener only; showing is left to a later showAdvert call.
        if (mListener != null) mListener.onSuccessLoad(getPlaceNamed());
    }

    @Override
    public void onErrorLoad() {
        super.onErrorLoad();
        if (mListener != null) mListener.onFailedLoad(getPlaceNamed());
        // The base handling runs first, then the listener, then the "failed" status event tagged
        // with this place's name.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
    }

    @Override
    public int showAdvert() {
        // Returns whatever result code the base showAdvert produces.
        return super.showAdvert();
    }

    @Override
    public boolean isAdLoaded() {
        return super.isLoaded();
    }

    @Override
    public String getPlaceNamed() {
        // Identifies this place in listener callbacks and in the failure event.
        return "fullscreen_profile";
    }
}
