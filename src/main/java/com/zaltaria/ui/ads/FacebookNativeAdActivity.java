/*
 * Shows a preloaded Facebook native ad full screen and reports what the user does with it.
 * onCreate wires click handlers and starts two timers: one hides a blocking overlay after 1500 ms,
 * the other unlocks back and close after 3010 ms. mountAd then takes the ad stored for the
 * intent's placement in AdMediationProvider, fills the views and logs the impression. Close taps
 * go through onBackPressed, so they only leave once the lock is released, while the refuse button
 * finishes directly. onPause and onResume share a flag and timestamp to report a quick return as a
 * misclick, and onDestroy reports the ad as closed.
 */
package com.zaltaria.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import cloud.itpub.api.PNDTracker;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.zaltaria.R;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookNativeAdActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // While mBackPressLocked is true, during the first 3010 ms after onCreate, both back
        // presses and close taps are swallowed, because close taps also route here.
        if(mBackPressLocked)
            return;
        super.onBackPressed();
    }

    /**
     * All bound views except the ad choices container and sponsored label are looked up as
     * optional and may be null, hence the null checks throughout.
     */
    @BindView(R.id.ad_overlay_disable)
    RelativeLayout mAdDisableOverlay;
    @BindView(R.id.ad_closer)
    FrameLayout mAdCloser;
    @BindView(R.id.ad_closer_image)
    ImageView mAdCloserImage;
    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;


    @BindView(R.id.native_content_ad_container)
    RelativeLayout mContentAdView;
    @BindView(R.id.native_ad_view)
    NativeAdLayout mNativeAdView;
    @BindView(R.id.content_ad_media)
    MediaView mContentAdMedia;
    @BindView(R.id.content_ad_text_container)
    LinearLayout mContentAdTextLayout;
    @BindView(R.id.content_ad_media_container)
    RelativeLayout mContentAdMediaContainer;

    @BindView(R.id.content_call_to_action)
    TextView mContentClickToAction;
    @BindView(R.id.content_favicon)
    MediaView mContentFavicon;
    @BindView(R.id.content_body)
    TextView mContentBody;
    @BindView(R.id.content_domain)
    TextView mContentDomain;
    @BindView(R.id.content_title)
    TextView mContentTitle;
    @BindView(R.id.content_ad_sponsor)
    TextView mContentSponsored;

    @BindView(R.id.ad_choices_container)
    LinearLayout mAdChoices;

    /**
     * Fetched for mPlacement in mountAd; it stays null when the intent or the stored ad is
     * missing, and the activity then finishes.
     */
    private NativeAd mAd;

    private boolean mBackPressLocked = false;

    /**
     * Copied from intent extras in mountAd; each is null when its extra is absent, and they label
     * the stats events sent below.
     */
    private String mPlacement;
    private String mProviderTitle;
    private String mBlockId;
    private String mRevenue;
    private String mPrecision;
    private String mPlacementId;
    private String mProviderId;

    /**
     * Longest gap in ms between leaving and returning that still counts as a misclick.
     */
    private final int MISCLICK_LIMIT_MS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handlers and timers are set before mountAd, which may finish the activity at once when
        // there is no ad.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    /**
     * Set in onPause and cleared in onResume; together with the timestamp they time how long the
     * user was away.
     */
    private long mOnLeftTimestamp;
    private boolean isLeftFromApplication = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Example: paused at 10000 ms and resumed at 12500 ms gives 2500, within the 3000 ms
        // limit, so a misclick is sent; resuming at 13500 gives 3500 and sends nothing.
        if(isLeftFromApplication) {
            long timeDifference = System.currentTimeMillis() - mOnLeftTimestamp;
            // Flipped back to false so the next onPause starts a fresh measurement.
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;

            if(timeDifference <= MISCLICK_LIMIT_MS) {
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // After a matching onResume the flag is false, so this flip turns it true and the time of
        // leaving is recorded.
        isLeftFromApplication = !isLeftFromApplication;
        if(isLeftFromApplication)
            mOnLeftTimestamp = System.currentTimeMillis();
        super.onPause();
    }

    /**
     * Unlike the click events, this sends mProviderId from the intent instead of the
     * FACEBOOK_NATIVE id.
     */
    private void onMisclickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", mProviderId);
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,"ADS_NEW","misclick", params);

    }

    private void startDelayForUnlockCloser() {
        // Locked at once so neither back nor the close button can leave before the first delay
        // below ends.
        mBackPressLocked = true;
        // A Handler made without arguments uses the calling thread's looper, the main thread in
        // onCreate, so the runnables may touch views.
        Handler handler = new Handler();
        // After 3010 ms back is unlocked and the closer image fades to 0.7 alpha over 100 ms as a
        // visible cue.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackPressLocked = false;
                if(mAdCloserImage != null)
                 mAdCloserImage.animate().setDuration(100).alpha(0.7f);
            }
        }, 3010);

        // The overlay goes earlier, at 1500 ms, so the ad is usable while closing is still locked.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mAdDisableOverlay != null)
                    mAdDisableOverlay.setVisibility(View.GONE);
            }
        }, 1500);

    }

    private void bindClicks() {
        Handler handler = new Handler();
        // Close taps are accepted at once but only log the event while back is still locked.
        if(mAdCloserImage != null)
            mAdCloserImage.setOnClickListener(view -> onCloseAdClick());

        if(mAdCloser != null)
            mAdCloser.setOnClickListener(view -> onCloseAdClick());

        // The refuse listener is attached only after 1000 ms, so earlier taps on it do nothing.
        handler.postDelayed(() -> {
            if(mRefuseCloser != null)
                mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
        }, 1000);

        // Taps on the text block only log click_on_ad; the views that open the ad are registered
        // in show.
        if(mContentAdTextLayout != null)
            mContentAdTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mPlacementId);
                    params.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
                    params.put("block_id", mBlockId);
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,"ADS_NEW","click_on_ad", params);
                }
            });

    }

    private void mountAd() {
        Intent intent = getIntent();
        mAd = null;
        if(intent != null) {
            mPlacement = intent.getStringExtra("placement");
            mProviderTitle = intent.getStringExtra("providerTitle");
            mBlockId = intent.getStringExtra("blockId");
            mRevenue = intent.getStringExtra("predicatedRevenue");
            mPrecision = intent.getStringExtra("predicatedPrecision");
            mPlacementId = intent.getStringExtra("placementId");
            mProviderId = intent.getStringExtra("providerId");
            // The mediation provider holds the loaded ad under the placement key, and the result
            // is cast to NativeAd.
            mAd = (NativeAd) AdMediationProvider.getInstance().getAdFromPlacement(mPlacement);
        }
        // With no intent or no stored ad the activity finishes without showing anything or logging
        // an impression.
        if(mAd == null) {
            finish();
            return;
        }
        show(mAd);
        sendShowAdDetailToTracker();
    }

    private void show(NativeAd ad) {
        // The options view below needs the NativeAdLayout, so without it the activity finishes
        // instead of showing a partial ad.
        if(null == mNativeAdView) {
            finish();
            return;
        }

        // Detaches the ad from any views it was registered with before, so the registration below
        // is its only one.
        ad.unregisterView();

        if(mAdChoices != null) {
            // The options view is tied to the NativeAdLayout and replaces whatever the container
            // held.
            AdOptionsView adOptionsView = new AdOptionsView(this, ad, mNativeAdView);
            mAdChoices.removeAllViews();
            mAdChoices.addView(adOptionsView, 0);
        }
        if(mContentTitle != null)
            mContentTitle.setText(ad.getAdvertiserName());
        if(mContentBody != null)
            mContentBody.setText(ad.getAdBodyText());
        if(mContentDomain != null)
            mContentDomain.setText(ad.getAdSocialContext());
        if(mContentClickToAction != null) {
            // Hidden when the ad has no call to action.
            mContentClickToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.GONE);
            mContentClickToAction.setText(ad.getAdCallToAction());
        }
        if(mContentSponsored != null)
            mContentSponsored.setText(ad.getSponsoredTranslation());

        // Only the title and the call-to-action button become ad click targets, besides the media
        // and icon views passed separately.
        List<View> clickableCollection = new ArrayList<>();
        clickableCollection.add(mContentTitle);
        clickableCollection.add(mContentClickToAction);

        ad.registerViewForInteraction(mContentAdView, mContentAdMedia, mContentFavicon, clickableCollection);
        // The opened status pairs with the closed status sent in onDestroy.
        AdMediationProvider.getInstance().sendEvent(
                "update_ad_status",
                mPlacement,
                "opened"
        );
    }

    /**
     * Does nothing when the providerTitle, placementId or predicatedRevenue extra is absent.
     * Otherwise placementId must parse as an int and predicatedRevenue as a float. parseInt and
     * parseFloat throw NumberFormatException on non-numeric text.
     */
    private void sendShowAdDetailToTracker() {
        if(null == mProviderTitle || null == mPlacementId || null == mRevenue)
            return;

        // The last argument is passed as null; mBlockId and mPrecision are not checked above and
        // may be null.
        PNDTracker.getInstance().logAd(
                Integer.parseInt(mPlacementId),
                mProviderTitle,
                mBlockId,
                Float.parseFloat(mRevenue),
                mPrecision,
                null
        );

        HashMap<String, String> metrics = new HashMap<>();
        metrics.put("name", "advert_view");
        metrics.put("placement_id", mPlacementId);
        metrics.put("block_id", mBlockId);

        Statistic.getInstance().addEventV3(metrics);
    }

    /**
     * Goes through onBackPressed, so during the first 3010 ms the close event is logged but the
     * activity stays open.
     */
    private void onCloseAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,"ADS_NEW","click_close_btn", params);
        onBackPressed();
    }

    /**
     * Finishes directly, bypassing the back lock, after telling the mediation layer to disable ads
     * for this placement.
     */
    private void onDisableAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,"ADS_NEW","click_vip_btn", params);
        AdMediationProvider.getInstance().sendEvent("disable_ad", mPlacement);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs even when mountAd finished early, in which case mPlacement may be null.
        AdMediationProvider.getInstance().sendEvent(
                "update_ad_status",
                mPlacement,
                "closed"
        );
        super.onDestroy();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_facebook_native;
    }
}
