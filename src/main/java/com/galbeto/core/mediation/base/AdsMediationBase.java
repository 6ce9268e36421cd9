/*
 * Drives one ad placement through fetching units, loading an ad and showing it, across several ad
 * networks. init runs getProvidersInfo on a worker thread, which asks the server for an ordered
 * list of units for getPlaceId() and stores them in mProvidersInfo. It then starts at index 0: it
 * builds the matching adapter, initialises it with this object as its listener and calls loadAd.
 * Adapters report back through the AdsMediationListeners callbacks below, which move mCurrentState
 * and, after a failed load, advance to the next unit until the list runs out. showAdvert checks
 * the state and hands off to showAdvertByProvider, which displays the ad in the way each network
 * needs. Timestamps kept per place in statusTimestamps supply the durations sent with load,
 * display, watch and click events.
 */
package com.galbeto.core.mediation.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cloud.itpub.api.PNDTracker;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.adapter.AdMobInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.AdMobNativeAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.AdmobNativeFeedAdapter;
import com.galbeto.core.mediation.adapter.AdmobRewardAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.BigoInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.BigoNativeAdAdapter;
import com.galbeto.core.mediation.adapter.FacebookInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.FacebookNativeAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxNativeFeedAdapter;
import com.galbeto.core.mediation.adapter.MaxNativeMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxRewardAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MintegralInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MyTargetNativeAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.UnityInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.YandexInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.YandexNativeAdsMediationAdapter;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.ads.AdMobNativeAdActivity;
import com.galbeto.core.ui.ads.BigoNativeAdActivity;
import com.galbeto.core.ui.ads.FacebookNativeAdActivity;
import com.galbeto.core.ui.ads.MaxNativeAdActivity;
import com.galbeto.core.ui.ads.MyTargetNativeAdActivity;
import com.galbeto.core.ui.ads.YandexNativeAdActivity;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.base.BaseStatistic;
import com.galbeto.core.utils.statistics.conversion_events.ConversionEventsManager;
import com.galbeto.core.utils.statistics.conversion_events.Trigger;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.nativeads.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public abstract class AdsMediationBase implements AdsMediationListeners {
    /**
     * Return codes of showAdvert and showAdvertByProvider. CODE_SHOW_SUCCESS means the ad was
     * dispatched, not that it was seen, because several networks show it later through a post to
     * the main thread.
     */
    public static final int CODE_SHOW_SUCCESS=1;
    public static final int CODE_SHOW_ERROR=0;

    protected Context mContext;
    protected BaseActivity mActivity;
    /**
     * Units returned by the server for this placement, in server order.
     * mCurrentIndexInProviderInfo points into this list and is reset to 0 whenever the list is
     * cleared.
     */
    protected ArrayList<AdsProviderUnit> mProvidersInfo = new ArrayList<>();
    /**
     * Unit currently being loaded or shown. It is null before the first server response and after
     * clearProviderInfo. Many logging blocks below check it for null, but onSuccessLoad, onClicked
     * and onDisplayFailed dereference it directly, so they expect a unit to be set.
     */
    protected AdsProviderUnit mCurrentProviderUnit;
    protected int mCurrentIndexInProviderInfo;
    protected List<Integer> mAvailableProviders = new ArrayList<>();
    /**
     * Adapter for mCurrentProviderUnit. setCurrentAdapterByProvider rebuilds it when the unit
     * changes, and the adapter calls back into this object through AdsMediationListeners.
     */
    protected AdsMediationAdapter mCurrentAdsAdapter;
    /**
     * Lifecycle state, written only through setState. isLoading, isLoaded and the show-time
     * statistics read it.
     */
    private AdapterState mCurrentState;
    ArrayList<String> contentMappingUUIDs = new ArrayList<>();
    /**
     * Wall-clock time of the last onStartLoad. It is the base for the provider load duration and
     * is reset to 0 after that duration is reported.
     */
    private long mStartLoadAdvertTimestamp;
    /**
     * Consecutive load failures on the current unit. onErrorLoad compares it with
     * MAX_COUNT_FAIL_LOADING_ON_PROVIDER and resets it to 0 when the next unit is tried.
     */
    protected int mCountFailLoadingByProvider = 0;
    private final int MAX_COUNT_FAIL_LOADING_ON_PROVIDER = 1;
    /**
     * -1 means the setting has not been read yet; the constructor replaces it from SharedPrefs.
     */
    protected int mMaxTimeForInterstitialsMisclick = -1;
    private OnAdStateListener mAdListener;

    /**
     * For each place id, holds the times of START_LOADING, INTENT and WATCHED as milliseconds
     * truncated to int. getTimeBetween reads them to produce the durations in logs and tracker
     * calls.
     */
    public HashMap<String,HashMap<TimestampTrigger,Integer>> statusTimestamps = new HashMap<>();

    public AdsMediationBase() {
        // Field initialisers run before this body, so the value is still -1 here. The stored
        // setting is therefore read on every construction, and 3000 is used when the key is
        // absent.
        if(mMaxTimeForInterstitialsMisclick<0){
            mMaxTimeForInterstitialsMisclick = SharedPrefs.getInstance().getInt("maxTimeForInterstitialsMisclickAccept",3000);
        }
    }

    /**
     * Must run before any show. Stores the context and activity that adapters and native ad
     * activities use, and lets the subclass choose its providers. It then fetches units on a new
     * cached thread pool, so that work leaves the calling thread, and returns before any unit is
     * known.
     */
    public void init(Context context, BaseActivity activity){
        mContext = context;
        mActivity = activity;
        setAvailableProviders();
        Executors.newCachedThreadPool().execute(this::getProvidersInfo);
    }

    /**
     * Skips the server and installs a single ADMOB_REWARD unit with placement id "0". It then runs
     * the same select, build, init and load steps as a successful fetch, so the size check always
     * passes here.
     */
    private void startMockProcess(){
        clearProviderInfo();
        AdsProviderUnit mock = new AdsProviderUnit(Providers.ADMOB_REWARD.getId(),
                "YOUR_ADMOB_REWARD_UNIT_ID");
        mock.setPlacementId("0");
        mProvidersInfo.add(mock);

        // The state is set before the size check, in the same order as the server path.
        setState(AdapterState.PROVIDER_INFO_LOADED);
        if (mProvidersInfo.size() > 0){
            setCurrentProviderUnit();
            setCurrentAdapterByProvider();
            initAdapterByProvider();
            loadAdByAdapter();
        }
    }

    /**
     * Установка Листенера состояния класса
     */
    public void setOnAdStateListener(OnAdStateListener listener){
        // A null listener is ignored, so this method cannot clear an existing listener.
        if(listener!=null) this.mAdListener = listener;
    }

    public void setContentMappingUUIDs(ArrayList<String> ids){
        // Stores the caller's list itself rather than a copy, so later changes the caller makes to
        // it are seen here.
        contentMappingUUIDs = ids;
    }

    public ArrayList<String> getContentMappingUUIDs(){
        return this.contentMappingUUIDs;
    }

    /**
     * метод для задания целевых провайдеров
     */
    public abstract List<Integer> setAvailableProviders();

    /**
     * метод для смены состояния
     * @param newState
     * @return новый статус
     */
    public AdapterState setState(AdapterState newState) {
        // Plain assignment with no transition checks, so any state can follow any other. The new
        // state is returned so calls can be chained.
        mCurrentState = newState;
        return mCurrentState;
    }

    public String getHumanReadableState() {
        return getHumanReadableStatus(getState());
    }

    public AdapterState getState(){
        return mCurrentState;
    }

    public boolean isLoading(){
        // True during both phases before an ad exists: while units are being fetched and while an
        // adapter loads.
        return (mCurrentState == AdapterState.ADVERT_LOADING || mCurrentState == AdapterState.PROVIDER_INFO_LOADING);
    }

    public boolean isLoaded(){
        if (mCurrentAdsAdapter == null){
            return false;
        }
        // Needs both an ad for this place from the adapter and the LOADED state. An ad that is
        // still held after SHOWN therefore does not count as loaded.
        Object ad = mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
        return ad != null && mCurrentState == AdapterState.LOADED;
    }

    protected String getHumanReadableStatus(AdapterState state){
        // A null state means nothing has happened yet. PLACEMENT_STOPPED has no case and yields
        // null.
        if(state==null) return "first_time";
        switch(state){
            case LOADED: return "ad_loaded";
            case ADVERT_LOADING: return "ad_loading";
            case LOADING_FAILED: return "ad_error";
            case PROVIDER_INFO_LOADED: return "providers_info_loaded";
            case PROVIDER_INFO_LOADING: return "providers_info_loading";
            case STOPPED: return "stopped";
            case SHOWN: return "shown";
            case REWARDED: return "rewarded";
        }
        return null;
    }

    //===========================
    // Работа с рекламным провайдером
    //===========================
    private void getProvidersInfo(){
        // The status is captured before the switch to PROVIDER_INFO_LOADING, so every event for
        // this request reports what the placement was doing beforehand, for example "first_time"
        // when no state was set yet.
        String lastStatus = getHumanReadableStatus(mCurrentState);
        setState(AdapterState.PROVIDER_INFO_LOADING);
        ArrayList<Integer> userProviders = new ArrayList<>(mAvailableProviders);


        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        // The placement's own id selects the group of units on the server, and the app version is
        // sent as a fixed string.
        parameters.put("placement_group", getPlaceId());
        parameters.put("appVersionName", "1.1.50");

        HashMap<String,Object> map = new HashMap<>();
        map.put("last_status",lastStatus);
        if(mCurrentProviderUnit!=null && mCurrentProviderUnit.getPlacementId()!=null){
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
        }
        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_block_request_started",map);

        // A completed request ends in one of three ways: a load starts on the first unit, or an
        // "update_ad_status" event with "failed" is sent for an empty list or for an error.
        new OapiRequest("meeting.getUnitsForPlacement", parameters, 2).send(new OapiRequest.OapiCallbackArray() {
            @Override
            public void onSuccess(JsonArray jsonArray) {

                // Получение Unit according to provider id
                clearProviderInfo();
                saveProvidersInfo(jsonArray);

                Log.i("ads_response", "PLACE_" + getPlaceId() + ": " + jsonArray);

                setState(AdapterState.PROVIDER_INFO_LOADED);
                // Takes the else branch for an empty array, or for one whose elements all lack
                // "attributes".
                if ((mProvidersInfo != null) && (mProvidersInfo.size() > 0)){
                    setCurrentProviderUnit();

                    HashMap<String,Object> map = new HashMap<>();
                    map.put("last_status",lastStatus);
                    if(mCurrentProviderUnit!=null && mCurrentProviderUnit.getPlacementId()!=null){
                        map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                    }
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_preload_start",map);
                    // A new map replaces any earlier timestamps for this place. Durations measured
                    // from START_LOADING start here, and older INTENT and WATCHED values are
                    // dropped.
                    HashMap<TimestampTrigger,Integer> timestampsMap = new HashMap<>();
                    // The cast keeps only the low 32 bits of the clock; getTimeBetween relies on
                    // int wraparound to still get the right difference.
                    timestampsMap.put(TimestampTrigger.START_LOADING, (int)System.currentTimeMillis());
                    statusTimestamps.put(getPlaceId(),timestampsMap);

                    setCurrentAdapterByProvider();
                    initAdapterByProvider();
                    loadAdByAdapter();
                } else {

                    HashMap<String,Object> map = new HashMap<>();
                    map.put("last_status",lastStatus);
                    if(mCurrentProviderUnit!=null && mCurrentProviderUnit.getPlacementId()!=null){
                        map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                    }
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_block_request_empty",map);

                    // No adapter is built on this path, so the state stays PROVIDER_INFO_LOADED
                    // and showAdvert cannot succeed for this fetch.
                    AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(),"failed");
                }
            }
            @Override
            public void onError(OapiRequest.OapiError apiError) {
                // A failed request leaves any previous unit list untouched but marks the placement
                // LOADING_FAILED. isLoaded then returns false even if an older adapter still holds
                // an ad.
                setState(AdapterState.LOADING_FAILED);

                HashMap<String,Object> map = new HashMap<>();
                map.put("last_status",lastStatus);
                if(mCurrentProviderUnit!=null && mCurrentProviderUnit.getPlacementId()!=null){
                    map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                }
                StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_block_request_error",map);

                AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(),"failed");
            }
        });
    }
    /**
     * Очистить список провайдеров рекламы
     */
    private void clearProviderInfo(){
        // Runs before every refill. It also drops the current unit, so code that checks
        // mCurrentProviderUnit for null treats the placement as having no unit until one is
        // selected. The adapter is not reset here; it changes only when
        // setCurrentAdapterByProvider finds a matching provider.
        if(!mProvidersInfo.isEmpty()){
            mProvidersInfo.clear();
        }
        mCurrentIndexInProviderInfo = 0;
        mCurrentProviderUnit = null;
    }

    /**
     * Set current Provider Unit from mCurrentIndexInProviderInfo
     */
    private void setCurrentProviderUnit(){
        // Reapplies the stored index, which is 0 right after clearProviderInfo.
        setCurrentProviderUnit(mCurrentIndexInProviderInfo);
    }


    /**
     * Set current Provider Unit from the given index in Provider Info
     * @return true if the index exists
     */
    private boolean setCurrentProviderUnit(int index){
        boolean isSet = false;
        // Only an index inside the list changes anything. Out of range, the unit and the index
        // stay as they were and false is returned, which tryNextProviderUnit uses to detect the
        // end of the list. E.g. with 3 units at index 2, asking for 3 fails and the placement
        // stops.
        if (mProvidersInfo != null && mProvidersInfo.size() > index){
            mCurrentProviderUnit = mProvidersInfo.get(index);
            isSet = true;
            mCurrentIndexInProviderInfo = index;
        }
        return isSet;
    }

    /**
     * РАзобрать ответ сервера
     * @param jsonArray
     */
    private void saveProvidersInfo(JsonArray jsonArray) {
        // Elements without an "attributes" object are skipped. Each kept element becomes one unit
        // in array order, and tryNextProviderUnit later walks them in that order. An element that
        // is not a JSON object makes Gson's getAsJsonObject throw.
        for (JsonElement el : jsonArray) {
            JsonObject obj = el.getAsJsonObject();
            if (obj.has("attributes")) {
                mProvidersInfo.add(new AdsProviderUnit(obj.get("attributes").getAsJsonObject()));
            }
        }
    }

    /**
     * Получение класса обертки по принадлежности к рекламному провайдеру (FB, YA etc)
     */
    protected void setCurrentAdapterByProvider() {

        // Both guards return early and leave the previous adapter in place.
        if (mProvidersInfo.isEmpty()) {
            return;
        }
        if (mCurrentProviderUnit == null) {
            return;
        }
        // getById falls back to YANDEX_NATIVE, so an unknown provider id from the server builds
        // the YANDEX_NATIVE adapter. Each matching case builds a fresh adapter. Providers with no
        // case here, such as ADMOB_BANNER or MAX_INLINE, leave mCurrentAdsAdapter as it was.
        Providers provider = Providers.getById(mCurrentProviderUnit.getProviderId());
        switch (provider) {
            case YANDEX_NATIVE:
                mCurrentAdsAdapter = new YandexNativeAdsMediationAdapter();
                break;
            case MY_TARGET_NATIVE:
                mCurrentAdsAdapter = new MyTargetNativeAdsMediationAdapter();
                break;
            case YANDEX_INTERSTETIAL:
                mCurrentAdsAdapter = new YandexInterstitialAdsMediationAdapter();
                break;
            case ADMOB_INTERSTITIAL:
                mCurrentAdsAdapter = new AdMobInterstitialAdsMediationAdapter();
                break;
            case ADMOB_REWARD:
                mCurrentAdsAdapter = new AdmobRewardAdsMediationAdapter();
                break;
            case ADMOB_NATIVE:
                mCurrentAdsAdapter = new AdMobNativeAdsMediationAdapter();
                break;
            case FACEBOOK_NATIVE:
                mCurrentAdsAdapter = new FacebookNativeAdsMediationAdapter();
                break;
            case FACEBOOK_INTERSTITIAL:
                mCurrentAdsAdapter = new FacebookInterstitialAdsMediationAdapter();
                break;
            case MAX_INTERSTITIAL:
                mCurrentAdsAdapter = new MaxInterstitialAdsMediationAdapter();
                break;
            case MAX_CARDS_NATIVE:
                mCurrentAdsAdapter = new MaxNativeFeedAdapter();
                break;
            case MAX_REWARD:
                mCurrentAdsAdapter = new MaxRewardAdsMediationAdapter();
                break;
            case MAX_NATIVE:
                mCurrentAdsAdapter = new MaxNativeMediationAdapter();
                break;
            case ADMOB_CARDS_NATIVE:
                mCurrentAdsAdapter = new AdmobNativeFeedAdapter();
                break;
            case MINTEGRAL_INT:
                mCurrentAdsAdapter = new MintegralInterstitialAdsMediationAdapter();
                break;
            case UNITY_INT:
                mCurrentAdsAdapter = new UnityInterstitialAdsMediationAdapter();
                break;
            case BIGO_INT:
                mCurrentAdsAdapter = new BigoInterstitialAdsMediationAdapter();
                break;
            case BIGO_NATIVE:
                mCurrentAdsAdapter = new BigoNativeAdAdapter();
                break;
        }
    }

    /**
     * Initializing Adapter from RAW-Data & Advert Place
     */
    private void initAdapterByProvider() {
        if (mCurrentAdsAdapter == null){
            return;
        }
        // The adapter receives the unit's data and this object as its listener; that is how
        // onStartLoad, onSuccessLoad and the other callbacks below reach this class.
        mCurrentAdsAdapter.init(mContext, mActivity, mCurrentProviderUnit, this);
    }


    /**
     * Load Advert by Adapter
     */
    private void loadAdByAdapter() {
        if (mCurrentAdsAdapter == null){
            return;
        }
        // The outcome arrives through the listener callbacks rather than as a return value.
        mCurrentAdsAdapter.loadAd();
    }

    /**
     * Advances to the next unit in server order and repeats the build, init and load steps for it.
     * When the list is exhausted, the placement is marked PLACEMENT_STOPPED, failure events are
     * sent for the last unit tried, and "failed" is announced through AdMediationProvider.
     */
    public void tryNextProviderUnit() {
        if (setCurrentProviderUnit(mCurrentIndexInProviderInfo+1)){
            setCurrentAdapterByProvider();
            initAdapterByProvider();
            loadAdByAdapter();
        } else {
            setState(AdapterState.PLACEMENT_STOPPED);
            if(mCurrentProviderUnit!=null && mCurrentProviderUnit.getPlacementId()!=null){
                HashMap<String,Object> map = new HashMap<>();
                map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_preload_fail",map);
                // The duration runs from START_LOADING, so it covers the server fetch and every
                // unit that failed before this point.
                logPndEvent("ad_failed", mCurrentProviderUnit.getPlacementId(), null,null,null, mCurrentProviderUnit.getAdGroup(),null,null,String.valueOf(getTimeBetween(TimestampTrigger.START_LOADING)));
                // Integer.valueOf needs the placement id to be a decimal integer string; any other
                // value throws NumberFormatException here and in the other tracker calls.
                PNDTracker.getInstance().logAdLoadFailed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),mCurrentProviderUnit.getAdGroup(),getTimeBetween(TimestampTrigger.START_LOADING));
            }
            if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                HashMap<String, String> log = new HashMap<>();
                log.put("name", "advert_view_error");
                log.put("placement_id", mCurrentProviderUnit.getPlacementId()!=null ? mCurrentProviderUnit.getPlacementId() : String.valueOf(getPlaceId()));
                log.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                Statistic.getInstance().addEventV3(log);
            }

            AdMediationProvider.getInstance().sendEvent("update_ad_status",getPlaceNamed(),"failed");
        }
    }

    /**
     * Entry point for showing. place is the caller's actual position string; an empty string
     * stands for the placement's own id and is reported that way. place must not be null, because
     * isEmpty is called on it.
     */
    public int showAdvert(String place){
        // Stored before any check, so onErrorLoad, onDisplayed, onWatched and onClicked later
        // attribute their events to the place actually requested, even when this show fails.
        if(mCurrentProviderUnit!=null) mCurrentProviderUnit.setFakePlacementId(place);

        if (mCurrentProviderUnit != null){
            HashMap<String,Object> map = new HashMap<>();
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            // The real placement string is the caller's place, or the placement's own id when the
            // caller passes an empty string; the same rule repeats in every event below.
            if(!place.isEmpty()) {
                map.put("placement_string_real",place);
            } else {
                map.put("placement_string_real",getPlaceId());
            }
            map.put("placement_string_requested",getPlaceId());
            map.put("status",getHumanReadableState());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_show_try",map);
        }
        // Reuses the map written at fetch time when there is one. A new map is made only when no
        // fetch has stored one for this place, in which case later START_LOADING durations come
        // out as 0.
        HashMap<TimestampTrigger,Integer> timestampsMap = statusTimestamps.containsKey(getPlaceId()) ? statusTimestamps.get(getPlaceId()) : new HashMap<>();
        // This INTENT time is the base for the durations of the displayed, watched and
        // display-failed events.
        timestampsMap.put(TimestampTrigger.INTENT,(int)System.currentTimeMillis());
        // This adds to the place's timestamp map, so the START_LOADING entry from the load stays
        // and getTimeBetween(START_LOADING) still measures from the load's start.
        statusTimestamps.put(getPlaceId(),timestampsMap);

        if (mCurrentProviderUnit != null){
            HashMap<String, String> log = new HashMap<>();
            log.put("name", "advert_view_try");
            log.put("placement_id", mCurrentProviderUnit.getPlacementId());
            if(!place.isEmpty()) {
                log.put("placement_string_real",place);
            } else {
                log.put("placement_string_real",getPlaceId());
            }
            log.put("placement_string_requested",getPlaceId());
            log.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            log.put("block_id", mCurrentProviderUnit.getBlockId());
            Statistic.getInstance().addEventV3(log);
        }

        Log.i("==adv", "TRY SHOW ADVERT");
        // Three outcomes follow: no adapter yet, an adapter without a ready ad, or a ready ad that
        // is handed to showAdvertByProvider.
        if (mCurrentAdsAdapter == null){
            if ((mCurrentProviderUnit!= null)) {
                HashMap<String,Object> map = new HashMap<>();
                map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                if(!place.isEmpty()) {
                    map.put("placement_string_real",place);
                } else {
                    map.put("placement_string_real",getPlaceId());
                }
                map.put("placement_string_requested",getPlaceId());
                map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
                map.put("block_id",mCurrentProviderUnit.getBlockId());
                StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_preload_fail",map);

                logPndEvent("ad_failed", mCurrentProviderUnit.getPlacementId(), null,null,null, mCurrentProviderUnit.getAdGroup(),null,null,String.valueOf(getTimeBetween(TimestampTrigger.START_LOADING)));
                PNDTracker.getInstance().logAdLoadFailed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),mCurrentProviderUnit.getAdGroup(),getTimeBetween(TimestampTrigger.START_LOADING));
            }
            // Both this path and the not-loaded path return CODE_SHOW_ERROR; only
            // showAdvertByProvider can return success.
            return CODE_SHOW_ERROR;
        } else if (!isLoaded()) {
            Log.i("==adv", "TRY SHOW BUT NOT LOADED");
            // Splits the not-ready case by whether a fetch or load is still running, so statistics
            // can tell "too early" apart from "failed or stopped".
            if (isLoading()){
                if ((mCurrentProviderUnit!= null)) {
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                    if(!place.isEmpty()) {
                        map.put("placement_string_real",place);
                    } else {
                        map.put("placement_string_real",getPlaceId());
                    }
                    map.put("placement_string_requested",getPlaceId());
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_show_cant_because_loading",map);
                }
            } else {
                if ((mCurrentProviderUnit!= null)) {
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("placement_id",mCurrentProviderUnit.getPlacementId());
                    if(!place.isEmpty()) {
                        map.put("placement_string_real",place);
                    } else {
                        map.put("placement_string_real",getPlaceId());
                    }
                    map.put("placement_string_requested",getPlaceId());
                    StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_show_cant_because_not_loading",map);
                }
            }
        } else {
           return showAdvertByProvider(place);
        }
        return CODE_SHOW_ERROR;
    }

    /**
     * Открыть Рекламное окно (перейти в activity)
     */
    public int showAdvertByProvider(String placements) {
        // Shows the current adapter's ad in the way its network needs. Native ads open a dedicated
        // activity filled with unit data, several full-screen ads are posted to the main looper
        // while others are shown on the calling thread, and feed ads go to the activity. A case
        // that finds no ready ad returns reportErrors; reaching the end logs placement_show_ok,
        // calls onDisplayed and returns success.
        if (mCurrentProviderUnit == null){
            return CODE_SHOW_ERROR;
        }
        // Unknown provider ids map to YANDEX_NATIVE here as well, matching the adapter built in
        // setCurrentAdapterByProvider. A provider without a case goes straight to the success
        // path.
        Providers provider = Providers.getById(mCurrentProviderUnit.getProviderId());
        switch (provider) {
            case YANDEX_NATIVE:
                // Native ads are fetched by place id, while the full-screen cases use the
                // no-argument getAd.
                NativeAd nativeAd = (NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if (nativeAd != null){
                    Intent intent = new Intent(mActivity, YandexNativeAdActivity.class);
                    intent = fillIntentByData(intent);
                    mActivity.goToActivity(intent);

                    // Only YANDEX_NATIVE and FACEBOOK_NATIVE call onShown and onWatched from this
                    // method. BIGO_NATIVE calls only onShown, and the other cases call neither
                    // here.
                    onShown(); //Сщбытие - реклама показана
                    onWatched(mCurrentProviderUnit); //событие Реклама просмотрена
                } else {
                    return reportErrors(placements);
                }
                break;
            case MY_TARGET_NATIVE:
                com.my.target.nativeads.NativeAd myTargetAd = (com.my.target.nativeads.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if (myTargetAd != null){
                    Intent intent = new Intent(mActivity, MyTargetNativeAdActivity.class);
                    intent = fillIntentByData(intent);
                    mActivity.goToActivity(intent);
                } else {
                    return reportErrors(placements);
                }
                break;
            case YANDEX_INTERSTETIAL:
                InterstitialAd ad = (InterstitialAd) mCurrentAdsAdapter.getAd();
                if (ad != null) {
                    // The post runs the show on the UI thread, so this method returns success
                    // before the ad is actually on screen.
                    new Handler(Looper.getMainLooper()).post(() -> ad.show(mActivity));
                } else {
                    return reportErrors(placements);
                }
                break;
            case ADMOB_INTERSTITIAL:
                com.google.android.gms.ads.interstitial.InterstitialAd googleAd =
                        (com.google.android.gms.ads.interstitial.InterstitialAd) mCurrentAdsAdapter.getAd();
                if (googleAd != null) {
                    new Handler(Looper.getMainLooper()).post(() -> googleAd.show(mActivity));
                } else {
                    return reportErrors(placements);
                }
                break;
            case ADMOB_REWARD:
                RewardedAd rewardedAd = (RewardedAd) mCurrentAdsAdapter.getAd();
                if (rewardedAd != null) {
                    // The reward callback given to show is empty and does nothing with the reward
                    // item.
                    new Handler(Looper.getMainLooper()).post(() -> rewardedAd.show(mActivity, rewardItem -> {
                    }));
                } else {
                    return reportErrors(placements);
                }
                break;
            case ADMOB_NATIVE:
                com.google.android.gms.ads.nativead.NativeAd adMobNativeAd = (com.google.android.gms.ads.nativead.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if (adMobNativeAd != null){
                    Intent intent = new Intent(mActivity, AdMobNativeAdActivity.class);
                    intent = fillIntentByData(intent);
                    mActivity.goToActivity(intent);
                } else {
                    return reportErrors(placements);

                }
                break;
            case FACEBOOK_NATIVE:
                com.facebook.ads.NativeAd facebookNativeAd = (com.facebook.ads.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if (facebookNativeAd != null){
                    Intent intent = new Intent(mActivity, FacebookNativeAdActivity.class);
                    intent = fillIntentByData(intent);
                    mActivity.goToActivity(intent);

                    onShown(); //Сщбытие - реклама показана
                    onWatched(mCurrentProviderUnit); //событие Реклама просмотрена
                } else {
                    return reportErrors(placements);
                }
                break;
            case FACEBOOK_INTERSTITIAL:
                com.facebook.ads.InterstitialAd facebookInterstitialAd = (com.facebook.ads.InterstitialAd) mCurrentAdsAdapter.getAd();
                // Besides being non-null, this ad must report isAdLoaded. The MAX_INTERSTITIAL,
                // MAX_REWARD, MINTEGRAL_INT and BIGO_INT cases below check isReady or isExpired in
                // the same way.
                if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
                    new Handler(Looper.getMainLooper()).post(facebookInterstitialAd::show);
                } else {
                    return reportErrors(placements);
                }
                break;
            case MAX_INTERSTITIAL:
                MaxInterstitialAd interstitialAd = (MaxInterstitialAd) mCurrentAdsAdapter.getAd();
                if (interstitialAd != null && interstitialAd.isReady()) {
                    // With an empty placements string the plain showAd is used. Otherwise the
                    // unit's placement id, not the placements string, is passed to showAd.
                    if(placements.isEmpty()) {
                        interstitialAd.showAd();
                    } else {
                        interstitialAd.showAd(mCurrentProviderUnit.getPlacementId());
                    }
                } else {
                    return reportErrors(placements);
                }
                break;
            case UNITY_INT:
                // This case has no readiness check. The adapter itself is cast to the show
                // listener and the unit's block id is used as the placement, so the adapter must
                // implement IUnityAdsShowListener or the cast throws when the posted task runs.
                new Handler(Looper.getMainLooper()).post(() ->
                        UnityAds.show(mActivity, mCurrentProviderUnit.getBlockId(), (IUnityAdsShowListener) mCurrentAdsAdapter));
                break;
            case MAX_CARDS_NATIVE:
            case ADMOB_CARDS_NATIVE:
                // Feed ads are not opened here. The whole adapter goes to the activity, which
                // presents it under the placement name.
                if (mCurrentAdsAdapter.getAd() != null){
                    mActivity.presentFeedAd(mCurrentAdsAdapter, getPlaceNamed());
                } else {
                    return reportErrors(placements);
                }
                break;
            case MAX_REWARD:
                MaxRewardedAd maxRewardedAd = (MaxRewardedAd) mCurrentAdsAdapter.getAd();
                if (maxRewardedAd != null && maxRewardedAd.isReady()) {
                    maxRewardedAd.showAd();
                } else {
                    return reportErrors(placements);
                }
                break;
            case MAX_NATIVE:
                MaxNativeAdView maxNativeAd = (MaxNativeAdView) mCurrentAdsAdapter.getAd();
                if (maxNativeAd != null) {
                    Intent intent = new Intent(mActivity, MaxNativeAdActivity.class);
                    intent = fillIntentByData(intent);
                    mActivity.goToActivity(intent);
                } else {
                    return reportErrors(placements);
                }
                break;
            case MINTEGRAL_INT:
                MBNewInterstitialHandler mobileMintegralInterstitialAd = (MBNewInterstitialHandler) mCurrentAdsAdapter.getAd();
                if (mobileMintegralInterstitialAd != null && mobileMintegralInterstitialAd.isReady()) {
                    mobileMintegralInterstitialAd.show();
                } else {
                    return reportErrors(placements);
                }
                break;
            case BIGO_INT:
                if (mCurrentAdsAdapter != null && mCurrentAdsAdapter instanceof BigoInterstitialAdsMediationAdapter) {
                    sg.bigo.ads.api.InterstitialAd interstitial =
                            (sg.bigo.ads.api.InterstitialAd) mCurrentAdsAdapter.getAd();
                    // An expired ad counts as missing and is reported as an error.
                    if (interstitial != null && !interstitial.isExpired()) {
                        interstitial.show();
                    } else {
                        return reportErrors(placements);
                    }
                } else {
                    return reportErrors(placements);
                }
                break;
            case BIGO_NATIVE:
                sg.bigo.ads.api.NativeAd bigoAd = (sg.bigo.ads.api.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if (bigoAd != null){
                    Intent intent = new Intent(mActivity, BigoNativeAdActivity.class);
                    intent = fillIntentByData(intent);
                    mActivity.goToActivity(intent);

                    onShown(); //Сщбытие - реклама показана
                } else {
                    return reportErrors(placements);
                }
                break;
        }

        // Reached after a case dispatched an ad, or for a provider with no case. The unit is
        // non-null here because the method returns early otherwise, which is what onDisplayed
        // relies on.
        if (mCurrentProviderUnit != null) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            if(!placements.isEmpty()) {
                map.put("placement_string_real",placements);
            } else {
                map.put("placement_string_real",getPlaceId());
            }
            map.put("placement_string_requested",getPlaceId());
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());

            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_show_ok",map);

            // onDisplayed measures its duration from the INTENT time recorded in showAdvert.
            onDisplayed(placements);
        }

        return CODE_SHOW_SUCCESS;
    }

    /**
     * Sends the preload-fail and view-error events for the current unit and returns
     * CODE_SHOW_ERROR, so each case can end with a single return. placements must be non-null.
     */
    private int reportErrors(String placements){
        if ((mCurrentProviderUnit!= null)) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            if(!placements.isEmpty()) {
                map.put("placement_string_real",placements);
            } else {
                map.put("placement_string_real",getPlaceId());
            }
            map.put("placement_string_requested",getPlaceId());
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_preload_fail",map);
        }

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, String> log = new HashMap<>();
            log.put("name", "advert_view_error");
            log.put("placement_id", mCurrentProviderUnit.getPlacementId());
            if(!placements.isEmpty()) {
                log.put("placement_string_real",placements);
            } else {
                log.put("placement_string_real",getPlaceId());
            }
            log.put("placement_string_requested",getPlaceId());
            log.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            Statistic.getInstance().addEventV3(log);
        }

        return CODE_SHOW_ERROR;
    }

    /**
     * Reports a successful display to the local log, the conversion events manager, PNDTracker and
     * the v3 statistic stream. The network name falls back to the unit's provider title, and the
     * network place id to its block id, when the load callback did not supply them. The duration
     * is the time since INTENT, or 0 if no INTENT was recorded.
     */
    protected void onDisplayed(String placements){
        logPndEvent("ad_displayed",mCurrentProviderUnit.getPlacementId(),
                getAdPlacementId(placements),
                mCurrentProviderUnit.getImpressionNetworkName()==null ? mCurrentProviderUnit.getProviderTitle() : mCurrentProviderUnit.getImpressionNetworkName(),
                mCurrentProviderUnit.getImpressionNetworkPlaceId()== null ? mCurrentProviderUnit.getBlockId() : mCurrentProviderUnit.getImpressionNetworkPlaceId(),
                mCurrentProviderUnit.getAdGroup(),
                null,
                null,
                String.valueOf(getTimeBetween(TimestampTrigger.INTENT)));

        ConversionEventsManager.INSTANCE.logEvent(Trigger.adDisplayed.getDeveloperName());

        // Integer.valueOf needs a numeric placement id, and getAdPlacementId turns the placements
        // string into a placement number.
        PNDTracker.getInstance().logAdDisplayed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(),
                getAdPlacementId(placements),
                mCurrentProviderUnit.getImpressionNetworkName()==null ? mCurrentProviderUnit.getProviderTitle() : mCurrentProviderUnit.getImpressionNetworkName(),
                mCurrentProviderUnit.getImpressionNetworkPlaceId()== null ? mCurrentProviderUnit.getBlockId() : mCurrentProviderUnit.getImpressionNetworkPlaceId(),
                getTimeBetween(TimestampTrigger.INTENT));

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, String> log = new HashMap<>();
            log.put("name", "advert_view");
            log.put("placement_id", mCurrentProviderUnit.getPlacementId());
            log.put("placement_string_requested", getPlaceId());
            // Uses the place stored by showAdvert, so getFakePlacementId must return a non-null
            // value for isEmpty to work.
            if(!mCurrentProviderUnit.getFakePlacementId().isEmpty()) {
                log.put("placement_string_real",mCurrentProviderUnit.getFakePlacementId());
            } else {
                log.put("placement_string_real",getPlaceId());
            }
            log.put("block_id", mCurrentProviderUnit.getBlockId());
            Log.d("STAT_LOG", new Gson().toJson(log));
            Statistic.getInstance().addEventV3(log);
        }
    }

    /**
     * Copies the unit data into extras for the native ad activity that receives this intent. The
     * place id is written twice, under keyAdInStore and placement_requested_id.
     */
    private Intent fillIntentByData(Intent intent){
        intent.putExtra("keyAdInStore", String.valueOf(this.getPlaceId()));
        intent.putExtra("placement", getPlaceNamed());
        intent.putExtra("providerId", String.valueOf(this.mCurrentProviderUnit.getProviderId()));
        intent.putExtra("placementId", mCurrentProviderUnit.getPlacementId());
        intent.putExtra("placement_requested_id", getPlaceId());
        intent.putExtra("providerTitle", mCurrentProviderUnit.getProviderTitle());
        intent.putExtra("blockId", mCurrentProviderUnit.getBlockId());
        intent.putExtra("predicatedRevenue", mCurrentProviderUnit.getPredictedRevenue());
        intent.putExtra("predicatedPrecision", mCurrentProviderUnit.getPredictedPrecision());
        return  intent;
    }


    /**
     * Получение выбранного ОБЪЕКТА -  так как Адаптер обобщен, а есть например NativeAdapter OR InterstitialAdaper
     */
    public Object getAd(){
        // Delegates to the current adapter with no null check, so call it only after an adapter
        // has been built.
        return mCurrentAdsAdapter.getAd();

    }

    /**
     * The place id is also the key into statusTimestamps and the server's placement_group. The
     * named place is used in events and in feed presentation.
     */
    public abstract String getPlaceId();
    public abstract String getPlaceNamed();

    /**
     * Decides which conversion event onWatched logs; reward units log only the generic ad_watched.
     */
    public abstract UnitType getMediationUnitType();

    private String getAdvertKey(){
        return "adv"+getPlaceId();
    }

