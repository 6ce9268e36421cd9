/*
 * Drives one ad placement through a waterfall of provider units: init starts a background request
 * for the placement's unit list, the response is stored in order, and each unit in turn gets an
 * adapter that is initialized and asked to load an ad. The adapter reports back through the
 * AdsMediationListeners callbacks, where a load failure moves on to the next unit once the
 * per-unit failure limit is reached, and a success marks the placement LOADED. showAdvert then
 * checks the loaded state and either opens a native-ad activity with the unit's data or shows an
 * interstitial object directly. One state field, the current unit, its index and the current
 * adapter are shared by all these steps, and most steps also send metrics events.
 */
package com.zaltaria.mediation.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zaltaria.application.BaseApp;
import com.zaltaria.mediation.adapter.AdMobInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.AdMobNativeAdsMediationAdapter;
import com.zaltaria.mediation.adapter.FacebookInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.FacebookNativeAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MaxInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MoPubInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MoPubNativeAdsMediationAdapter;
import com.zaltaria.mediation.adapter.MyTargetNativeAdsMediationAdapter;
import com.zaltaria.mediation.adapter.YandexInterstitialAdsMediationAdapter;
import com.zaltaria.mediation.adapter.YandexNativeAdsMediationAdapter;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.ui.ads.AdMobNativeAdActivity;
import com.zaltaria.ui.ads.FacebookNativeAdActivity;
import com.zaltaria.ui.ads.MoPubNativeAdActivity;
import com.zaltaria.ui.ads.MyTargetNativeAdActivity;
import com.zaltaria.ui.ads.YandexNativeAdActivity;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.base.BaseStatistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.mopub.mobileads.MoPubInterstitial;
import com.my.target.nativeads.NativeAd;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the place id, its name and the provider ids they accept, and the loading and
 * showing logic here is shared. The class is its own adapter listener and is passed as this to
 * each adapter's init.
 */
public abstract class AdsMediationBase implements AdsMediationListeners {
    /**
     * Return values of showAdvert and showAdvertByProvider; any refusal, missing adapter or
     * missing ad gives CODE_SHOW_ERROR.
     */
    public static final int CODE_SHOW_ERROR = 0;
    public static final int CODE_SHOW_SUCCESS = 1;
    protected BaseActivity mActivity;
    protected Context mContext;
    /**
     * Units for this placement in the order the server returned them; the waterfall walks this
     * list by index, and it is emptied before each new response is saved.
     */
    protected ArrayList<AdsProviderUnit> mProvidersInfo = new ArrayList<>();

    /**
     * Unit now being loaded or shown, kept in step with the index below: clearProviderInfo resets
     * them to null and 0, and setCurrentProviderUnit(int) sets both together.
     */
    protected AdsProviderUnit mCurrentProviderUnit;
    protected int mCurrentIndexInProviderInfo;
    /**
     * Adapter built for mCurrentProviderUnit; it is null until the first adapter is made, and it
     * keeps its old value when a provider id has no adapter case.
     */
    protected AdsMediationAdapter mCurrentAdsAdapter;
    /**
     * Provider ids sent to the server as known_provider_ids; getProvidersInfo copies this list
     * before joining it.
     */
    protected List<Integer> mAvailableProviders = new ArrayList<>();
    /**
     * Load failures on the current unit, compared with MAX_COUNT_FAIL_LOADING_ON_PROVIDER and
     * reset to 0 when the waterfall moves on.
     */
    protected int mCountFailLoadingByProvider = 0;

    /**
     * Optional observer told about LOADED and LOADING_FAILED transitions by setState.
     */
    private OnAdStateListener mAdListener;
    /**
     * Wall-clock start of the current load, set in onStartLoad and read for the duration metrics;
     * it goes back to 0 after a duration is reported.
     */
    private long mStartLoadAdvertTimestamp;
    /**
     * Null until the first setState call, which getHumanReadableStatus reports as first_time.
     */
    private AdapterState mCurrentState;

