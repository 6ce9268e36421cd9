/*
 * Loads myTarget native ads for one mediation place, with each instance keeping its own state.
 * init stores the context, activity, unit and mediation context. loadAd turns the unit's block id
 * into an integer slot, builds a NativeAd with this adapter as its listener, and starts the load.
 * The listener callbacks report back to the mediation context: a loaded ad is stored under the
 * place id, a failure is logged, a show is reported to the mediation provider, and a click is sent
 * as a statistic.
 */
package com.zaltaria.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationAdapter;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.AdvertLogHelper;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.HashMap;

public class MyTargetNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAd.NativeAdListener
{
    private Activity         mActivity;
    private Context          mContext;
    private AdsProviderUnit  mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd         mNativeAd;

    /**
     * Ads keyed by string; onLoad uses the place id, and saveAd or remove take any key.
     */
    protected HashMap<String, Object> ads = new HashMap();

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
        // Applies the stored values again only when all four are set; otherwise it does nothing.
        if(mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null)
            init(mContext, mActivity, mProviderUnit, mMediationContext);
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit unit, AdsMediationBase mediationSource)
    {
        mMediationContext = mediationSource;
        mActivity = activity;
        mContext = context;
        mProviderUnit = unit;
    }

    @Override
    public void loadAd()
    {
        try
        {
            // The block id must be numeric. A value such as "abc" makes parseInt throw before
            // onStartLoad runs, and the catch below then reports an error.
            mNativeAd = new NativeAd(Integer.parseInt(mProviderUnit.getBlockId()), mContext);
            mMediationContext.onStartLoad();
            mNativeAd.setListener(this);
            mNativeAd.load();
        }
        catch (Exception ex)
        {
            // A missing mediation context also lands here, because onStartLoad runs inside the
            // try. In that case nothing is reported.
            if(mMediationContext == null)
                return;
            mMediationContext.onErrorLoad();
        }
    }

    @Override
    public NativeAd getAd()
    {
        // Returns the most recently created NativeAd, whether or not it has loaded.
        return mNativeAd;
    }

    public void remove(String key)
    {
        if(ads == null)
            return;

        ads.remove(key);
    }

    // слушатель обработки загрузки рекламы
    @Override
    public void onLoad(NativePromoBanner banner, NativeAd nativeAd)
    {

        if(mMediationContext == null)
            return;

        // Stored under the place id as text, so a later ad for the same place replaces this one.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        mMediationContext.onSuccessLoad();
    }

    // слушатель ошибок
    @Override
    public void onNoAd(String reason, NativeAd nativeAd)
    {
        // The reason is logged before the context check, so failures are recorded even without a
        // mediation context.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, reason);

        if(mMediationContext == null)
            return;

        mMediationContext.onErrorLoad();
    }

    // слушатель кликов
    @Override
    public void onClick(NativeAd nativeAd)
    {
        onClickStat();
    }

    @Override
    public void onShow(NativeAd nativeAd)
    {
        if(mMediationContext == null)
            return;

        mMediationContext.onShown();
        // After the context is told of the show, the mediation provider gets an "update_ad_status"
        // event marked "opened" for this place.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onVideoPlay(NativeAd nativeAd){

    }

    @Override
    public void onVideoPause(NativeAd nativeAd)
    {

    }

    @Override
    public void onVideoComplete(NativeAd nativeAd)
    {

    }

    // статистика кликов
    private void onClickStat()
    {
        // Identifies the ad by placement, provider and block id, and sends it as a click event to
        // the metrics provider.
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mProviderUnit.getPlacementId());
        params.put("provider_id", String.valueOf(mProviderUnit.getProviderId()));
        params.put("block_id", mProviderUnit.getBlockId());
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
    }
}
