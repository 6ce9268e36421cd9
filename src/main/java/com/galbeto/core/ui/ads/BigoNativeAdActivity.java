/*
 * Shows one Bigo native ad full-screen, taking the ad object from AdMediationProvider by the
 * placement key in the launching Intent. onCreate installs a back handler, wires the click
 * listeners and starts the closer countdown before mountAd reads the Intent and then either
 * finishes (no ad) or fills the views and registers them with the ad. Back presses are ignored for
 * the first 3 s, the overlay is hidden at 1.5 s and the refuse link gets its listener only at 3 s.
 * onPause and onResume together time each trip away from the screen so that quick returns are
 * reported as misclicks, and opened and closed status events bracket the screen's life.
 */
package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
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

import java.util.Arrays;
import java.util.HashMap;

import sg.bigo.ads.api.AdOptionsView;
import sg.bigo.ads.api.MediaView;
import sg.bigo.ads.api.NativeAd;

public class BigoNativeAdActivity extends BaseActivity {

    @BindView(R.id.favicon_container)
    LinearLayout mContentFaviconContainer;
    @BindView(R.id.content_favicon)
    ImageView mContentFavicon;
    @BindView(R.id.native_content_ad_container)
    RelativeLayout mContentAdView;
    @BindView(R.id.content_ad_text_container)
    LinearLayout mContentAdTextLayout;
    @BindView(R.id.content_ad_media)
    MediaView mContentAdMedia;
    @BindView(R.id.content_title)
    TextView mContentTitle;
    @BindView(R.id.content_body)
    TextView mContentBody;
    @BindView(R.id.content_domain)
    TextView mContentDomain;
    @BindView(R.id.content_call_to_action)
    Button mContentClickToAction;
    @BindView(R.id.content_warning)
    TextView mContentWarning;
    @BindView(R.id.ad_choices_container)
    AdOptionsView mAdChoices;
    /**
     * Set by mountAd; if it is still null there, the screen finishes instead of showing anything.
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
     * Placement key from the Intent, used both to fetch the ad and as the target of every
     * AdMediationProvider event.
     */
    private String mPlacement;
    private String mProviderTitle;
    private String mBlockId;
    private String mPrecision;
    private String mRevenue;
    private String mProviderId;
    private String mPlacementId;
    /**
     * True from startDelayForUnlockCloser until its countdown finishes; while it is set, back
     * presses are swallowed.
     */
    private boolean mBackPressLocked = false;

