/*
 * Keeps one shared adapter that fetches MoPub native ads for an inline ad slot. init stores the
 * activity and context weakly, along with the unit and the mediation context. loadAd builds a
 * fresh MoPubNative for the unit's block id, registers one renderer per network and sends the
 * request. The result comes back through onNativeLoad or onNativeFail, which notify the mediation
 * context. Every caller shares this one instance, so the latest init decides which unit and
 * context a load and its callbacks use.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.R;
import com.zaltaria.mediation.MopubImpressionDataProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.GooglePlayServicesViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.mopub.nativeads.YandexNativeAdRenderer;
import com.mopub.nativeads.YandexViewBinder;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;

public class MoPubNativeInlineAdsMediationAdapter implements AdsMediationAdapter, MoPubNative.MoPubNativeNetworkListener
{
    /**
     * Package-visible holder for the lazily created shared instance.
     */
    static MoPubNativeInlineAdsMediationAdapter mInstance;

    // Held weakly: the shared instance outlives the screen that last called init.
    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private WeakReference<Context> mContext = new WeakReference<>(null);
    /**
     * Set only by init; loadAd and both callbacks dereference it without a check, so init(...)
     * must run before the first loadAd.
     */
    private AdsProviderUnit       mProviderUnit;
    private AdsMediationBase      mMediationContext;
    private NativeAd              mNativeAd;
    /**
     * Cleared at the start of every loadAd and set in onNativeLoad, so getAd() hands out an ad
     * only once the latest request has succeeded.
     */
    private boolean               isLoaded = false;
    private MoPubNative           moPubNative;

    /**
     * Ads keyed by string: onNativeLoad writes under the place id, and saveAd can write under any
     * key. A second put with the same key replaces the first.
     */
    protected HashMap<String, Object> ads = new HashMap();

    private MoPubNativeInlineAdsMediationAdapter()
    {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MoPubNativeInlineAdsMediationAdapter getInstance()
    {
        if(mInstance == null)
            mInstance = new MoPubNativeInlineAdsMediationAdapter();
        return mInstance;
    }

    public void saveAd(String key, Object ad)
    {
        ads.put(key, ad);
    }

    @Override
    public Object getAd(String key)
    {
        return ads.get(key);
    }

    @Override
    public NativeAd getAd()
    {
        // Returns null from the moment a new load starts, even while an older ad is still held in
        // mNativeAd.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public void loadAd()
    {
        isLoaded = false;
        if(mMediationContext != null)
            mMediationContext.onStartLoad();

        // A new MoPubNative is built for each load, with this adapter as its listener, so the
        // result of every request reaches onNativeLoad or onNativeFail here.
        moPubNative = new MoPubNative(mActivity.get(), mProviderUnit.getBlockId(), this);

        HashMap<String, Object> localExtras = new HashMap<>();
        localExtras.put("ad_choices_placement", 0);
        moPubNative.setLocalExtras(localExtras);

        // Each network's binder maps its own layout onto the same R.id.ad_inline_* ids, so
        // headline, body, icon and button sit under one id set whichever network fills the slot.
        ViewBinder staticAdViewBinder = new ViewBinder.Builder(R.layout.inline_mopub_ad_view_generic)
                .mainImageId(R.id.ad_inline_main)
                .iconImageId(R.id.ad_inline_icon)
                .titleId(R.id.ad_inline_headline)
                .textId(R.id.ad_inline_body)
                .privacyInformationIconImageId(R.id.ad_inline_sponsored)
                .callToActionId(R.id.ad_inline_btn_go)
                .build();

        GooglePlayServicesViewBinder googlePlayServicesViewBinder = new GooglePlayServicesViewBinder.Builder(R.layout.inline_mopub_ad_view_admob)
                .mediaLayoutId(R.id.ad_inline_main)
                .iconImageId(R.id.ad_inline_icon)
                .titleId(R.id.ad_inline_headline)
                .textId(R.id.ad_inline_body)
                .privacyInformationIconImageId(R.id.ad_inline_sponsored)
                .callToActionId(R.id.ad_inline_btn_go)
                .build();

        FacebookAdRenderer.FacebookViewBinder facebookViewBinder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.inline_mopub_ad_view_facebook)
                .titleId(R.id.ad_inline_headline)
                .textId(R.id.ad_inline_body)
                .mediaViewId(R.id.ad_inline_media)
                .advertiserNameId(R.id.ad_inline_advertiser_name)
                .adIconViewId(R.id.ad_inline_icon)
                .adChoicesRelativeLayoutId(R.id.ad_inline_sponsored)
                .callToActionId(R.id.ad_inline_btn_go)
                .build();

        YandexViewBinder yandexViewBinder = new YandexViewBinder.Builder(R.layout.inline_mopub_ad_view_yandex)
                .setAgeId(R.id.ad_inline_age)
                .setBodyId(R.id.ad_inline_body)
                .setCallToActionId(R.id.ad_inline_btn_go)
                .setFaviconId(R.id.ad_inline_icon)
                .setIconId(R.id.ad_inline_icon)
                .setMediaId(R.id.ad_inline_main)
                .setSponsoredId(R.id.ad_inline_sponsored)
                .setTitleId(R.id.ad_inline_headline)
                .setWarningId(R.id.ad_inline_warning)
                .build();

        FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(facebookViewBinder);
        GooglePlayServicesAdRenderer googlePlayServicesAdRenderer = new GooglePlayServicesAdRenderer(googlePlayServicesViewBinder);
        MoPubStaticNativeAdRenderer staticAdRenderer = new MoPubStaticNativeAdRenderer(staticAdViewBinder);
        YandexNativeAdRenderer yandexNativeAdRenderer = new YandexNativeAdRenderer(yandexViewBinder);

        // MoPubNative uses the first registered renderer that supports an ad, so the generic
        // static renderer goes last and serves only ads that no network-specific renderer takes.
        moPubNative.registerAdRenderer(facebookAdRenderer);
        moPubNative.registerAdRenderer(googlePlayServicesAdRenderer);
        moPubNative.registerAdRenderer(yandexNativeAdRenderer);
        moPubNative.registerAdRenderer(staticAdRenderer);

        // configure the assets so that moPubNative fetches all images required
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE);

        // The request asks for exactly these five assets: title, text, call-to-action text, main
        // image and icon.
        RequestParameters p = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
        moPubNative.makeRequest(p);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase mediationSource)
    {
        mMediationContext = mediationSource;
        mActivity = new WeakReference<>(activity);
        mContext = new WeakReference<>(context);
        mProviderUnit = unit;
    }

    @Override
    public void init()
    {
        if(mContext.get() != null && mActivity.get() != null && mProviderUnit != null && mMediationContext != null)
            init(mContext.get(), mActivity.get(), mProviderUnit, mMediationContext);
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd)
    {
        isLoaded = true;
        // Impression tracking is registered before the context check, so it happens even when no
        // mediation context is set.
        MopubImpressionDataProvider.getInstance().registerForImpression(mProviderUnit.getPlacementId(), mProviderUnit.getBlockId(), nativeAd);

        if(mMediationContext == null)
            return;

        // The key is the place id as text; for example, place id 7 is stored under "7" and
        // replaces any earlier ad for that place.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        mNativeAd = nativeAd;
        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onNativeFail(NativeErrorCode nativeErrorCode)
    {
        // The error is logged only when a code is given; the mediation context hears about the
        // failure either way.
        if(nativeErrorCode != null)
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, nativeErrorCode);

        if(mMediationContext == null)
            return;
        mMediationContext.onErrorLoad();
    }
}
