/*
 * Loads one Bigo interstitial for a provider unit and forwards its lifecycle to the mediation
 * context. init keeps the activity only through a weak reference. loadAd must follow init, because
 * it reads the provider unit's block id, and it registers this object as load listener. onAdLoaded
 * stores the ad and attaches this object for interaction callbacks. Opening and closing are also
 * broadcast through AdMediationProvider as update_ad_status events tagged with the place name, and
 * both getAd variants return the same stored interstitial.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

import java.lang.ref.WeakReference;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAd;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;

public class BigoInterstitialAdsMediationAdapter implements AdsMediationAdapter,
        AdLoadListener<InterstitialAd>, AdInteractionListener {
    private AdsMediationBase mMediationContext;
    private AdsProviderUnit mProviderUnit;
    private InterstitialAd mInterstitialAd;
    private Object mHiddenAd;
    //WeakReference
    private WeakReference<Activity> mActivityReference;
    private Context mContext;

    @Override
    public void init() {
        if (mContext != null && mActivityReference != null && mProviderUnit != null && mMediationContext != null) {
            // The activity is read back from the weak reference and may be null if it has been
            // collected; it is passed on either way.
            init(mContext, mActivityReference.get(), mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        mMediationContext = mediationContext;
        mProviderUnit = providerUnit;
        // A weak reference means this adapter does not keep the activity alive.
        mActivityReference = new WeakReference<Activity>(activity);
        mContext = context;
    }

    @Override
    public void loadAd() {
        // Only the start notification depends on the mediation context; the request is sent
        // whether or not one is set.
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }

        InterstitialAdRequest adRequest = new InterstitialAdRequest.Builder()
                .withSlotId(mProviderUnit.getBlockId())
                .build();

        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader.Builder()
                .withAdLoadListener(this)
                .build();

        // The outcome arrives asynchronously in onAdLoaded or onError.
        interstitialAdLoader.loadAd(adRequest);

    }

    @Override
    public Object getAd() {
        return mInterstitialAd;
    }

    @Override
    public Object getAd(String placeId) {
        // placeId is ignored, because the adapter holds a single interstitial.
        return mInterstitialAd;
    }

    public Object getHiddenAd() {
        return mHiddenAd;
    }

    @Override
    public void onAdError(AdError adError) {
        //Error
        if (mProviderUnit != null) {
            // Logged whenever a provider unit exists, with a null place id if there is no
            // mediation context; the load error is then reported only if a context exists.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adError.getMessage(), adError.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdImpression() {
        //Если админедиатором данные еще "не пришли", показов не считаем
        if (!mProviderUnit.isHasDetailsFromAdmediator()) {
            return;
        }
        mMediationContext.onWatched(mProviderUnit);
    }

    @Override
    public void onAdClicked() {
        // Passes true as third argument, where the banner and native adapters pass false; no
        // separate click_on_ad event is sent here.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onShown();
        // Sent after onShown; the event identifies the placement by its name, not by its id.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }



    @Override
    public void onAdClosed() {
        // On close only the status event is sent; the mediation context gets no callback.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onError(AdError adError) {
        if (mProviderUnit != null) {
            // Load failure, handled the same way as onAdError: log when a unit exists, then
            // onErrorLoad when a context exists.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adError.getMessage(), adError.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // With no mediation context the loaded ad is dropped, neither stored nor given this
        // listener, so getAd keeps returning the previous value.
        if (mMediationContext == null) {
            return;
        }
        mInterstitialAd = interstitialAd;
        interstitialAd.setAdInteractionListener(this);
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }
}
