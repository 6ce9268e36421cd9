/*
 * Shared state for mediator providers: the context, activity and place given at construction, read
 * back through getters. It also offers two stat hooks that subclasses call after a successful or
 * failed show. The hooks are empty here, so calling them has no effect unless a subclass overrides
 * them.
 */
package com.zaltaria.mediation.mediators.mediator;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.ui.base.BaseActivity;

public class MediatorProviderBase {

    private Activity mActivity;
    private AdsMediationBase.Places mPlace;
    private Context mContext;

    public MediatorProviderBase(Context context, BaseActivity activity, AdsMediationBase.Places place) {
        mContext = context;
        mActivity = activity;
        mPlace = place;
    }

    /**
     * Stores the same three values as the BaseActivity overload; it lets callers holding a plain
     * Activity construct a provider.
     */
    public MediatorProviderBase(Context context, Activity activity, AdsMediationBase.Places place) {
        mContext = context;
        mActivity = activity;
        mPlace = place;
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public AdsMediationBase.Places getPlace() {
        return mPlace;
    }

    public void sendSuccessShownStat() {

    }

    public void sendFailedShownStat() {

    }

}
