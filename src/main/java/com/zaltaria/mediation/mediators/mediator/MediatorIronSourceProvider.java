package com.zaltaria.mediation.mediators.mediator;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zaltaria.mediation.base.AdsMediationBase;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class MediatorIronSourceProvider extends MediatorProviderBase implements IMediatorProvider {

    private static final String IRONSOURCE_KEY = "YOUR_IRONSOURCE_APP_KEY";

    public MediatorIronSourceProvider(Context context, Activity activity, AdsMediationBase.Places place) {
        super(context, activity, place);

        // Registers only the interstitial unit, which the load and show calls below rely on.
        IronSource.init(activity, IRONSOURCE_KEY, IronSource.AD_UNIT.INTERSTITIAL);

        // The listener is set through a static call, so each new provider replaces the one set by
        // the previous provider.
        IronSource.setInterstitialListener(new InterstitialListener() {
            /**
             * Invoked when Interstitial Ad is ready to be shown after load function was called.
             */
            @Override
            public void onInterstitialAdReady() {

            }

            /**
             * called when there is no Interstitial Ad
             * @param ironSourceError - object which represents the reason of loading failure
             */
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

            }

            /**
             * Invoked when the Interstitial Ad Unit is opened
             */
            @Override
            public void onInterstitialAdOpened() {

            }

            /*
             * Invoked when the ad is clicked.
             */
            @Override
            public void onInterstitialAdClicked() {
                Log.i("===IronSource", "clicked");
            }

            /**
             * Invoked when the Interstitial Ad Unit is closed
             */
            @Override
            public void onInterstitialAdClosed() {

            }

            /**
             * Invoked when the Interstitial Ad fails to show.
             * @param ironSourceError - object which represents the reason of showing failure
             */
            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {

            }

            /**
             * Invoked when the Interstitial Ad was shown.
             */
            @Override
            public void onInterstitialAdShowSucceeded() {

            }
        });

        // The load is requested right after init. show checks readiness itself instead of waiting
        // for onInterstitialAdReady.
        IronSource.loadInterstitial();

    }

    @Override
    public boolean isAdLoaded() {
        return false;
    }

    @Override
    public AdsMediationBase.Providers getCurrentProvider() {
        return null;
    }

    @Override
    public int show() {

        if(!IronSource.isInterstitialReady()) {
            sendFailedShownStat();
            return 0;
        }
        else{
            // The IronSource placement name follows the in-app place: feed places map to "Game",
            // message places to "Conversation".
            switch (getPlace()) {

                case FEED:
                case FEED_INTERNATIONAL:
                    IronSource.showInterstitial("Game");
                    break;

                case AFTER_MESSAGE:
                case AFTER_MESSAGE_INTERNATIONAL:
                    IronSource.showInterstitial("Conversation");
                    break;
            }
        }
        // Reached only when an interstitial was ready.
        sendSuccessShownStat();
        return 1;
    }

}
