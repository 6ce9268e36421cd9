/*
 * Shows one MyTarget native ad in a custom layout for a placement and reports user actions.
 * onCreate attaches the closer listener and starts timers: the refuse button goes live at 1000 ms,
 * the misclick overlay hides after a stored delay, and back and close unlock at 3010 ms. It then
 * reads placement data from the Intent and fetches the ad from AdMediationProvider. A found ad has
 * its banner's title, description, domain, icon, image and call-to-action copied into the bound
 * views and is registered for clicks, and it triggers the view statistics. onPause and onResume
 * share a timestamp to report a return within 3000 ms as a misclick, and onDestroy always sends a
 * "closed" status.
 */
package com.zaltaria.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import cloud.itpub.api.PNDTracker;

import com.zaltaria.R;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for mount advert from MyTarget native ADs network
 */

public class MyTargetNativeAdActivity extends BaseActivity {

    /**
     * Copied from Intent extras in mountAd; left null when the Intent is null.
     */
    private String keyInStore;
    private String mPlacement;
    private String mPlacementId;
    private String mProviderTitle;
    private String mBlockId;
    private String mPredictedRevenue;
    private String mPredictedPrecision;
    private String mProviderId;
    /**
     * All optional bindings except mMisclickOverlay, which the ViewBinding looks up as required;
     * the code still null-checks each before use.
     */
    @BindView(R.id.ad_closer) ImageView mAdCloser;
    @BindView(R.id.refuse_advert) TextView mRefuseCloser;
    @BindView(R.id.advert_cover) RelativeLayout mAdCover;
    @BindView(R.id.ad_layout_for_my_target_custom_tpl_wrapper) RelativeLayout mAdLayoutForMyTargetCustomTplWrapper;
    @BindView(R.id.my_target_ad_title) TextView mCustomAdTitle;
    @BindView(R.id.my_target_ad_icon) ImageView mCustomAdIcn;
    @BindView(R.id.my_target_ad_domain) TextView mCustomAdDomain;
    @BindView(R.id.my_target_ad_desc) TextView mCustomAdDesc;
    @BindView(R.id.my_target_ad_main_img) ImageView mCustomAdMainImg;
    @BindView(R.id.my_target_ad_main_btn) Button mCustomAdMainButton;
    @BindView(R.id.ad_control_wrapper) FrameLayout mAdControlWrapper;
    @BindView(R.id.ad_misclick_overlay) RelativeLayout mMisclickOverlay;

    /**
     * Locked from onCreate until 3010 ms later; onBackPressed ignores presses meanwhile, which
     * also holds back the closer.
     */
    private boolean mBackPressLocked = false;
    /**
     * Pause time for misclick detection; reset to 0 once onResume consumes it.
     */
    private long mOnLeftTimestamp;
    private final int MISCLICK_LIMIT_MS = 3000;
    private boolean isLeftFromApplication = false;