    /**
     * Wall-clock time at which the current away period began; reset to 0 on return.
     */
    private long mOnLeftTimestamp;
    /**
     * A return within this many milliseconds of leaving counts as a misclick.
     */
    private final int MISCLICK_LIMIT_MS = 3000;
    /**
     * True between a pause and the next resume; onPause and onResume each flip it.
     */
    private boolean isLeftFromApplication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back goes through this callback rather than the default so it can be ignored during the
        // 3 s lock; once unlocked it just finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBackPressLocked) {
                    return;
                }
                finish();
            }
        });
        // Listeners and the countdown are started before mountAd, so they are armed even when
        // mountAd then finishes for lack of an ad.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    /////////////ClickDetector Block
    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a recorded pause is timed; e.g. leaving at t and returning
        // 2500 ms later gives 2500 <= 3000 and reports a misclick, while 4000 ms reports nothing.
        if (isLeftFromApplication) {
            long timeDifference = System.currentTimeMillis() - mOnLeftTimestamp;
            // Flips back to false so the next onPause starts a fresh away period.
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;
            if (timeDifference <= MISCLICK_LIMIT_MS) {
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // A toggle rather than a plain set: starting from false, each pause makes it true and the
        // following onResume makes it false again.
        isLeftFromApplication = !isLeftFromApplication;
        if (isLeftFromApplication) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }

    /**
     * Sends the provider id taken from the Intent, unlike the other events here, which send the
     * fixed BIGO_NATIVE id.
     */
    private void onMisclickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", mProviderId);
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", params);
    }

    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        final Handler handler = new Handler();
        // Ticks once a second for 3 s; the label shows whole seconds left, rounded up, e.g. 2999
        // ms left gives 2999/1000+1 = 3 and 1999 ms gives 2.
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setText(String.valueOf((millisUntilFinished / 1000) + 1));
                }
            }

            public void onFinish() {
                // Back is unlocked and the closer views are shown in the same callback, so both
                // ways out open at the same moment.
                mBackPressLocked = false;
                if (mAdCloserImage != null) {
                    mAdCloserImage.setVisibility(View.VISIBLE);
                }
                if (mAdCloser != null) {
                    mAdCloser.setVisibility(View.VISIBLE);
                }
                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setVisibility(View.GONE);
                }
            }

        }.start();
        // Hides the overlay halfway through the lock, at 1.5 s, while closing stays blocked until
        // the countdown ends at 3 s.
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

        // The refuse link has no listener for its first 3 s, matching the back lock, so earlier
        // taps on it do nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRefuseCloser != null) {
                    mRefuseCloser.setOnClickListener(v -> onDisableAdClick());
                }
            }
        }, 3000);

        // Taps on the text block are only logged here; clicks on the views registered in show are
        // left to the ad SDK.
        if (mContentAdTextLayout != null) {
            mContentAdTextLayout.setOnClickListener(v -> {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mPlacementId);
                params.put("provider_id", AdsMediationBase.Providers.BIGO_NATIVE.getId());
                params.put("block_id", mBlockId);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
            });
        }
    }

    private void mountAd() {
        // Each value is read with getStringExtra, so a missing extra leaves its field null.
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

            // The cast requires the placement to hold a Bigo NativeAd; any other object there
            // would throw ClassCastException.
            mAd = (NativeAd) AdMediationProvider
                    .getInstance()
                    .getAdFromPlacement(mPlacement);
        }

        // No Intent or no ad for the placement closes the screen before any view is filled or an
        // opened event is sent.
        if (mAd == null) {
            finish();
            return;
        }

        show(mAd);
    }

    private void show(NativeAd nativeAd) {

            // Each view is guarded because the bound field may be null; a missing view is skipped
            // and the rest are still filled.
            if (mContentTitle != null) {
                mContentTitle.setTag(2);
                mContentTitle.setText(nativeAd.getTitle());
            }
            if (mContentBody != null) {
                mContentBody.setTag(6);
                mContentBody.setText(nativeAd.getDescription());
            }
            if (mContentDomain != null) {
                mContentDomain.setText(nativeAd.getAdvertiser());
            }
            if (mContentClickToAction != null) {
                mContentClickToAction.setTag(7);
                String cta;
                // An absent or empty call to action falls back to the R.string.btn_go label, so
                // the button is never blank.
                if (nativeAd.getCallToAction() == null || nativeAd.getCallToAction().isEmpty()) {
                    cta = getString(R.string.btn_go);
                } else {
                    cta = nativeAd.getCallToAction();
                }
                mContentClickToAction.setText(cta);
            }
            if (mContentWarning != null) {
                mContentWarning.setTag(8);
                mContentWarning.setText(nativeAd.getWarning());
            }
        // Registration happens after the texts are set; the container, media, icon and options
        // views go in with title, body and CTA as the clickable list.
        nativeAd.registerViewForInteraction(
                mContentAdView,
                mContentAdMedia,
                mContentFavicon,
                mAdChoices,
                Arrays.asList(
                        mContentTitle,
                        mContentBody,
                        mContentClickToAction
                ));

        if (mContentFaviconContainer != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout when the ad has no
            // icon.
            mContentFaviconContainer.setVisibility(nativeAd.hasIcon() ? View.VISIBLE : View.INVISIBLE);
        }

        // Sent only after a successful show; it pairs with the closed event in onDestroy.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");
    }


    /**
     * Logs the close and finishes; the closed status event then follows from onDestroy.
     */
    private void onCloseAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.BIGO_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
        finish();
    }

    /**
     * Besides logging, asks the mediation layer to disable ads for this placement before closing.
     */
    private void onDisableAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.BIGO_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", params);
        AdMediationProvider.getInstance().sendEvent("disable_ads", mPlacement);
        finish();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_bigo_native;
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including after the early finish in mountAd, when mPlacement may
        // still be null.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }
}
