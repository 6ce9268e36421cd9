/*
 * Defines the profile ad placement as a single instance that supplies nine provider ids to the
 * base mediation class and a profile place id chosen by regional mode.
 */
package com.zaltaria.mediation.place;

import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdsMediationBase;

import java.util.List;

public class AdsMediationProfile extends AdsMediationBase {

    /**
     * В этом мест указываем все провайдеры доступные для этого блока.
     *
     * @return List с идентификаторами установленных провайдеров.
     */
    @Override
    public List<Integer> setAvailableProviders() {
        // Cleared first so repeated calls return the same nine ids rather than growing the list;
        // the provider set matches the game placement.
        mAvailableProviders.clear();

        mAvailableProviders.add(AdsMediationBase.Providers.YANDEX_NATIVE.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.YANDEX_INTERSTETIAL.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.MY_TARGET_NATIVE.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.ADMOB_NATIVE.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.ADMOB_INTERSTITIAL.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.MOPUB.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.MOPUB_INTERSTITIAL.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        mAvailableProviders.add(AdsMediationBase.Providers.FACEBOOK_INTERSTITIAL.getId());

        return mAvailableProviders;
    }

    /**
     * Получение идентификатора канала размещения.
     *
     * @return идентификатор канала.
     */
    @Override
    public int getPlaceId() {
        // Returns the international profile place id when isInternational() is true and the
        // regular profile id otherwise, checked on each call.
        return IHappy.isInternational() ? AdsMediationBase.Places.PROFILE_INTERNATIONAL.getId() : AdsMediationBase.Places.PROFILE.getId();
    }

    /**
     * Наименование канала размещения. Используется для логов.
     *
     * @return наименование канала.
     */
    @Override
    public String getPlaceNamed() {
        // Callers get null instead of a placement name and must handle that value.
        return null;
    }

    private static AdsMediationProfile mInstance = null;
    /**
     * The instance is built on the first call and returned unchanged afterwards; the private
     * constructor blocks creation from outside the class.
     */
    public static AdsMediationProfile getInstance() {
        if (mInstance == null) {
            mInstance = new AdsMediationProfile();
        }
        return mInstance;
    }
    private AdsMediationProfile() {
    }
    
}