    /**
     * With a limit of 1, the first failure on a unit already moves to the next unit; the reload at
     * the end of onErrorLoad only runs when the limit is above 1.
     */
    private final int MAX_COUNT_FAIL_LOADING_ON_PROVIDER = 1;
    protected int mMaxTimeForInterstitialsMisclick = -1;

    {
        // Field initializers run in textual order, so the field is already -1 when this block runs
        // and the preference is read, with 3000 as the result when the key is absent.
        if (mMaxTimeForInterstitialsMisclick < 0) {
            mMaxTimeForInterstitialsMisclick = SharedPrefs.getInstance().getInt("maxTimeForInterstitialsMisclickAccept", 3000);
        }
    }

    /**
     * Context and activity must be stored before the request starts, because the adapters are
     * initialized with them once the response arrives. setAvailableProviders runs first so its ids
     * go into the request, and the request itself runs on a pooled worker thread, so init returns
     * before any unit is known.
     */
    public void init(Context context, BaseActivity activity) {
        mContext = context;
        mActivity = activity;

        setAvailableProviders();

        Executors.newCachedThreadPool().execute(this::getProvidersInfo);
    }

    /**
     * Replaces the server round trip with one fixed MAX_NATIVE unit and then runs the same select,
     * build, init and load sequence as a successful response.
     */
    private void startMockProcess() {
        clearProviderInfo();
        mProvidersInfo.add(new AdsProviderUnit(Providers.MAX_NATIVE.getId(),"bb85ba6ce49834cf"));

        setState(AdapterState.PROVIDER_INFO_LOADED);

        // With the single unit added above, this size check passes.
        if (mProvidersInfo.size() > 0) {
            setCurrentProviderUnit();
            setCurrentAdapterByProvider();
            initAdapterByProvider();
            loadAdByAdapter();
        }
    }

    // ----------- STATE ----------- //

    public enum AdapterState {
        /**
         * Lifecycle of the placement: isLoading treats PROVIDER_INFO_LOADING and ADVERT_LOADING as
         * in progress, isLoaded requires LOADED, and only LOADED and LOADING_FAILED reach the
         * state listener.
         */
        PROVIDER_INFO_LOADING(1),
        ADVERT_LOADING(2),
        LOADED(3),
        STOPPED(4),
        LOADING_FAILED(5),
        PROVIDER_INFO_LOADED(6),
        SHOWN(7),
        PLACEMENT_STOPPED(8);

        private int state;

        AdapterState(int state) {
            this.state = state;
        }
    }

    /**
     * Numeric placement id; it is sent as placement_id, used in string form as the key for the
     * adapter's getAd(String), and appears in logs.
     */
    public abstract int getPlaceId();

    /**
     * Name passed to the state listener, the show intent extras and the failure event sent through
     * AdMediationProvider.
     */
    public abstract String getPlaceNamed();

    /**
     * Runs in init before the unit request is started, so anything it puts into
     * mAvailableProviders is included in known_provider_ids.
     */
    public abstract List<Integer> setAvailableProviders();

    /**
     * Maps the provider ids in the server's units to the adapter built in
     * setCurrentAdapterByProvider and the show logic in showAdvertByProvider.
     */
    public enum Providers {
        YANDEX_NATIVE(11),
        YANDEX_INTERSTETIAL(17),
        MY_TARGET_NATIVE(20),
        ADMOB_INTERSTITIAL(46),
        ADMOB_NATIVE(45),
        MOPUB(50),
        MOPUB_INTERSTITIAL(51),
        FACEBOOK_NATIVE(7),
        FACEBOOK_INTERSTITIAL(42),
        MAX_INLINE(91),  // MAX INLINE
        MAX_NATIVE(88), // MAX NATIVE
        MAX_INTERSTITIAL(90); // MAX INTERSTITIAL

        private int id;

        Providers(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear scan over values(); an id with no match falls back to YANDEX_NATIVE, so an
         * unknown id such as 99 is built and shown as a YANDEX_NATIVE unit.
         */
        public static Providers getById(int providerId) {
            for (Providers provider : Providers.values()) {
                if (provider.getId() == providerId) {
                    return provider;
                }
            }
            return YANDEX_NATIVE;
        }
    }

