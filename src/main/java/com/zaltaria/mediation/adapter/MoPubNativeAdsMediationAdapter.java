/*
 * Loads MoPub native ads for the mediation layer. init only stores the activity, provider unit and
 * mediation context. Each loadAd creates a new MoPubNative for the unit's block id and registers
 * renderers for Facebook, AdMob, Yandex and static MoPub layouts. It then requests title, text,
 * call-to-action, main image and icon assets. On success the ad is registered for impression
 * tracking, kept as the current ad and stored in a keyed map under the context's place id before
 * the context is told. getAd() gives the current ad only while isLoaded is set, and getAd(key),
 * saveAd and remove work on the map.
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

import java.util.EnumSet;
import java.util.HashMap;

public class MoPubNativeAdsMediationAdapter implements AdsMediationAdapter, MoPubNative.MoPubNativeNetworkListener {

    /**
     * Keyed by place id as a string. A later load for the same place overwrites the entry, and
     * entries stay until remove is called.
     */
    protected HashMap<String, Object> ads = new HashMap<>();
    private MoPubNative moPubNative;
    private NativeAd mNativeAd;
    /**
     * Cleared at the start of each loadAd, so getAd() returns null while a request is pending; set
     * again in onNativeLoad.
     */
    private boolean isLoaded = false;
    private AdsMediationBase mMediationContext;
    private Activity mActivity;
    private Context mContext;
    private AdsProviderUnit mProviderUnit;

    public void saveAd(String key, Object object) {
        this.ads.put(key, object);
    }

    @Override
    public Object getAd(String key) {
        return this.ads.get(key);
    }

    @Override
    public NativeAd getAd() {
        // onNativeLoad sets isLoaded before its context check. Without a context this can return
        // the previous mNativeAd, or null, rather than the ad just loaded.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public void loadAd() {
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        // Needs mActivity and mProviderUnit from init. A new request object is built on every
        // load, with this adapter as its listener.
        moPubNative = new MoPubNative(mActivity, mProviderUnit.getBlockId(), this);
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_choices_placement", 0);
        moPubNative.setLocalExtras(map);
        // All binders point their title, text, icon, main media, privacy and button slots at the
        // same view ids, each within its own layout.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.activity_mopub_native_ad_generic)
                .mainImageId(R.id.mopub_ad_main_img)
                .iconImageId(R.id.mopub_ad_icon)
                .titleId(R.id.mopub_ad_title)
                .textId(R.id.mopub_ad_desc)
                .privacyInformationIconImageId(R.id.mopub_ad_privacy)
                .callToActionId(R.id.mopub_ad_main_btn).build();
        GooglePlayServicesViewBinder viewBinderAdmob = new GooglePlayServicesViewBinder.Builder(R.layout.activity_mopub_native_ad_admob)
                .mediaLayoutId(R.id.mopub_ad_main_img)
                .iconImageId(R.id.mopub_ad_icon)
                .titleId(R.id.mopub_ad_title)
                .textId(R.id.mopub_ad_desc)
                .privacyInformationIconImageId(R.id.mopub_ad_privacy)
                .callToActionId(R.id.mopub_ad_main_btn).build();
        FacebookAdRenderer.FacebookViewBinder viewBinderFB = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.activity_mopub_native_ad_facebook)
                .titleId(R.id.mopub_ad_title)
                .textId(R.id.mopub_ad_desc)
                .mediaViewId(R.id.mopub_ad_main_img)
                .adIconViewId(R.id.mopub_ad_icon)
                .adChoicesRelativeLayoutId(R.id.mopub_ad_privacy)
                .advertiserNameId(R.id.mopub_ad_domain)
                .callToActionId(R.id.mopub_ad_main_btn).build();
        // Favicon and icon are both bound to the same view id.
        YandexViewBinder viewBinderYandex = new YandexViewBinder.Builder(R.layout.activity_mopub_ad_yandex_native)
                .setAgeId(R.id.ad_yandex_native_age)
                .setBodyId(R.id.ad_yandex_native_desc)
                .setCallToActionId(R.id.ad_yandex_native_main_btn)
                .setFaviconId(R.id.ad_yandex_native_icon)
                .setIconId(R.id.ad_yandex_native_icon)
                .setMediaId(R.id.ad_yandex_native_main_media)
                .setSponsoredId(R.id.ad_yandex_native_sponsor)
                .setTitleId(R.id.ad_yandex_native_title)
                .setWarningId(R.id.ad_yandex_native_warning)
                .setDomainId(R.id.ad_yandex_native_domain)
                .build();

        // Each renderer wraps the binder built for it above and is tied to that binder's layout.
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        GooglePlayServicesAdRenderer admobRenderer = new GooglePlayServicesAdRenderer(viewBinderAdmob);
        FacebookAdRenderer fbNativeAdRenderer = new FacebookAdRenderer(viewBinderFB);
        YandexNativeAdRenderer yandexNativeAdRenderer = new YandexNativeAdRenderer(viewBinderYandex);

        moPubNative.registerAdRenderer(fbNativeAdRenderer);
        moPubNative.registerAdRenderer(admobRenderer);
        moPubNative.registerAdRenderer(yandexNativeAdRenderer);
        moPubNative.registerAdRenderer(adRenderer);

        // Assets asked for in the request; the renderers above bind these fields.
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE);

        RequestParameters parameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();

        // The result comes back through onNativeLoad or onNativeFail on this adapter.
        moPubNative.makeRequest(parameters);
    }


    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediationContext) {
        // No MoPubNative is created here; loadAd builds one per request.
        mMediationContext = mediationContext;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    public void remove(String key) {
        // Removing a missing key is a no-op.
        if (ads != null) {
            ads.remove(key);
        }
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        isLoaded = true;
        // Registered before the context check, using the raw placement id string and the ad
        // itself, so impressions are tracked even without a context.
        MopubImpressionDataProvider.getInstance().registerForImpression(mProviderUnit.getPlacementId(), mProviderUnit.getBlockId(), nativeAd);
        if (mMediationContext == null) return;
        // For a context whose place id is 5, the ad is stored under "5", where getAd("5") can read
        // it.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        mNativeAd = nativeAd;
        mMediationContext.onSuccessLoad();
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        if (errorCode != null) {
            // The error code is logged whether or not a context exists; only a null code skips
            // logging.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, errorCode);
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }
}
