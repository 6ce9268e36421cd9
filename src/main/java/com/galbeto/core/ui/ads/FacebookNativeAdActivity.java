/*
 * Shows one Facebook Audience Network native ad full-screen, taking the ad object from
 * AdMediationProvider by the placement key in the launching Intent. onCreate installs a back
 * handler, binds the click listeners and starts a 3 s closer countdown, then mountAd reads the
 * Intent and either finishes or hands the ad to show. show needs the NativeAdLayout root, clears
 * any earlier registration, inserts the ad options view, fills the texts and registers the title
 * and CTA as the clickable views. Pause and resume time each trip out of the screen to log
 * misclicks, and onDestroy sends the closed status and unregisters the ad.
 */
package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import butterknife.BindView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookNativeAdActivity extends BaseActivity {

    @BindView(R.id.native_ad_view)
    NativeAdLayout mNativeAdView;

    @BindView(R.id.ad_choices_container)
    LinearLayout mAdChoices;

    @BindView(R.id.native_content_ad_container)
    RelativeLayout mContentAdView;

    @BindView(R.id.content_ad_media_container)
    RelativeLayout mContentAdMediaContainer;

    @BindView(R.id.content_ad_text_container)
    LinearLayout mContentAdTextLayout;

    @BindView(R.id.content_ad_media)
    MediaView mContentAdMedia;

    @BindView(R.id.content_favicon)
    MediaView mContentFavicon;

    @BindView(R.id.content_title)
    TextView mContentTitle;

    @BindView(R.id.content_body)
    TextView mContentBody;

    @BindView(R.id.content_domain)
    TextView mContentDomain;

    @BindView(R.id.content_call_to_action)
    TextView mContentClickToAction;

    @BindView(R.id.content_ad_sponsor)
    TextView mContentSponsored;
    /**
     * Set by mountAd; onDestroy reads it to unregister, so it stays null when no ad was found.
     */
    private NativeAd mAd;

    @BindView(R.id.ad_closer)
    FrameLayout mAdCloser;

    @BindView(R.id.ad_closer_image)
    ImageView mAdCloserImage;

    @BindView(R.id.ad_overlay_disable)
    RelativeLayout mAdDisableOverlay;

    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;

    @BindView(R.id.ad_closer_timer)
    TextView mTvCloserTimer;

    /**
     * Placement key from the Intent; it selects the ad and is the target of every status and
     * disable event.
     */
    private String mPlacement;
    private String mProviderTitle;
    private String mBlockId;
    private String mPrecision;
    private String mRevenue;
    private String mProviderId;
    private String mPlacementId;
    /**
     * Set for the duration of the countdown; the back callback returns early while it is true.
     */
    private boolean mBackPressLocked = false;

    /**
     * Start of the current away period; cleared to 0 once the return has been timed.
     */
    private long mOnLeftTimestamp;
    /**
     * The away time at or below which a return is logged as a misclick.
     */
    private final int MISCLICK_LIMIT_MS = 3000;
    /**
     * Flipped by each onPause and by the onResume that follows, so it is true only while the
     * screen is away.
     */
    private boolean isLeftFromApplication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses go through this callback so they can be ignored until the countdown ends.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBackPressLocked) {
                    return;
                }
                finish();
            }
        });
        // Set up before mountAd, so the timers run even if mountAd finishes the screen.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // e.g. paused at t and resumed at t+1200 ms gives 1200 <= 3000, so a misclick is logged; a
        // resume not preceded by a pause is ignored.
        if (isLeftFromApplication) {
            long timeDifference = System.currentTimeMillis() - mOnLeftTimestamp;
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;
            if (timeDifference <= MISCLICK_LIMIT_MS) {
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // From false the first pause turns it true and records the time; the matching onResume
        // sets it back to false.
        isLeftFromApplication = !isLeftFromApplication;
        if (isLeftFromApplication) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }

    /////////////ClickDetector Block
    private void onMisclickStat() {
        // Uses the provider id from the Intent, whereas the close, refuse and text-tap events send
        // FACEBOOK_NATIVE's id.
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", mProviderId);
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", params);
    }

    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        final Handler handler = new Handler();
        // The label counts down by whole seconds rounded up, e.g. 2999 ms left shows 3 and 999 ms
        // shows 1.
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setText(String.valueOf((millisUntilFinished / 1000) + 1));
                }
            }

            // Unlocks back, shows the closer image and hides the timer label; unlike the Bigo
            // screen, mAdCloser itself is not made visible here.
            public void onFinish() {
                mBackPressLocked = false;
                if (mAdCloserImage != null) {
                    mAdCloserImage.setVisibility(View.VISIBLE);
                }
                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setVisibility(View.GONE);
                }
            }

        }.start();
        // The overlay is hidden after 1.5 s, before back is unlocked at 3 s.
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
        final Handler handler = new Handler();
        if (mAdCloserImage != null) {
            mAdCloserImage.setOnClickListener(v -> onCloseAdClick());
        }
        if (mAdCloser != null) {
            mAdCloser.setOnClickListener(v -> onCloseAdClick());
        }

        // The refuse link only starts answering taps 3 s after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRefuseCloser != null) {
                    mRefuseCloser.setOnClickListener(v -> onDisableAdClick());
                }
            }
        }, 3000);

        if (mContentAdTextLayout != null) {
            // Only logs the tap; the ad's own click handling comes from registerViewForInteraction
            // in show.
            mContentAdTextLayout.setOnClickListener(v -> {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mPlacementId);
                params.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
                params.put("block_id", mBlockId);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
            });
        }
    }

    private void mountAd() {
        // A missing extra yields null for that field, and a null mPlacement is passed on to
        // getAdFromPlacement.
        Intent prevIntent = getIntent();
        mAd = null;

        if (prevIntent != null) {
            mPlacement = prevIntent.getStringExtra("placement");
            mProviderTitle = prevIntent.getStringExtra("providerTitle");
            mBlockId = prevIntent.getStringExtra("blockId");
            mRevenue = prevIntent.getStringExtra("predicatedRevenue");
            mPrecision = prevIntent.getStringExtra("predicatedPrecision");
            mPlacementId = prevIntent.getStringExtra("placementId");
            mProviderId = prevIntent.getStringExtra("providerId");

            // Requires the placement's ad to be a Facebook NativeAd; any other object fails the
            // cast.
            mAd = (NativeAd) AdMediationProvider
                    .getInstance()
                    .getAdFromPlacement(mPlacement);
        }

        // When no ad is found the screen finishes before show runs, so no opened event is sent.
        if (mAd == null) {
            finish();
            return;
        }

        show(mAd);
    }

    private void show(NativeAd nativeAd) {
        // The NativeAdLayout root is required because the AdOptionsView below is built against it;
        // without it the screen closes.
        if (mNativeAdView == null) {
            finish();
            return;
        }

        // Clears any earlier registration of this ad before its views are registered again below.
        nativeAd.unregisterView();

        if (mAdChoices != null) {
            AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, mNativeAdView);
            // Clearing the container first leaves exactly one options view, inserted at index 0.
            mAdChoices.removeAllViews();
            mAdChoices.addView(adOptionsView, 0);
        }

        if (mContentTitle != null) {
            mContentTitle.setText(nativeAd.getAdvertiserName());
        }
        if (mContentBody != null) {
            mContentBody.setText(nativeAd.getAdBodyText());
        }
        if (mContentDomain != null) {
            mContentDomain.setText(nativeAd.getAdSocialContext());
        }
        if (mContentClickToAction != null) {
            // The CTA view is hidden when the ad has no call to action, but its text is still set.
            mContentClickToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.GONE);
            mContentClickToAction.setText(nativeAd.getAdCallToAction());
        }
        if (mContentSponsored != null) {
            mContentSponsored.setText(nativeAd.getSponsoredTranslation());
        }

        // Only the title and CTA go in the clickable list; body and domain are filled but not
        // passed to the SDK as clickable.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(mContentTitle);
        clickableViews.add(mContentClickToAction);

        nativeAd.registerViewForInteraction(
                mContentAdView,
                mContentAdMedia,
                mContentFavicon,
                clickableViews);

        // Sent only once show has completed; onDestroy sends the matching closed event.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");
    }


    /**
     * Logs the close with the fixed FACEBOOK_NATIVE id and finishes, which triggers onDestroy's
     * cleanup.
     */
    private void onCloseAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
        finish();
    }

    /**
     * Logs the refusal, asks the mediation layer to disable ads for this placement, then closes.
     */
    private void onDisableAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", params);
        AdMediationProvider.getInstance().sendEvent("disable_ads", mPlacement);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Also runs after an early finish from mountAd or show, so mPlacement may be null here.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        // Drops the registration made in show, so the ad no longer holds this screen's views.
        if (mAd != null) {
            mAd.unregisterView();
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_facebook_native;
    }
}