    /**
     * Each regular place and its _INTERNATIONAL twin share one id.
     */
    public enum Places {
        FEED(70769),
        FEED_INTERNATIONAL(70769),

        PROFILE(70771),
        PROFILE_INTERNATIONAL(70771),

        AFTER_MESSAGE(70773),
        AFTER_MESSAGE_INTERNATIONAL(70773),

        TAB_NAVIGATION(70775),
        TAB_NAVIGATION_INTERNATIONAL(70775),

        INLINE_BOTTOM(70777),
        INLINE_BOTTOM_INTERNATIONAL(70777);

        private int id;

        Places(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns the first constant with a matching id, and each _INTERNATIONAL constant comes
         * after its twin, so it never returns an _INTERNATIONAL constant: 70769 gives FEED, and an
         * unknown id also gives FEED.
         */
        public static Places getById(int placeId) {
            for (Places place : Places.values()) {
                if (place.getId() == placeId) {
                    return place;
                }
            }
            return FEED;
        }
    }

    /**
     * A null listener is ignored, so a listener once set stays until it is replaced by another
     * non-null one.
     */
    public void setOnAdStateListener(OnAdStateListener listener) {
        if (listener != null) {
            mAdListener = listener;
        }
    }

    /**
     * Returns the new state so callers can use it inline. A listener set with setOnAdStateListener
     * hears LOADED as a load and LOADING_FAILED as a failure, with the place's name.
     */
    public AdapterState setState(AdapterState state) {
        // The field is written before the listener is called, so a listener that reads getState
        // sees the new state.
        mCurrentState = state;

        if (mAdListener != null && state == AdapterState.LOADED) mAdListener.onSuccessLoad(getPlaceNamed());
        if (mAdListener != null && state == AdapterState.LOADING_FAILED) mAdListener.onFailedLoad(getPlaceNamed());

        return mCurrentState;
    }

    /**
     * Text form of the current state for metrics, for example ad_loaded when LOADED or first_time
     * before any state was set.
     */
    public String getHumanReadableState(){
        return getHumanReadableStatus(getState());
    }

    public AdapterState getState() {
        return mCurrentState;
    }

    /**
     * True while either the unit list or an ad is being fetched; showAdvert uses it only to choose
     * which refusal event to send.
     */
    public boolean isLoading() {
        return mCurrentState == AdapterState.ADVERT_LOADING
                || mCurrentState == AdapterState.PROVIDER_INFO_LOADING;
    }

    /**
     * Needs both an ad object from the adapter under the place id key and the LOADED state. After
     * onShown sets SHOWN this is false, so showAdvert refuses the same ad a second time.
     */
    public boolean isLoaded() {
        if (mCurrentAdsAdapter == null) return false;

        Object ad = mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));

        return ad != null && mCurrentState == AdapterState.LOADED;
    }

    /**
     * Null maps to first_time; PLACEMENT_STOPPED has no case and maps to null through the default
     * branch.
     */
    protected String getHumanReadableStatus(AdapterState status){
        if (status == null) {
            return "first_time";
        }
        switch (status) {
            case LOADED:
                return "ad_loaded";
            case ADVERT_LOADING:
                return "ad_loading";
            case LOADING_FAILED:
                return "ad_error";
            case PROVIDER_INFO_LOADED:
                return "providers_info_loaded";
            case PROVIDER_INFO_LOADING:
                return "providers_info_loading";
            case STOPPED:
                return "stopped";
            case SHOWN:
                return "shown";
            default:
                return null;
        }
    }

    // ----------- PROVIDER INFO ----------- //