//===========================
// Support Methods
//===========================
    private String getLogText(){
        // Returns an empty string when no unit is selected. Places.getById falls back to FEED, so
        // an unknown place id is printed as FEED.
        if (mCurrentProviderUnit == null){
            return "";
        }
        return String.format(Locale.ENGLISH, "block_id: %s, provider_id: %s, place_id: %s (%s), place_string: %s",
                mCurrentProviderUnit.getBlockId(),
                mCurrentProviderUnit.getProviderId(),
                getPlaceId(),
                mCurrentProviderUnit.getPlacementId(),
                Places.getById(getPlaceId()).toString());
    }

    /**
     * Returns null when no unit is selected, and YANDEX_NATIVE for an unknown provider id.
     */
    public Providers getCurrentProvider() {
        if (mCurrentProviderUnit == null){
            return null;
        }
        return Providers.getById(mCurrentProviderUnit.getProviderId());
    }

    public int getMaxTimeForInterstitialsMisclick() {
        return mMaxTimeForInterstitialsMisclick;
    }

    public enum UnitType {
        interstitial, reward , inline
    }

    /**
     * Known placement strings. getById needs an exact match and returns FEED for anything else,
     * including null, so unknown places count as FEED in onWatched and getLogText.
     */
    public enum Places {
        FEED_NATIVE("meeting-feed-native"), FEED("fullscreen_feed"), PROFILE("fullscreen_profile"),
        AFTER_MESSAGE("fullscreen_after_message"), TAB_NAVIGATION("fullscreen_tab_navigation"),INLINE_BOTTOM("inline_page_bottom"),
        CHAT_REWARD("chat-reward"), REWARD_EVENTS("reward-events"), SUPER_LIKE_REWARD("super-like-reward"),READ_STATUS_REWARD("read-status-reward"),
        START_CHAT("fullscreen_start_chat"), INLINE_NATIVE_CHAT("inline-nativ-chat");


        private String id;
        Places(String id) {
            this.id = id;
        }
        public String getId(){
            return id;
        }

        public static Places getById(String id) {
            for (Places place : values()) {
                if (place.getId().equals(id)) {
                    return place;
                }
            }
            return FEED;
        }
    }
    /**
     * Numeric provider ids as the server sends them in each unit. getById returns YANDEX_NATIVE
     * for any id not listed; every id here is distinct, so each lookup has one answer.
     */
    public enum Providers {
        YANDEX_NATIVE(11), YANDEX_INTERSTETIAL(17), MY_TARGET_NATIVE(20),
        ADMOB_INTERSTITIAL(46), ADMOB_NATIVE(45), ADMOB_REWARD(47), ADMOB_BANNER(48), ADMOB_CARDS_NATIVE(4800),
        FACEBOOK_NATIVE(7), FACEBOOK_INTERSTITIAL(42),
        MAX_INLINE(91), MAX_NATIVE(88),MAX_CARDS_NATIVE(9100), MAX_REWARD(89), MAX_INTERSTITIAL(90),
        MINTEGRAL_BANNER(114), MINTEGRAL_INT(113),
        UNITY_INT(64), UNITY_BANNER(65),
        BIGO_INT(13402),BIGO_BANNER(13403),BIGO_NATIVE(13400);

        private int id;
        Providers(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }
        public static Providers getById(int id) {
            for (Providers provider : values()) {
                if (provider.getId() == id) {
                    return provider;
                }
            }
            return YANDEX_NATIVE;
        }
    }
