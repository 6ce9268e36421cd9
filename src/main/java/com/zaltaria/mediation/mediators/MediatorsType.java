/*
 * Numeric ids for the supported mediators, used as lookup keys by MediatorProvidersFactory; no
 * constant uses id 2.
 */
package com.zaltaria.mediation.mediators;

public enum  MediatorsType {
    MEDIATOR_FS(1),
    MEDIATOR_IRON_SOURCE(3),
    MEDIATOR_ADMOB_INTERSTITIAL(4),
    MEDIATOR_ADMOB_NATIVE(5);

    private int id;

    MediatorsType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
