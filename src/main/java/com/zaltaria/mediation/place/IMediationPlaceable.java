package com.zaltaria.mediation.place;

import android.content.Context;

import com.zaltaria.mediation.base.OnAdStateListener;
import com.zaltaria.ui.base.BaseActivity;

/**
 * What callers use to show an ad at a place: id, listener, loaded check, display and log name.
 */
public interface IMediationPlaceable {

    /**
     * Получение идентификатора канала размещения.
     * @return идентификатор канала.
     */
    int getPlaceId();

    /**
     * Установка обратного слушателя.
     * @param listener объект слушателя.
     */
    void setAdStateListener(OnAdStateListener listener);

    /**
     * Реализация отображения объявления.
     */
    int showAdvert();

    /**
     * Проверка, загружено ли объявление.
     */
    boolean isAdLoaded();

    /**
     * Наименование канала размещения. Используется для логов.
     * @return наименование канала.
     */
    String getPlaceNamed();

    Object getAd();

    void init(Context context, BaseActivity activity);
}