//===========================
// Status Of Provider Units
//===========================
    public enum AdapterState {
        /**
         * The usual order is PROVIDER_INFO_LOADING, PROVIDER_INFO_LOADED, ADVERT_LOADING, then
         * LOADED or LOADING_FAILED, followed by SHOWN after a display, or PLACEMENT_STOPPED once
         * every unit has failed.
         */
        PROVIDER_INFO_LOADING(1), ADVERT_LOADING(2),
        LOADED(3), STOPPED(4), LOADING_FAILED(5),
        PROVIDER_INFO_LOADED(6), SHOWN(7), PLACEMENT_STOPPED(8), REWARDED(9);
        private int state;
        AdapterState(int state) {
            this.state = state;
        }
    }

    /**
     * START_LOADING is set when units arrive, INTENT in showAdvert and WATCHED in onWatched. Load
     * events measure from START_LOADING, display and watch events from INTENT, and clicks from
     * WATCHED.
     */
    public enum TimestampTrigger {
        START_LOADING,INTENT,WATCHED
    }

    //===========================
// Listener callbacks
//===========================

    @Override
    public void onStartLoad() {
        // Called by the adapter when its request begins. ADVERT_LOADING makes isLoading true, so
        // showAdvert reports placement_show_cant_because_loading in the meantime.
        setState(AdapterState.ADVERT_LOADING);
        Log.i("==adv", "START LOAD: " + getLogText());
        Statistic.getInstance().increment(BaseStatistic.FIELD_ADVERT_NEW_START_LOAD);

        if (mCurrentProviderUnit!= null) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "provider_load_start",map);
        }
        // Taken after the events above; it is the base for the provider load duration in
        // onSuccessLoad and onErrorLoad.
        mStartLoadAdvertTimestamp = System.currentTimeMillis();
    }

    /**
     * Adapter callback for a ready ad. Stores on the unit the network name and placement that
     * actually served the impression; onDisplayed, onWatched and onDisplayFailed read them from
     * there. The unit is dereferenced before the null checks further down, so a current unit is
     * expected.
     */
    @Override
    public void onSuccessLoad(String impressionNetworkName, String impressionUnitPlacementId) {

        setState(AdapterState.LOADED);
        Log.i("==adv", "ADVERT LOADED: " + getLogText());

        mCurrentProviderUnit.setImpressionNetworkName(impressionNetworkName);
        mCurrentProviderUnit.setImpressionNetworkPlaceId(impressionUnitPlacementId);

        logPndEvent("ad_loaded",mCurrentProviderUnit.getPlacementId(),null,
                impressionNetworkName,impressionUnitPlacementId,
                mCurrentProviderUnit.getAdGroup(),null,null,String.valueOf(getTimeBetween(TimestampTrigger.START_LOADING)));

        PNDTracker.getInstance().logAdLoaded(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),
                mCurrentProviderUnit.getAdGroup(), impressionNetworkName,
                impressionUnitPlacementId, getTimeBetween(TimestampTrigger.START_LOADING));

        Statistic.getInstance().increment(BaseStatistic.FIELD_ADVERT_NEW_LOADED);

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "placement_preload_ok",map);
        }

        if (mCurrentProviderUnit!= null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "provider_load_ok",map);
        }

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String,Object> map = new HashMap<>();
            // The time since onStartLoad, converted by CoreApp.getTimeDiaposone. This is per
            // provider, unlike the START_LOADING duration sent above.
            map.put("duration", CoreApp.getTimeDiaposone(System.currentTimeMillis() - mStartLoadAdvertTimestamp));
            map.put("placement_id", !(mCurrentProviderUnit.getPlacementId() == null) ? mCurrentProviderUnit.getPlacementId() : getPlaceId());
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "provider_load_time_on_success",map);
            mStartLoadAdvertTimestamp = 0;
        }


    }

    /**
     * Adapter callback for a failed load. Marks LOADING_FAILED, counts the failure and sends error
     * events, then either retries the same adapter or moves on. With the limit of 1, the count
     * goes from 0 to 1, and since 1 >= 1 it resets to 0 and tryNextProviderUnit runs; the retry
     * branch is never reached at this limit.
     */
    @Override
    public void onErrorLoad() {
        setState(AdapterState.LOADING_FAILED);
        mCountFailLoadingByProvider ++;
        Log.i("==adv", "ERROR LOADING: " + getLogText());

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, String> log = new HashMap<>();
            log.put("name", "advert_error");
            log.put("placement_id", mCurrentProviderUnit.getPlacementId());
            log.put("placement_string_requested", getPlaceId());
            if(!mCurrentProviderUnit.getFakePlacementId().isEmpty()) {
                log.put("placement_string_real",mCurrentProviderUnit.getFakePlacementId());
            } else {
                log.put("placement_string_real", getPlaceId());
            }
            log.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            log.put("block_id", mCurrentProviderUnit.getBlockId());
            Statistic.getInstance().addEventV3(log);
        }

        Statistic.getInstance().increment(BaseStatistic.FIELD_ADVERT_NEW_ERROR);
        if (mCurrentProviderUnit!= null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            map.put("placement_id",mCurrentProviderUnit.getPlacementId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "provider_load_fail",map);
        }

        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("duration", CoreApp.getTimeDiaposone(System.currentTimeMillis() - mStartLoadAdvertTimestamp));
            map.put("placement_id", mCurrentProviderUnit.getPlacementId());
            map.put("provider_id",String.valueOf(mCurrentProviderUnit.getProviderId()));
            map.put("block_id",mCurrentProviderUnit.getBlockId());
            StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ADS_NEW", "provider_load_time_on_fail",map);
            mStartLoadAdvertTimestamp = 0;
        }

        // after too many failures on one unit, move on to the next unit of the placement
        if (mCountFailLoadingByProvider >= MAX_COUNT_FAIL_LOADING_ON_PROVIDER){
            mCountFailLoadingByProvider = 0;
            tryNextProviderUnit();
        } else {
            // Retries the same adapter object without rebuilding or re-initialising it.
            loadAdByAdapter();
        }

    }

    @Override
    public void onShown() {
        // Nothing in this class sets LOADED again except onSuccessLoad, so isLoaded stays false
        // after a show until another load succeeds.
        setState(AdapterState.SHOWN);
    }

    /**
     * Open and close need no bookkeeping here; subclasses can override them.
     */
    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    /**
     * Records WATCHED as the base for click timing, then reports the watch with the unit's
     * predicted revenue and precision, timed from INTENT. Float.valueOf needs the predicted
     * revenue to be a non-null numeric string, and Integer.valueOf needs a numeric placement id.
     */
    @Override
    public void onWatched(AdsProviderUnit currentUnit) {
        HashMap<TimestampTrigger,Integer> timestampsMap = statusTimestamps.containsKey(getPlaceId()) ? statusTimestamps.get(getPlaceId()) : new HashMap<>();
        // This adds to the map for the place, so the INTENT timestamp read below is kept.
        timestampsMap.put(TimestampTrigger.WATCHED,(int)System.currentTimeMillis());
        // Because the map is shared with showAdvert, the INTENT time read below is the one from
        // the latest show.
        statusTimestamps.put(getPlaceId(),timestampsMap);

        logPndEvent("ad_watched",currentUnit.getPlacementId(),getAdPlacementId(currentUnit.getFakePlacementId()),
                currentUnit.getImpressionNetworkName(),currentUnit.getImpressionNetworkPlaceId(),
                currentUnit.getAdGroup(),currentUnit.getPredictedRevenue(),currentUnit.getPredictedPrecision(),
                String.valueOf(getTimeBetween(TimestampTrigger.INTENT)));

        // Interstitial and inline units log their own trigger, and every type also logs the
        // generic "ad_watched".
        if(getMediationUnitType()==UnitType.interstitial){
            ConversionEventsManager.INSTANCE.logEvent(Trigger.interstitialWatched.getDeveloperName());
        } else if(getMediationUnitType()==UnitType.inline){
            ConversionEventsManager.INSTANCE.logEvent(Trigger.adWatchedInline.getDeveloperName());
        }
        ConversionEventsManager.INSTANCE.logEvent("ad_watched");

        PNDTracker.getInstance().logAdWatched(Integer.valueOf(currentUnit.getPlacementId()),
                currentUnit.getAdGroup(),getAdPlacementId(currentUnit.getFakePlacementId()),
                currentUnit.getImpressionNetworkName(),currentUnit.getImpressionNetworkPlaceId(),
                getTimeBetween(TimestampTrigger.INTENT),Float.valueOf(currentUnit.getPredictedRevenue()),
                currentUnit.getPredictedPrecision());

        Places place = Places.getById(getPlaceId());
        // Only full-screen places send the impression-data event. Since Places.getById maps
        // unknown ids to FEED, a place id that is not listed in Places also sends it.
        if(place==Places.FEED || place==Places.PROFILE || place==Places.AFTER_MESSAGE || place==Places.START_CHAT || place==Places.TAB_NAVIGATION){

            HashMap<String, String> log = new HashMap<>();
            log.put("name", "ad_impression_data");
            log.put("adUnit", currentUnit.getPlacementId());
            log.put("adGroup", currentUnit.getAdGroup());
            log.put("adPlacementId", String.valueOf(getAdPlacementId(currentUnit.getFakePlacementId())));
            log.put("providerTitle", currentUnit.getImpressionNetworkName());
            log.put("blockId", currentUnit.getImpressionNetworkPlaceId());
            log.put("revenue", currentUnit.getPredictedRevenue());
            log.put("precision", currentUnit.getPredictedPrecision());
            Statistic.getInstance().addEventV3(log);
        }
    }

    /**
     * The duration is the time since WATCHED, so a click with no onWatched since the last fetch
     * reports 0. Revenue and precision are attached only when fromADM is true; otherwise null goes
     * to the log and to the tracker.
     */
    @Override
    public void onClicked(String impressionNetworkName, String impressionNetworkPlaceId, boolean fromADM) {
        logPndEvent("ad_clicked",mCurrentProviderUnit.getPlacementId(),getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()),
                                        impressionNetworkName,impressionNetworkPlaceId,
                mCurrentProviderUnit.getAdGroup(),
                fromADM ? mCurrentProviderUnit.getPredictedRevenue() : null,fromADM ? mCurrentProviderUnit.getPredictedPrecision() : null,
                String.valueOf(getTimeBetween(TimestampTrigger.WATCHED)));

        PNDTracker.getInstance().logAdClicked(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),
                mCurrentProviderUnit.getAdGroup(),
                getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()), impressionNetworkName,impressionNetworkPlaceId,
                getTimeBetween(TimestampTrigger.WATCHED),fromADM ? Float.valueOf(mCurrentProviderUnit.getPredictedRevenue()) : null,
                fromADM ? mCurrentProviderUnit.getPredictedPrecision() : null);
    }

    @Override
    public void onDisplayFailed() {
        // Reports a failed display, timed from INTENT. It needs a current unit with a numeric
        // placement id.
        PNDTracker.getInstance().logAdFailed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),
                mCurrentProviderUnit.getAdGroup(),
                getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()),
                mCurrentProviderUnit.getImpressionNetworkName(),mCurrentProviderUnit.getImpressionNetworkPlaceId(),
                getTimeBetween(TimestampTrigger.INTENT));
    }


    /**
     * Достать плейсмент по строке плейсмента для записи в ПНД.
     * Если строки нет в карте плейсментов - возвращает placementId текущего юнита
     * @return Integer
     */
    private Integer getAdPlacementId(String placements){
        // An empty string uses the placement's own id as the key. E.g. if the map holds
        // "chat-reward" -> 12, passing "chat-reward" gives 12, while an unmapped string falls back
        // to the unit's placement id parsed as an Integer. Map values are cast to Integer, so they
        // must be stored as Integer.
        if (placements.length()>0){
            return(AdvertSettingsProvider.getInstance().getPlacementsMap().get(placements) == null) ? Integer.valueOf(mCurrentProviderUnit.getPlacementId())
                   : (Integer) AdvertSettingsProvider.getInstance().getPlacementsMap().get(placements) ;
        } else {
            return (AdvertSettingsProvider.getInstance().getPlacementsMap().get(getPlaceId()) == null) ? Integer.valueOf(mCurrentProviderUnit.getPlacementId())
                : (Integer) AdvertSettingsProvider.getInstance().getPlacementsMap().get(getPlaceId());
        }
    }

    public void logIntentSuppressed(String placements){
        // Does nothing until a unit is selected. Otherwise it logs a suppressed intent with the
        // resolved placement number.
        if (mCurrentProviderUnit==null) return;
        logPndEvent("ad_intent_suppressed",mCurrentProviderUnit.getPlacementId(),
                getAdPlacementId(placements),
                null,
                null,
                mCurrentProviderUnit.getAdGroup(),null,null,null);

        PNDTracker.getInstance().logAdIntentSuppressed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),
                mCurrentProviderUnit.getAdGroup(),
                getAdPlacementId(placements));
    }

    public void logIntent(String placements){
        // Same as logIntentSuppressed but for an intent that goes ahead. It does not record the
        // INTENT timestamp; showAdvert does that.
        if (mCurrentProviderUnit==null) return;
        logPndEvent("ad_intent",mCurrentProviderUnit.getPlacementId(),
                getAdPlacementId(placements),
                null,
                null,
                mCurrentProviderUnit.getAdGroup(),null,null,null);

        PNDTracker.getInstance().logAdIntent(Integer.valueOf(mCurrentProviderUnit.getPlacementId()),
                mCurrentProviderUnit.getAdGroup(),
                getAdPlacementId(placements));
    }

    private int getTimeBetween(TimestampTrigger trigger){
        // Returns milliseconds since the given trigger for this place, or 0 when no map or no
        // entry exists.
        if(statusTimestamps.get(getPlaceId())!=null && statusTimestamps.get(getPlaceId()).get(trigger)!=null) {
            int start = statusTimestamps.get(getPlaceId()).get(trigger);
            int now = (int)System.currentTimeMillis();
            // Int subtraction wraps, so truncated clocks still give true gaps under about 24.8
            // days. E.g. with start 2147483000 and a real time 2000 ms later, now casts to
            // -2147482296, and the subtraction wraps back to 2000.
            return now-start;
        }
        return 0;
    }

    /**
     * Writes one formatted line to the Android log at error level; callers make the tracker calls
     * separately. An unlisted type logs an empty string, and a null adPlacementId prints as "null"
     * under %d.
     */
    private void logPndEvent(String type, String adUnit,
                             Integer adPlacementId, String impressionName,String impressionPlaceId, String adGroup,  String predictedRevenue, String predictedPrecision, String duration){
        String log = "";
        switch (type){
            case "ad_loaded" : {
                log = String.format(Locale.ENGLISH,"[AD LOADED] adUnit: %s, group: %s, network name: %s, network placement Id: %s, time: %s",
                                adUnit,adGroup,impressionName,impressionPlaceId,duration);
                break;}
            case "ad_displayed" : {
                log = String.format(Locale.ENGLISH,"[AD DISPLAYED] adUnit: %s, group: %s, placement Id: %d, network name: %s, network placement Id: %s, time: %s",
                        adUnit,adGroup,adPlacementId,impressionName,impressionPlaceId,duration);
                break;}
            case "ad_failed" : {
                log = String.format(Locale.ENGLISH,"[AD LOAD FAILED] adUnit: %s, group: %s, time: %s",
                        adUnit,adGroup,duration);
                break;}
            case "ad_intent" : {
                log = String.format(Locale.ENGLISH,"[AD INTENT] adUnit: %s, group: %s, placement id: %d",
                        adUnit,adGroup,adPlacementId);
                break;}
            case "ad_intent_suppressed" : {
                log = String.format(Locale.ENGLISH,"[AD INTENT SUPPRESSED] adUnit: %s, group: %s, placement id: %d",
                        adUnit,adGroup,adPlacementId);
                break;}
            case "ad_watched" : {
                log = String.format(Locale.ENGLISH,"[AD WATCHED] adUnit: %s, group: %s, placement Id: %d, network name: %s, network placement Id: %s, time: %s, revenue: %s, precision: %s",
                        adUnit,adGroup,adPlacementId,impressionName,impressionPlaceId,duration,predictedRevenue,predictedPrecision);
                break;}
            case "ad_clicked" : {
                log = String.format(Locale.ENGLISH,"[AD CLICKED] adUnit: %s, group: %s, placement Id: %d, network name: %s, network placement Id: %s, time: %s, revenue: %s, precision: %s",
                        adUnit,adGroup,adPlacementId,impressionName,impressionPlaceId,duration,predictedRevenue,predictedPrecision);
                break;}
        }
        Log.e("PNDEvent",log);
    }
}
