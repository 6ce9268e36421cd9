/*
 * Holds the single ad placement for the full-screen tab navigation slot. It fills the inherited
 * provider list with ten provider ids and picks a place id by regional mode. Provider callbacks
 * reach onSuccessLoad or onErrorLoad, which first let the base class update its state and then
 * forward the outcome to the one listener. That outcome is tagged with the name
 * fullscreen_tab_navigation. A failed load is also sent as an update_ad_status event through the
 * shared AdMediationProvider, while showing and the loaded check go straight to the base class.
 */
package com.zaltaria.mediation.place;

import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.base.OnAdStateListener;

import java.util.List;

public class AdsMediationFullScreenTabNavigation extends AdsMediationBase implements IMediationPlaceable {

    /**
     * В этом мест указываем все провайдеры доступные для этого блока.
     *
     * @return List с идентификаторами установленных провайдеров.
     */
    @Override
    public List<Integer> setAvailableProviders() {
        // Clearing first keeps repeated calls from appending the same ids again, so the list holds
        // exactly the ten ids added below.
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
        mAvailableProviders.add(AdsMediationBase.Providers.MAX_INTERSTITIAL.getId());

        return mAvailableProviders;
    }

    /**
     * Получение идентификатора канала размещения.
     *
     * @return идентификатор канала.
     */
    @Override
    public int getPlaceId() {
        // Evaluated on every call, so the id follows the current regional mode: when
        // isInternational() is true the international tab navigation place is returned, otherwise
        // the regular one.
        return IHappy.isInternational()
                ? Places.TAB_NAVIGATION_INTERNATIONAL.getId()
                : Places.TAB_NAVIGATION.getId();
    }

    /**
     * Наименование канала размещения. Используется для логов.
     *
     * @return наименование канала.
     */
    public String getPlaceNamed() {
        return "fullscreen_tab_navigation";
    }



    private static AdsMediationFullScreenTabNavigation mInstance = null;
    /**
     * Creates the instance on the first call and reuses it afterwards; the private constructor
     * keeps other classes from making more.
     */
    public static AdsMediationFullScreenTabNavigation getInstance() {
        if (mInstance == null) {
            mInstance = new AdsMediationFullScreenTabNavigation();
        }
        return mInstance;
    }
    private AdsMediationFullScreenTabNavigation() {
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns the forwarding off.
     */
    private OnAdStateListener mListener;
    public void setAdStateListener(OnAdStateListener listener) {
        mListener = listener;
    }

    /**
     * Колбэк вызывается провайдером при успешной загрузке объявления.
     */
    public void onSuccessLoad() {
        super.onSuccessLoad();
        if (mListener != null) {
            mListener.onSuccessLoad(getPlaceNamed());
        }
    }

    /**
     * Колбэк вызывается провайдером при неудачной загрузке объявления.
     */
    public void onErrorLoad() {
        super.onErrorLoad();
        if (mListener != null) {
            mListener.onFailedLoad(getPlaceNamed());
        }
        // Sent whether or not a listener is set, after the base class has handled the failure.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
    }

    /**
     * Подготовка и вызов объявления.
     */
    public int showAdvert() {
        return super.showAdvert();
    }

    public boolean isAdLoaded() {
        return super.isLoaded();
    }

}