    private void getProvidersInfo() {
        // The previous state is captured before PROVIDER_INFO_LOADING is set, so each event sent
        // from this request reports what the placement was doing before it, such as first_time on
        // the first request.
        String lastState = getHumanReadableStatus(mCurrentState);

        setState(AdapterState.PROVIDER_INFO_LOADING);
        // A copy is joined, so ids 11 and 45 produce the string 11,45 for known_provider_ids.
        List<Integer> providers = new ArrayList<>(mAvailableProviders);

        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("placement_id", getPlaceId());
        parameters.put("known_provider_ids", TextUtils.join(",", providers));
        parameters.put("appBuild", 83);
        parameters.put("appVersionName", "1.0.77");

        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("last_status", lastState);
        // placement_id is added only while a unit from an earlier response is still current.
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            requestParams.put("placement_id", mCurrentProviderUnit.getPlacementId());
        }
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                "placement_block_request_started", requestParams);

        // The remote method answers with an array of units; the callback either starts the
        // waterfall or records an empty or failed request.
        new OapiRequest("meeting.getUnitsForPlacement", parameters)
                .send(new OapiRequest.OapiCallbackArray() {
                    @Override
                    public void onSuccess(JsonArray response) {
                        // Clearing first resets the index to 0, so the new list is walked from its
                        // first unit and nothing from an earlier response remains.
                        clearProviderInfo();

                        saveProvidersInfo(response);

                        Log.i("ads_response", "PLACE_" + getPlaceId() + ": " + response);

                        // PROVIDER_INFO_LOADED is set even for an empty list; in that case no
                        // adapter is started and the state stays here.
                        setState(AdapterState.PROVIDER_INFO_LOADED);

                        if (mProvidersInfo != null && mProvidersInfo.size() > 0) {
                            // The first unit is selected before the metric is built, so
                            // placement_preload_start carries that unit's placement id.
                            setCurrentProviderUnit();

                            HashMap<String, Object> params = new HashMap<>();
                            params.put("last_status", lastState);
                            if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                            }
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                    "placement_preload_start", params);

                            // The order matters: each step reads what the previous one set, and
                            // the adapter receives context, unit and listener before loadAd is
                            // called.
                            setCurrentAdapterByProvider();
                            initAdapterByProvider();
                            loadAdByAdapter();
                        } else {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("last_status", lastState);
                            if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                            }
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                    "placement_block_request_empty", params);
                        }
                    }

                    @Override
                    public void onError(OapiRequest.OapiError error) {
                        // LOADING_FAILED also calls the listener's onFailedLoad; nothing here
                        // retries, and only init starts another unit request.
                        setState(AdapterState.LOADING_FAILED);

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("last_status", lastState);
                        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        }
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_block_request_error", params);

                        // Also reports a failed status for this place name through the shared
                        // AdMediationProvider.
                        AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
                    }
                });
    }

    /**
     * Leaves the list empty, the index at 0 and no current unit; the adapter and the state are
     * left as they were.
     */
    private void clearProviderInfo() {
        if (!mProvidersInfo.isEmpty()) {
            mProvidersInfo.clear();
        }

        mCurrentIndexInProviderInfo = 0;
        mCurrentProviderUnit = null;
    }

    /**
     * Selects the unit at the stored index, which is 0 right after clearProviderInfo.
     */
    private void setCurrentProviderUnit() {
        setCurrentProviderUnit(mCurrentIndexInProviderInfo);
    }

    /**
     * Returns false and changes nothing when the position is past the end, for example position 3
     * on a three-unit list; tryNextProviderUnit uses that false to end the waterfall.
     */
    private boolean setCurrentProviderUnit(int position) {
        boolean result = false;

        if (mProvidersInfo != null && mProvidersInfo.size() > position) {
            mCurrentProviderUnit = mProvidersInfo.get(position);
            mCurrentIndexInProviderInfo = position;
            result = true;
        }

        return result;
    }

    /**
     * Only elements with an attributes member become units, in response order; Gson's
     * getAsJsonObject throws IllegalStateException for an element that is not a JSON object.
     */
    private void saveProvidersInfo(JsonArray response) {
        JsonObject providerJson;

        for (JsonElement providerUnitElem : response) {
            providerJson = providerUnitElem.getAsJsonObject();

            if (providerJson.has("attributes")) {
                mProvidersInfo.add(new AdsProviderUnit(providerJson.get("attributes").getAsJsonObject()));
            }
        }
    }

    // ----------- AD ----------- //

    protected void setCurrentAdapterByProvider() {
        // Needs a selected unit. A new adapter object is created on each call, so the first unit
        // and every unit reached by tryNextProviderUnit start from a fresh adapter.
        if (mProvidersInfo.isEmpty() || mCurrentProviderUnit == null) return;

        // Unknown ids fall back to YANDEX_NATIVE through getById.
        Providers currentProvider = Providers.getById(mCurrentProviderUnit.getProviderId());

        switch (currentProvider) {
            case FACEBOOK_NATIVE:
                mCurrentAdsAdapter = new FacebookNativeAdsMediationAdapter();
                break;
            case FACEBOOK_INTERSTITIAL:
                mCurrentAdsAdapter = new FacebookInterstitialAdsMediationAdapter();
                break;
            case MOPUB:
                mCurrentAdsAdapter = new MoPubNativeAdsMediationAdapter();
                break;
            case MOPUB_INTERSTITIAL:
                mCurrentAdsAdapter = new MoPubInterstitialAdsMediationAdapter();
                break;
            case YANDEX_NATIVE:
                mCurrentAdsAdapter = new YandexNativeAdsMediationAdapter();
                break;
            case YANDEX_INTERSTETIAL:
                mCurrentAdsAdapter = new YandexInterstitialAdsMediationAdapter();
                break;
            case MY_TARGET_NATIVE:
                mCurrentAdsAdapter = new MyTargetNativeAdsMediationAdapter();
                break;
            case ADMOB_INTERSTITIAL:
                mCurrentAdsAdapter = new AdMobInterstitialAdsMediationAdapter();
                break;
            case ADMOB_NATIVE:
                mCurrentAdsAdapter = new AdMobNativeAdsMediationAdapter();
                break;
            case MAX_INTERSTITIAL:
                mCurrentAdsAdapter = new MaxInterstitialAdsMediationAdapter();
                break;
            // Ids with no case here, such as MAX_INLINE and MAX_NATIVE, keep whatever adapter was
            // set before.
            default:
                break;
        }
    }

    private void initAdapterByProvider() {
        if (mCurrentAdsAdapter == null) return;

        // Passing this as the listener lets the adapter report its outcome through onStartLoad,
        // onSuccessLoad and onErrorLoad below.
        mCurrentAdsAdapter.init(mContext, mActivity, mCurrentProviderUnit, this);
    }

    private void loadAdByAdapter() {
        if (mCurrentAdsAdapter == null) return;

        // The outcome is not returned here; it arrives through the listener methods.
        mCurrentAdsAdapter.loadAd();
    }

    /**
     * Moves one step down the list. With three units and the index at 2, position 3 does not
     * exist, so the state becomes PLACEMENT_STOPPED and the last unit's ids are reported;
     * otherwise the next unit gets a fresh adapter, init and load, exactly as the first unit did.
     */
    public void tryNextProviderUnit() {
        if (!setCurrentProviderUnit(mCurrentIndexInProviderInfo + 1)) {
            // PLACEMENT_STOPPED is neither LOADED nor LOADING_FAILED, so the state listener is not
            // told that the waterfall ended.
            setState(AdapterState.PLACEMENT_STOPPED);

            if (this.mCurrentProviderUnit != null && this.mCurrentProviderUnit.getPlacementId() != null) {
                HashMap<String, Object> params  = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                        "placement_preload_fail", params);
            }

            // advert_view_error goes to the V3 statistics with the ids of the last unit that was
            // tried, all as strings.
            if (this.mCurrentProviderUnit != null && this.mCurrentProviderUnit.getPlacementId() != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("name", "advert_view_error");
                params.put("placement_id", mCurrentProviderUnit.getPlacementId() == null
                        ? String.valueOf(getPlaceId())
                        : mCurrentProviderUnit.getPlacementId());
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                Statistic.getInstance().addEventV3(params);
            }

            return;
        }

        setCurrentAdapterByProvider();
        initAdapterByProvider();
        loadAdByAdapter();
    }

    /**
     * Checks, in order, that an adapter exists and that isLoaded holds, sending a metric for each
     * refusal, and only then hands over to showAdvertByProvider.
     */
    public int showAdvert() {
        // placement_show_try is sent for each attempt that has a current unit, before any check,
        // and carries the state text such as ad_loading.
        if (this.mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            params.put("status", getHumanReadableState());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "placement_show_try", params);
        }

        Log.i("==adv", "TRY SHOW ADVERT");

        if (mCurrentAdsAdapter == null) {
            if (this.mCurrentProviderUnit != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                params.put("block_id", mCurrentProviderUnit.getBlockId());
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                        "placement_preload_fail", params);
            }
            return CODE_SHOW_ERROR;
        }

        if (!isLoaded()) {
            Log.i("==adv", "TRY SHOW BUT NOT LOADED");


            // Only chooses which refusal event is sent; the result is CODE_SHOW_ERROR either way.
            if (isLoading()) {
                if (this.mCurrentProviderUnit != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                            "placement_show_cant_because_loading", params);
                }
            } else {
                if (this.mCurrentProviderUnit != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                            "placement_show_cant_because_not_loading", params);
                }
            }
            return CODE_SHOW_ERROR;
        }

        return showAdvertByProvider();
    }

    /**
     * Public and callable without the isLoaded check in showAdvert. Native units open a dedicated
     * activity with the unit's data as extras, and interstitial units are shown from the ad object
     * itself. A missing or unready ad sends placement_preload_fail and returns CODE_SHOW_ERROR;
     * reaching the end sends placement_show_ok and returns CODE_SHOW_SUCCESS.
     */
    public int showAdvertByProvider() {
        if (mCurrentProviderUnit == null) {
            return CODE_SHOW_ERROR;
        }

        switch (Providers.getById(mCurrentProviderUnit.getProviderId())) {
            case YANDEX_NATIVE:
                // Native ads are fetched with the place id as key, the same key isLoaded checks,
                // while the interstitial cases below use the no-argument getAd.
                NativeGenericAd yandexNativeAd = (NativeGenericAd) mCurrentAdsAdapter
                        .getAd(String.valueOf(getPlaceId()));
                if (yandexNativeAd != null) {
                    // The ad object stays with the adapter; the intent only carries extras from
                    // fillIntentByData, including the place id key in keyAdInStore.
                    Intent intent = new Intent(mActivity, YandexNativeAdActivity.class);
                    //add some data
                    intent = fillIntentByData(intent);

                    mActivity.goToActivity(intent);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case MY_TARGET_NATIVE:
                NativeAd myTargetNativeAd = (NativeAd) mCurrentAdsAdapter
                        .getAd(String.valueOf(getPlaceId()));
                if (myTargetNativeAd != null) {
                    Intent intent = new Intent(mActivity, MyTargetNativeAdActivity.class);
                    //add some data
                    intent = fillIntentByData(intent);

                    mActivity.goToActivity(intent);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case MAX_INTERSTITIAL:
                MaxInterstitialAd maxInterstitialAd = (MaxInterstitialAd) mCurrentAdsAdapter.getAd();
                // Unlike the other interstitial cases, this one is shown directly on the calling
                // thread, and it also requires isReady.
                if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
                    maxInterstitialAd.showAd();
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case YANDEX_INTERSTETIAL:
                InterstitialAd interstitialAd = (InterstitialAd) mCurrentAdsAdapter.getAd();
                if (interstitialAd != null) {
                    // Posting to the main Looper runs show on the UI thread whatever thread calls
                    // this method, so CODE_SHOW_SUCCESS is returned before show has run.
                    new Handler(Looper.getMainLooper()).post(interstitialAd::show);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case ADMOB_INTERSTITIAL:
                com.google.android.gms.ads.InterstitialAd adMobInterstitialAd = (com.google.android.gms.ads.InterstitialAd) mCurrentAdsAdapter.getAd();
                if (adMobInterstitialAd != null) {
                    new Handler(Looper.getMainLooper()).post(adMobInterstitialAd::show);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case ADMOB_NATIVE:
                UnifiedNativeAd adMobNativeAd = (UnifiedNativeAd) mCurrentAdsAdapter
                        .getAd(String.valueOf(getPlaceId()));
                if (adMobNativeAd != null) {
                    Intent intent = new Intent(mActivity, AdMobNativeAdActivity.class);
                    //add some data
                    intent = fillIntentByData(intent);

                    mActivity.goToActivity(intent);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case MOPUB_INTERSTITIAL:
                MoPubInterstitial mopubInterstitial = (MoPubInterstitial) mCurrentAdsAdapter.getAd();
                // Needs isReady as well as a non-null object before show is posted.
                if (mopubInterstitial != null && mopubInterstitial.isReady()) {
                    new Handler(Looper.getMainLooper()).post(mopubInterstitial::show);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case MOPUB:
                com.mopub.nativeads.NativeAd mopubNativeAd = (com.mopub.nativeads.NativeAd) mCurrentAdsAdapter
                        .getAd(String.valueOf(getPlaceId()));
                if (mopubNativeAd != null) {
                    Intent intent = new Intent(mActivity, MoPubNativeAdActivity.class);
                    //add some data
                    intent = fillIntentByData(intent);

                    mActivity.goToActivity(intent);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case FACEBOOK_NATIVE:
                com.facebook.ads.NativeAd facebookNativeAd = (com.facebook.ads.NativeAd) mCurrentAdsAdapter
                        .getAd(String.valueOf(getPlaceId()));
                if (facebookNativeAd != null) {
                    Intent intent = new Intent(mActivity, FacebookNativeAdActivity.class);
                    //add some data
                    intent = fillIntentByData(intent);

                    mActivity.goToActivity(intent);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            case FACEBOOK_INTERSTITIAL:
                com.facebook.ads.InterstitialAd facebookInterstitialAd = (com.facebook.ads.InterstitialAd) mCurrentAdsAdapter.getAd();
                // isAdLoaded is checked as well before show is posted to the main thread.
                if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
                    new Handler(Looper.getMainLooper()).post(facebookInterstitialAd::show);
                } else {
                    if (this.mCurrentProviderUnit != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                        params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                        params.put("block_id", mCurrentProviderUnit.getBlockId());
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                                "placement_preload_fail", params);
                    }
                    return CODE_SHOW_ERROR;
                }
                break;
            // These two cases show nothing themselves and go on to the success event below.
            case MAX_INLINE:
                break;
            case MAX_NATIVE:
                break;
        }

        // placement_show_ok means a show was started or scheduled, not that the ad appeared; the
        // SHOWN state comes later through onShown.
        if (this.mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "placement_show_ok", params);
        }

        return CODE_SHOW_SUCCESS;
    }

    /**
     * Requires mCurrentProviderUnit, which showAdvertByProvider has already checked for null.
     * keyAdInStore holds the same place id string that the adapter's getAd(String) was queried
     * with.
     */
    private Intent fillIntentByData(Intent intent) {
        intent.putExtra("keyAdInStore", String.valueOf(getPlaceId()));
        intent.putExtra("placement", getPlaceNamed());
        intent.putExtra("providerId", String.valueOf(mCurrentProviderUnit.getProviderId()));
        intent.putExtra("placementId", mCurrentProviderUnit.getPlacementId());
        intent.putExtra("providerTitle", mCurrentProviderUnit.getProviderTitle());
        intent.putExtra("blockId", mCurrentProviderUnit.getBlockId());
        intent.putExtra("predicatedRevenue", mCurrentProviderUnit.getPredictedRevenue());
        intent.putExtra("predicatedPrecision", mCurrentProviderUnit.getPredictedPrecision());
        return intent;
    }

    /**
     * Returns the current adapter's ad object without any state check.
     */
    public Object getAd() {
        return mCurrentAdsAdapter.getAd();
    }

    /**
     * Builds a key of the form adv70769 for place 70769.
     */
    private String getAdvertKey() {
        return "adv" + getPlaceId();
    }

    /**
     * Produces text like block_id B, provider_id 11, place_id 70769, or an empty string when no
     * unit is selected.
     */
    private String getLogText() {
        return (mCurrentProviderUnit != null)
                ? "block_id " + mCurrentProviderUnit.getBlockId() + ", provider_id " + mCurrentProviderUnit.getProviderId()
                + ", place_id " + getPlaceId() : "";
    }

    /**
     * Null when no unit is selected; an unknown provider id gives YANDEX_NATIVE, not null.
     */
    public Providers getCurrentProvider() {
        if (mCurrentProviderUnit == null) {
            return null;
        }

        return Providers.getById(mCurrentProviderUnit.getProviderId());
    }

    /**
     * Close and open callbacks do nothing here and leave the state unchanged; subclasses may
     * override them.
     */
    @Override
    public void onClose() {

    }

    @Override
    public void onOpen() {

    }

    /**
     * Value read from preferences in the instance initializer, 3000 when the preference is unset.
     */
    public int getMaxTimeForInterstitialsMisclick() {
        return mMaxTimeForInterstitialsMisclick;
    }

    /**
     * ADVERT_LOADING makes isLoading true, so until the adapter reports back showAdvert refuses
     * with the loading event.
     */
    @Override
    public void onStartLoad() {
        setState(AdapterState.ADVERT_LOADING);

        Log.i("==adv", "START LOAD: " + getLogText());
        Statistic.getInstance().increment(BaseStatistic.FIELD_ADVERT_NEW_START_LOAD);

        if (mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "provider_load_start", params);
        }

        // Taken last; the success and failure handlers subtract it from the current time, so a
        // start at 1000 and an end at 1800 give 800, which is passed to BaseApp.getTimeDiaposone.
        mStartLoadAdvertTimestamp = System.currentTimeMillis();
    }

    /**
     * LOADED calls the listener's onSuccessLoad and is the state that isLoaded and showAdvert wait
     * for.
     */
    @Override
    public void onSuccessLoad() {
        setState(AdapterState.LOADED);

        Log.i("==adv", "ADVERT LOADED: " + getLogText());
        Statistic.getInstance().increment(BaseStatistic.FIELD_ADVERT_NEW_LOADED);

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "placement_preload_ok", params);
        }

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "provider_load_ok", params);
        }

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            // The duration is measured from the onStartLoad timestamp of this same load.
            params.put("duration", BaseApp.getTimeDiaposone(System.currentTimeMillis() - mStartLoadAdvertTimestamp));
            params.put("placement_id", mCurrentProviderUnit.getPlacementId() == null
                    ? getPlaceId()
                    : mCurrentProviderUnit.getPlacementId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "provider_load_time_on_success", params);

            // Reset only when the event was sent, that is when the unit has a placement id.
            mStartLoadAdvertTimestamp = 0L;
        }
    }

    /**
     * LOADING_FAILED calls the listener's onFailedLoad for each failed load, even when another
     * unit is tried right after.
     */
    @Override
    public void onErrorLoad() {
        setState(AdapterState.LOADING_FAILED);

        mCountFailLoadingByProvider++;

        Log.i("==adv", "ERROR LOADING: " + getLogText());
        Statistic.getInstance().increment(BaseStatistic.FIELD_ADVERT_NEW_ERROR);

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "provider_load_fail", params);
        }

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("duration", BaseApp.getTimeDiaposone(System.currentTimeMillis() - mStartLoadAdvertTimestamp));
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW",
                    "provider_load_time_on_fail", params);

            mStartLoadAdvertTimestamp = 0L;
        }

        // At the limit the counter is cleared before moving on, so the next unit starts with no
        // failures: with a limit of 1 the counter goes from 0 to 1, meets the limit, returns to 0
        // and tryNextProviderUnit runs.
        if (mCountFailLoadingByProvider >= MAX_COUNT_FAIL_LOADING_ON_PROVIDER) {
            mCountFailLoadingByProvider = 0;

            tryNextProviderUnit();

            return;
        }

        // Below the limit the same adapter is asked to load again, without a new adapter or a new
        // init.
        loadAdByAdapter();
    }

    /**
     * SHOWN makes isLoaded false, so the shown ad cannot be offered again until a new LOADED
     * arrives.
     */
    @Override
    public void onShown() {
        setState(AdapterState.SHOWN);
    }
}
