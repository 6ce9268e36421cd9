/*
 * Serves inline places with one shared adapter that loads myTarget native ads. init replaces the
 * weakly held activity and context, plus the unit and the mediation context. loadAd creates a
 * NativeAd and records in mLoadContexts which mediation context started it. onLoad and onNoAd take
 * that entry out again, so each result reaches the context that asked for it, even if init has
 * since switched to another place. Clicks, shows and error logging still use whatever unit and
 * context the latest init set.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MyTargetNativeInlineAdsMediationAdapter implements AdsMediationAdapter, NativeAd.NativeAdListener
{
    private static MyTargetNativeInlineAdsMediationAdapter mInstance;
    // Held weakly: the shared instance outlives the screen that last called init.
    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private WeakReference<Context> mContext = new WeakReference<>(null);
    private AdsProviderUnit       mProviderUnit;
    private AdsMediationBase      mMediationContext;
    /**
     * The NativeAd from the latest loadAd; earlier ads stay reachable only through mLoadContexts
     * or the ads map.
     */
    private NativeAd              mNativeAd;

    /**
     * Loaded ads keyed by the requesting place's id as text, or by any key given to saveAd.
     */
    protected HashMap<String, Object> ads = new HashMap();
    /** The mediation context of each load still on its way, by the ad it loads. */
    private HashMap<NativeAd, AdsMediationBase> mLoadContexts = new HashMap<>();

    private MyTargetNativeInlineAdsMediationAdapter()
    {

    }

    /**
     * Lazily creates the single instance. State from the last init(...) is shared by every caller;
     * a load's answer still goes to the mediation context that asked for it.
     */
    public static MyTargetNativeInlineAdsMediationAdapter getInstance()
    {
        if(mInstance == null)
            mInstance = new MyTargetNativeInlineAdsMediationAdapter();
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

    public void destroy()
    {
        ads.clear();
    }

    @Override
    public void init()
    {
        // Applies the stored values again only while both weak references still point to live
        // objects and the unit and context are set.
        if(mContext.get() != null && mActivity.get() != null && mProviderUnit != null && mMediationContext != null)
            init(mContext.get(), mActivity.get(), mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase mediationContext)
    {
        mMediationContext = mediationContext;
        mActivity = new WeakReference<>(activity);
        mContext = new WeakReference<>(context);
        mProviderUnit = unit;
    }

    @Override
    public void loadAd()
    {
        try
        {
            // A non-numeric block id throws here, before any entry is recorded, and the catch
            // reports an error to the current context.
            mNativeAd = new NativeAd(Integer.parseInt(mProviderUnit.getBlockId()), mContext.get());
            mMediationContext.onStartLoad();
            // Registered before load() starts, so the callback can find the requester as soon as
            // it arrives.
            mLoadContexts.put(mNativeAd, mMediationContext);
            mNativeAd.setListener(this);
            mNativeAd.load();
        }
        catch (Exception ex)
        {
            if(mMediationContext == null)
                return;
            mMediationContext.onErrorLoad();
        }
    }

    @Override
    public NativeAd getAd()
    {
        return mNativeAd;
    }

    // слушатель обработки загрузки рекламы

    @Override
    public void onLoad(NativePromoBanner nativePromoBanner, NativeAd nativeAd)
    {
        // The context of the place that asked for this ad, even when another init came since.
        AdsMediationBase mediationContext = mLoadContexts.remove(nativeAd);
        // No entry means the ad was not started by loadAd or has already been answered, so a
        // second callback for the same ad is dropped.
        if(mediationContext == null)
            return;
        ads.put(String.valueOf(mediationContext.getPlaceId()), nativeAd);
        mediationContext.onSuccessLoad();
    }

    // слушатель ошибок

    @Override
    public void onNoAd(String reason, NativeAd nativeAd)
    {
        // Logged with the unit from the latest init, which may differ from the unit that started
        // this load.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, reason);
        // Removing the entry, not just reading it, keeps finished loads from building up in the
        // map.
        AdsMediationBase mediationContext = mLoadContexts.remove(nativeAd);

        if(mediationContext == null)
            return;

        mediationContext.onErrorLoad();
    }

    // слушатель кликов

    @Override
    public void onClick(NativeAd nativeAd)
    {
        // Click statistics describe the unit from the latest init, not necessarily the one that
        // loaded this ad.
        HashMap<String, Object> params = new HashMap<>();
    	params.put("placement_id", mProviderUnit.getPlacementId());
		params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
		params.put("block_id", mProviderUnit.getBlockId());
		MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }

    @Override
    public void onVideoComplete(NativeAd ad)
    {
    }

    @Override
    public void onVideoPause(NativeAd ad)
    {

    }

    @Override
    public void onVideoPlay(NativeAd ad)
    {

    }

    @Override
    public void onShow(NativeAd nativeAd)
    {
        // Unlike load results, shows go to the latest mediation context rather than the one that
        // requested the ad.
        if(mMediationContext == null)
            return;

        mMediationContext.onShown();
    }
}
