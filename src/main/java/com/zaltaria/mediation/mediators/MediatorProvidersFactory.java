/*
 * Builds the interstitial ad provider for a numeric mediator id and ad place. One shared factory
 * indexes every MediatorsType constant by its id once. getProvider looks the id up and constructs
 * a fresh provider on each call, and hasProvider tells callers in advance whether getProvider will
 * return one.
 */
package com.zaltaria.mediation.mediators;

import android.content.Context;
import android.util.SparseArray;

import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.mediators.mediator.IMediatorProvider;
import com.zaltaria.mediation.mediators.mediator.MediatorAdmobInterstitialProvider;
import com.zaltaria.mediation.mediators.mediator.MediatorFSProvider;
import com.zaltaria.mediation.mediators.mediator.MediatorIronSourceProvider;
import com.zaltaria.ui.base.BaseActivity;

public class MediatorProvidersFactory {

    private static MediatorProvidersFactory mInstance;

    /**
     * Keyed by MediatorsType id. append suits the ascending ids 1, 3, 4, 5 that values() yields in
     * declaration order.
     */
    private SparseArray<MediatorsType> mTypes = new SparseArray<>();

    private MediatorProvidersFactory() {
        for (MediatorsType item : MediatorsType.values()) {
            mTypes.append(item.getId(), item);
        }
    }

    /**
     * Lazily creates the single shared factory on the first call and returns that same instance
     * afterwards.
     */
    public static MediatorProvidersFactory getInstance() {
        if (mInstance == null) {
            mInstance = new MediatorProvidersFactory();
        }
        return mInstance;
    }

    public IMediatorProvider getProvider(Context context, BaseActivity activity, int id, AdsMediationBase.Places place) {
        // The id must be known. For an unknown id such as 2, SparseArray.get returns null, and
        // switching on a null enum throws NullPointerException. Id 3 maps to MEDIATOR_IRON_SOURCE
        // and yields a new MediatorIronSourceProvider.
        switch (mTypes.get(id)) {

            case MEDIATOR_FS:
                return new MediatorFSProvider(context, activity, place);

            case MEDIATOR_IRON_SOURCE:
                return new MediatorIronSourceProvider(context, activity, place);

            case MEDIATOR_ADMOB_INTERSTITIAL:
                return new MediatorAdmobInterstitialProvider(context, activity, place);

        }
        // MEDIATOR_ADMOB_NATIVE has no case here, so id 5 returns null; hasProvider refuses it.
        return null;
    }

    /**
     * True only for the ids that getProvider builds a provider for.
     */
    public boolean hasProvider(int id) {
        return mTypes.get(id) != null && mTypes.get(id) != MediatorsType.MEDIATOR_ADMOB_NATIVE;
    }
}
