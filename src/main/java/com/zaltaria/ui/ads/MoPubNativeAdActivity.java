/*
 * Shows one MoPub native ad full-screen for a placement and reports what the user does with it.
 * onCreate wires the close controls and starts timers. Back and close stay inert for the first
 * 3010 ms, and the ad_overlay_disable view is hidden at 1500 ms. It then reads placement details
 * from the launching Intent and pulls the ad object from AdMediationProvider. A missing ad
 * finishes the activity at once; otherwise the ad view is added to the root container and an
 * "opened" status is sent, matched by "closed" in onDestroy. onPause and onResume share a
 * timestamp to flag a return within 3000 ms as a misclick, and click, close, misclick and refuse
 * taps each send an "ADS_NEW" metric with placement, provider and block ids.
 */
package com.zaltaria.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.zaltaria.R;
import com.zaltaria.mediation.MopubImpressionDataProvider;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.HashMap;

/**
 * Class for mount advert from MopUB ADs network
 */

public class MoPubNativeAdActivity extends BaseActivity {

    /**
     * Copied from Intent extras in mountAd; they stay null when the Intent is null.
     */
    private String keyInStore;
    private String mPlacement;
    private String mProviderTitle;
    private String mBlockId;
    private String mRevenue;
    private String mPrecision;
    private String mPlacementId;
    private String mProviderId;
    /**
     * Filled by MoPubNativeAdActivity_ViewBinding as optional views, so any of these can be null;
     * every use below checks first.
     */
    @BindView(R.id.ad_overlay_disable) RelativeLayout mAdDisableOverlay;
    @BindView(R.id.ad_closer) FrameLayout mAdCloser;
    @BindView(R.id.ad_closer_image) ImageView mAdCloserImage;
    @BindView(R.id.refuse_advert) TextView mRefuseCloser;

    /**
     * Container from R.id.ad_container that receives the ad view in show().
     */
    private ViewGroup mRoot;
    /**
     * Ad taken from AdMediationProvider in mountAd; destroyed in onDestroy when set.
     */
    private NativeAd mAd;
    /**
     * True from onCreate until 3010 ms later; while true onBackPressed does nothing, which also
     * holds back both closer views because they route through it.
     */
    private boolean mBackPressLocked = false;
    /**
     * Time of the last pause, read and reset to 0 by onResume.
     */
    private long mOnLeftTimestamp;
    /**
     * Longest gap in ms between pause and resume that still counts as a misclick.
     */
    private final int MISCLICK_LIMIT_MS = 3000;
    /**
     * Set by onPause and consumed by onResume.
     */
    private boolean isLeftFromApplication = false;

    // Method for detect if user clicked on ad and closed it very fast
    // Application is switched to immediately
    @Override
    protected void onResume() {
        super.onResume();
        // Example: paused at t and resumed at t+2000 gives timeDiff 2000 <= 3000, so a misclick is
        // sent; resumed at t+4000 sends nothing. Either way the flag returns to false and the time
        // to 0.
        if(isLeftFromApplication){
            long timeDiff = System.currentTimeMillis() - mOnLeftTimestamp;
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;
            if(timeDiff <= MISCLICK_LIMIT_MS){
                onMisclickStat();
            }
        }
    }

    /**
     * Method for detect if user closed app very fast
     * Application is switched to immediately
     */
    @Override
    protected void onPause() {
        // Flips rather than sets the flag; since onResume clears it, it is normally false here, so
        // each pause turns it true and stamps the time.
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
        // Uses the provider id from the Intent, while the click, close and refuse events use the
        // MoPub enum id.
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", map);
    }

