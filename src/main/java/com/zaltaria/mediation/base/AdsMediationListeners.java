/*
 * Callbacks for an ad's life: load start, success, failure, shown, opened, closed.
 */
package com.zaltaria.mediation.base;

public interface AdsMediationListeners {

    void onSuccessLoad();

    void onErrorLoad();

    void onStartLoad();

    void onShown();

    void onClose();

    void onOpen();


}
