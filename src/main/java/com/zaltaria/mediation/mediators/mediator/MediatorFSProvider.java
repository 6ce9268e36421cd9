/*
 * Adapts a place-specific AdsMediationBase, either the game or the conversation mediation, to
 * IMediatorProvider. The constructor picks that mediation and inits it with the context and
 * activity; every method then delegates to it.
 */
package com.zaltaria.mediation.mediators.mediator;

import android.content.Context;

import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.place.AdsMediationConversation;
import com.zaltaria.mediation.place.AdsMediationGame;
import com.zaltaria.ui.base.BaseActivity;

public class MediatorFSProvider extends MediatorProviderBase implements IMediatorProvider{

    private AdsMediationBase mMediation;

    public MediatorFSProvider(Context context, BaseActivity activity, AdsMediationBase.Places place) {
        super(context, activity, place);

        // A place outside these four leaves mMediation null, so each method null-checks it and
        // falls back to false, null or 0.
        switch (place){

            case FEED:
            case FEED_INTERNATIONAL:
                mMediation = AdsMediationGame.getInstance();
                mMediation.init(context, activity);
                break;

            case AFTER_MESSAGE:
            case AFTER_MESSAGE_INTERNATIONAL:
                mMediation = AdsMediationConversation.getInstance();
                mMediation.init(context, activity);
                break;

        }
    }

    @Override
    public boolean isAdLoaded() {
        return mMediation != null && mMediation.isLoaded();
    }

    @Override
    public AdsMediationBase.Providers getCurrentProvider() {
        if(mMediation != null)
            return mMediation.getCurrentProvider();
        else return null;
    }

    @Override
    public int show() {
        // Passes the result of showAdvert through unchanged.
        if(mMediation != null)
            return mMediation.showAdvert();
        else return 0;
    }
}
