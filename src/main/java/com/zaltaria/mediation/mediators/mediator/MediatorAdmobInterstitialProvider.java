/*
 * Shows an AdMob interstitial for one place. The constructor initialises Mobile Ads, attaches a
 * listener, chooses the ad unit from the place and starts loading at once, so each instance
 * requests one ad. show() displays that ad only after its load has finished and returns 1,
 * otherwise 0. Both outcomes are reported through the base class's stat hooks.
 */
package com.zaltaria.mediation.mediators.mediator;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.statistics.Statistic;

public class MediatorAdmobInterstitialProvider extends MediatorProviderBase implements IMediatorProvider {

    private static final String ADMOB_INTERSTITIAL_UNIT_ID_GAME = "ca-app-pub-0000000000000000/0000000001";
    private static final String ADMOB_INTERSTITIAL_UNIT_ID_CHAT = "ca-app-pub-0000000000000000/0000000002";

    public static final String ADMOB_INTERSTITIAL_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    private InterstitialAd mAdmobInterstitialAd;

    public MediatorAdmobInterstitialProvider(Context context, BaseActivity activity, AdsMediationBase.Places place) {
        super(context, activity, place);
        Statistic.getInstance();

        MobileAds.initialize(activity, ADMOB_INTERSTITIAL_APP_ID);

        // Create an ad.
        mAdmobInterstitialAd = new InterstitialAd(context);
        mAdmobInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
        // Feed places share the game unit and after-message places share the chat unit. A place
        // outside these four leaves the ad unit unset.
        switch (place){

            case FEED:
            case FEED_INTERNATIONAL:
                mAdmobInterstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_UNIT_ID_GAME);
                break;

            case AFTER_MESSAGE:
            case AFTER_MESSAGE_INTERNATIONAL:
                mAdmobInterstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_UNIT_ID_CHAT);
                break;
        }

        // setAdUnitId above must run before this request, since AdMob requires an ad unit before
        // loadAd.
        mAdmobInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public AdsMediationBase.Providers getCurrentProvider() {
        return null;
    }

    @Override
    public boolean isAdLoaded() {
        return false;
    }

    @Override
    public int show() {

        // Both conditions are needed. With no activity to host the ad, or a load still pending or
        // failed, control falls through to the failed stat and returns 0.
        if(getActivity() != null && mAdmobInterstitialAd.isLoaded()) {
            sendSuccessShownStat();
            mAdmobInterstitialAd.show();
            return 1;
        }
        sendFailedShownStat();
        return 0;
    }
}