    @Override
    public void onBackPressed() {
        if (mBackPressLocked) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up before mountAd, since show() adds the ad view into it.
        mRoot = findViewById(R.id.ad_container);

        // Listeners and timers are set up before mountAd, which may call finish() when no ad is
        // stored.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        Handler handler = new Handler();
        // 1000 * 3 + 10 = 3010 ms: after that back presses work again and the closer icon fades to
        // 70% opacity over 100 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackPressLocked = false;
                if (mAdCloserImage != null) {
                    mAdCloserImage.animate().setDuration(100).alpha(.7f);
                }
            }
        }, 1000 * 3 + 10);

        // At 1500 ms the ad_overlay_disable view is hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdDisableOverlay != null) {
                    mAdDisableOverlay.setVisibility(View.GONE);
                }
            }
        }, 1500);
    }

    private void bindClicks() {
        Handler handler = new Handler();
        if (mAdCloserImage != null) {
            // Both closer views call onCloseAdClick, which sends the close metric even during the
            // lock; the activity only closes once onBackPressed is unlocked.
            mAdCloserImage.setOnClickListener(view -> onCloseAdClick());
        }
        if (mAdCloser != null) {
            mAdCloser.setOnClickListener(view -> onCloseAdClick());
        }

        // The refuse listener is attached after 1000 ms, so taps on it before then do nothing.
        handler.postDelayed(() -> {
            if (mRefuseCloser != null) {
                mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
            }
        }, 1000);
    }

    private void onClick() {
    }

    private void mountAd() {

        Intent intent = getIntent();
        // Cleared first so that a null Intent leads straight to finish().
        mAd = null;

        if (intent != null) {
            keyInStore = intent.getStringExtra("keyAdInStore");
            mPlacement = intent.getStringExtra("placement");
            mProviderTitle = intent.getStringExtra("providerTitle");
            mBlockId = intent.getStringExtra("blockId");
            mRevenue = intent.getStringExtra("predicatedRevenue");
            mPrecision = intent.getStringExtra("predicatedPrecision");
            mPlacementId = intent.getStringExtra("placementId");
            mProviderId = intent.getStringExtra("providerId");
            // The placement extra is the lookup key; the stored object is cast to MoPub's
            // NativeAd.
            mAd = (NativeAd) AdMediationProvider.getInstance().getAdFromPlacement(mPlacement);
        }

        // No ad means the activity closes at once; onDestroy still sends the "closed" status.
        if (mAd == null) {
            finish();
            return;
        }

        show(mAd);

    }


    private void show(NativeAd ad) {

        ViewBinder viewBinder = new ViewBinder.Builder(0).build();
        // AdapterHelper builds the ad view against mRoot with the ViewBinder; the view is attached
        // only after the event listener is set.
        View adContainer = new AdapterHelper(this, 0, 3).getAdView(null, mRoot, ad, viewBinder);
        ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {

            @Override
            public void onImpression(View view) {

            }

            @Override
            public void onClick(final View view) {
                // Without a placement or block id the click is dropped entirely: no tracker call
                // and no metric. mPlacementId must parse as an int, or parseInt throws.
                if (mPlacementId == null || mBlockId == null) {
                    return;
                } else {
                    MopubImpressionDataProvider.getInstance().sendAdClickToPNDTracker(Integer.parseInt(mPlacementId), mBlockId);
                }
                MoPubNativeAdActivity.this.onClick();
                HashMap<String, Object> map = new HashMap<>();
                map.put("placement_id", mPlacementId);
                map.put("provider_id", AdsMediationBase.Providers.MOPUB.getId());
                map.put("block_id", mBlockId);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", map);
            }
        });
        mRoot.addView(adContainer);

        // Sent after the ad view is in place; onDestroy sends the matching "closed".
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");
    }

    private void onCloseAdClick() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("placement_id", mPlacementId);
        map.put("provider_id", AdsMediationBase.Providers.MOPUB.getId());
        map.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", map);
        // Goes through onBackPressed, so during the first 3010 ms only the metric is sent and the
        // activity stays.
        onBackPressed();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_mopub_native_ad_v2;
    }

    @Override
    protected void onDestroy() {
        // mAd is null when mountAd found no ad.
        if (mAd != null) {
            mAd.destroy();
        }
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }

    private void onDisableAdClick() {

        HashMap<String, Object> map = new HashMap<>();
        map.put("placement_id", mPlacementId);
        map.put("provider_id", AdsMediationBase.Providers.MOPUB.getId());
        map.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", map);

        // Tells the mediation layer to disable ads for this placement before the activity closes.
        AdMediationProvider.getInstance().sendEvent("disable_ad", mPlacement);

        finish();
    }

}