    @Override
    public void onBackPressed() {
        if (mBackPressLocked) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: paused at t and resumed at t+3000 gives timeDiff 3000, which still counts;
        // t+3001 does not. The flag and time reset either way.
        if(isLeftFromApplication){
            long timeDiff = System.currentTimeMillis() - mOnLeftTimestamp;
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;
            if(timeDiff <= MISCLICK_LIMIT_MS){
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // onResume clears the flag, so each pause normally flips it to true and stamps the time.
        isLeftFromApplication = !isLeftFromApplication;
        if (isLeftFromApplication) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }

    private void onMisclickStat() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("placement_id", mPlacementId);
        map.put("provider_id", mProviderId);
        map.put("block_id", mBlockId);
        // The provider id here comes from the Intent, unlike the close and refuse events, which
        // use the MY_TARGET_NATIVE id.
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before mountAd; when no ad is found the activity stays open with these controls but
        // no ad content.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        Handler handler = new Handler();
        // At 3010 ms back presses work again and the closer fades to 70% opacity over 100 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackPressLocked = false;
                if (mAdCloser != null) {
                    mAdCloser.animate().setDuration(100).alpha(.7f);
                }
            }
        }, 1000 * 3 + 10);

        // Refuse taps do nothing until this listener is attached at 1000 ms.
        handler.postDelayed(()-> {
                if (mRefuseCloser != null) {
                    mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
                }
        },1000);

        // The delay comes from the SharedPrefs key timeForMisclickAdOverlay and is 300 ms when
        // unset; after it the misclick overlay is hidden.
        int timeForMisclickOverlay = SharedPrefs.getInstance().getInt("timeForMisclickAdOverlay", 300 );
        if (mMisclickOverlay != null) {
            handler.postDelayed(()->{
                mMisclickOverlay.setVisibility(View.GONE);
            },timeForMisclickOverlay);
        }
    }

    private void bindClicks() {
        // With no closer view, no close listener is set at all.
        if (mAdCloser == null) {
            return;
        }
        mAdCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("placement_id", mPlacementId );
                map.put("provider_id", AdsMediationBase.Providers.MY_TARGET_NATIVE.getId() );
                map.put("block_id", mBlockId );
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", map);
                // Routed through onBackPressed, so before 3010 ms only the metric is sent and the
                // activity stays.
                onBackPressed();
            }
        });
    }

    private void mountAd() {
        NativeAd nativeAd = null;
        Intent intent = getIntent();
        // A null Intent skips all of this and leaves nativeAd null.
        if (intent != null) {
            keyInStore = intent.getStringExtra("keyAdInStore");
            mPlacement = intent.getStringExtra("placement");
            mPlacementId = intent.getStringExtra("placementId");
            mProviderTitle = intent.getStringExtra("providerTitle");
            mBlockId = intent.getStringExtra("blockId");
            mPredictedRevenue = intent.getStringExtra("predicatedRevenue");
            mPredictedPrecision = intent.getStringExtra("predicatedPrecision");
            mProviderId = intent.getStringExtra("providerId");

            AdMediationProvider adMediationProvider = AdMediationProvider.getInstance();
            Object adFromPlacement = adMediationProvider.getAdFromPlacement(mPlacement);
            // Only a MyTarget NativeAd is accepted. Any other stored object leaves nativeAd null.
            if (adFromPlacement instanceof NativeAd) {
                nativeAd = (NativeAd) adMediationProvider.getAdFromPlacement(mPlacement);
            }
        }

        // Without an ad the method just returns; finish() is not called, so the activity stays
        // open.
        if (nativeAd == null) {
            return;
        }
        mountVariantWithMyTargetCustomTpl(nativeAd);
    }

    private void mountVariantWithMyTargetCustomTpl(final NativeAd ad) {

        // Shown before the banner check, so a missing banner leaves the wrapper visible but
        // unfilled and skips the stats.
        if (mAdLayoutForMyTargetCustomTplWrapper != null) {
            mAdLayoutForMyTargetCustomTplWrapper.setVisibility(View.VISIBLE);
        }

        NativePromoBanner promoBanner = ad.getBanner();
        if (promoBanner == null) return;

        // Title, description and domain are set whatever the banner returns, while icon, image and
        // button text below are set only when present.
        if (mCustomAdTitle != null) {
            mCustomAdTitle.setText(promoBanner.getTitle());
        }

        if (mCustomAdDesc != null) {
            mCustomAdDesc.setVisibility(View.VISIBLE);
            mCustomAdDesc.setText(promoBanner.getDescription());
        }

        if (mCustomAdDomain != null) {
            mCustomAdDomain.setVisibility(View.VISIBLE);
            mCustomAdDomain.setText(promoBanner.getDomain());
        }

        if (mCustomAdIcn != null && promoBanner.getIcon() != null) {
            mCustomAdIcn.setVisibility(View.VISIBLE);
            mCustomAdIcn.setImageBitmap(promoBanner.getIcon().getBitmap());
        }

        if (mCustomAdMainImg != null && promoBanner.getImage() != null) {
            mCustomAdMainImg.setImageBitmap(promoBanner.getImage().getBitmap());
        }

        if (mCustomAdMainButton != null && promoBanner.getCtaText() != null) {
            mCustomAdMainButton.setText(promoBanner.getCtaText());
        }

        // At first only the call-to-action button is clickable.
        final ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(mCustomAdMainButton);
        ad.registerView(mAdLayoutForMyTargetCustomTplWrapper, clickableViews);

        Handler handler = new Handler();
        // After 1000 ms the whole wrapper is added and the ad is registered again, so the full
        // layout accepts clicks from then on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickableViews.add(mAdLayoutForMyTargetCustomTplWrapper);
                ad.registerView(mAdLayoutForMyTargetCustomTplWrapper, clickableViews);
            }
        }, 1000);

        // Reached only when the banner exists.
        onShowStats();

    }


    @Override
    public int getLayoutResource() {
        return R.layout.activity_mytarget_nativead;
    }

    @Override
    protected void onDestroy() {
        // Sent whether or not an ad was mounted; mPlacement is null if the Intent was null.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }

    private void onDisableAdClick() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("placement_id", mPlacementId );
        map.put("provider_id", AdsMediationBase.Providers.MY_TARGET_NATIVE.getId() );
        map.put("block_id", mBlockId );
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", map);

        // Asks the mediation layer to disable ads for this placement, then closes.
        AdMediationProvider.getInstance().sendEvent("disable_ad", mPlacement);
        finish();
    }

    private void onShowStats(){
        // Returns when the placement id or the revenue is missing. Otherwise mPlacementId must parse
        // as an int and mPredictedRevenue as a float.
        if(mPlacementId == null || mPredictedRevenue == null){
            return;
        }
        // Logs the impression to PNDTracker with the Intent's title, block id, revenue and
        // precision.
        PNDTracker.getInstance().logAd(Integer.parseInt(mPlacementId), mProviderTitle, mBlockId, Float.parseFloat(mPredictedRevenue), mPredictedPrecision,null);

        // String-valued map for Statistic, unlike the Object maps sent to MetricaManager.
        HashMap<String, String> map = new HashMap<>();
        map.put("name", "advert_view");
        map.put("placement_id", mPlacementId);
        map.put("block_id", mBlockId);
        Statistic.getInstance().addEventV3(map);
    }

}
