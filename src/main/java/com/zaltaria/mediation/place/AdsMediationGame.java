/*
 * Defines the game ad placement as a single instance that lists nine provider ids for the base
 * mediation class and reports a feed place id chosen by regional mode.
 */
package com.zaltaria.mediation.place;

import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdsMediationBase;

import java.util.List;

public class AdsMediationGame extends AdsMediationBase {

    /**
     * В этом мест указываем все провайдеры доступные для этого блока.
     *
     * @return List с идентификаторами установленных провайдеров.
     */
    @Override
    public List<Integer> setAvailableProviders() {
        // Cleared before refilling so calling again yields the same nine ids instead of
        // duplicates; unlike the tab navigation placement, no MAX interstitial id is added.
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
        // Uses the feed place ids: the international one when isInternational() is true, the
        // regular feed otherwise, checked on each call.
        return IHappy.isInternational() ? Places.FEED_INTERNATIONAL.getId() : Places.FEED.getId();
    }

    /**
     * Наименование канала размещения. Используется для логов.
     *
     * @return наименование канала.
     */
    @Override
    public String getPlaceNamed() {
        // No placement name is given, so callers of getPlaceNamed get null and must allow for it.
        return null;
    }

    private static AdsMediationGame mInstance = null;
    /**
     * Lazily creates the one instance on the first call and returns it afterwards; the private
     * constructor below prevents other instances.
     */
    public static AdsMediationGame getInstance() {
        if (mInstance == null) {
            mInstance = new AdsMediationGame();
        }
        return mInstance;
    }
    private AdsMediationGame() {

    }

}
