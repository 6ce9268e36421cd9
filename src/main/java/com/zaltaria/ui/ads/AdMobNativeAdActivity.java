/*
 * Shows one native AdMob ad full screen and reports what the user does with it. onCreate first
 * wires click handlers and starts timers that gradually allow closing. It then mounts the ad
 * stored in the AdMediationProvider singleton under the placement passed in the intent, and
 * finishes at once if there is none. The ad fills either an app-install layout or a content
 * layout, and those views are registered with a UnifiedNativeAdView before the ad is attached.
 * Clicks, closes, refusals and quick returns from outside the app are sent as ADS_NEW events
 * through MetricaManager, and opened and closed statuses go to the mediation provider.
 */
package com.zaltaria.ui.ads;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zaltaria.R;
import com.zaltaria.mediation.base.AdMediationProvider;
import com.zaltaria.mediation.base.AdsMediationBase;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound view fields are package-visible so the binding class can assign and clear them; any of
 * them may be null, so each use is guarded.
 */
public class AdMobNativeAdActivity extends BaseActivity {
    private String keyInStore;
    @BindView(R.id.ad_control_wrapper)
    CardView mAdControlWrapper;
    @BindView(R.id.ad_overlay_disable)
    RelativeLayout mAdDisableView;
    @BindView(R.id.ad_closer)
    FrameLayout mAdCloser;
    @BindView(R.id.ad_closer_image)
    ImageView mAdCloserImage;
    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;
    @BindView(R.id.native_app_ad_container)
    RelativeLayout mAppAdView;
    @BindView(R.id.native_content_ad_container)
    RelativeLayout mContentAdView;
    @BindView(R.id.native_ad_view)
    UnifiedNativeAdView mNativeAdView;
    @BindView(R.id.content_ad_image)
    ImageView mContentImage;
    @BindView(R.id.content_ad_media)
    MediaView mContentAdMedia;
    @BindView(R.id.content_ad_text_container)
    LinearLayout mContentAdTextLayout;
    @BindView(R.id.content_ad_media_container)
    RelativeLayout mContentAdMediaContainer;
    @BindView(R.id.content_call_to_action)
    Button mContentClickToAction;
    @BindView(R.id.content_favicon)
    ImageView mContentFavicon;
    @BindView(R.id.content_body)
    TextView mContentBody;
    @BindView(R.id.content_domain)
    TextView mContentDomain;
    @BindView(R.id.content_title)
    TextView mContentTitle;
    @BindView(R.id.app_call_to_action)
    Button mAppClickToAction;
    @BindView(R.id.app_image_legacy)
    ImageView mAppAdImage;
    @BindView(R.id.app_image)
    MediaView mAppAdMedia;
    @BindView(R.id.app_icon)
    ImageView mAppAdIcon;
    @BindView(R.id.app_body)
    TextView mAppBody;
    @BindView(R.id.app_store)
    TextView mAppStore;
    @BindView(R.id.app_rating)
    RatingBar mAppRating;
    @BindView(R.id.app_title)
    TextView mAppAdTitle;

    /**
     * True from onCreate until 3010 ms later; while set, neither the back key nor the close button
     * leaves the screen.
     */
    private boolean mBackPressLocked = false;

    private String mPlacement;
    private String mPlacementId;
    private String mProviderTitle;
    private String mPredictedRevenue;
    private String mPredictedPrecision;
    private String mProviderId;
    private String mBlockId;
    /**
     * A return to the app within this many milliseconds of leaving counts as a misclick.
     */
    private final int MISCLICK_LIMIT_MS = 3000;
    /**
     * Time of the pause that set isLeftFromApplication; cleared to 0 by the matching resume.
     */
    private long mOnLeftTimestamp;
    /**
     * Flipped by onPause and flipped back by onResume, so each recorded pause is paired with the
     * next resume.
     */
    private boolean isLeftFromApplication = false;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_admob_native_ad;
    }

    @Override
    public void onBackPressed() {
        // The close button is routed through here as well, so it is blocked by the same lock.
        if (mBackPressLocked) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mountAd runs last and may finish the activity when no ad is found; the timers posted
        // just before it still fire later.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    @Override
    protected void onPause() {
        // The XOR flips the flag and tests its new value: from false it becomes true and the leave
        // time is stored; if it was already true it flips to false and no time is stored.
        if (isLeftFromApplication ^= true) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a recorded pause is measured; the flag and timestamp are
        // reset so the next pause starts a fresh measurement.
        if (isLeftFromApplication) {
            long timeDiff = (System.currentTimeMillis() - mOnLeftTimestamp);
            isLeftFromApplication ^= true;
            mOnLeftTimestamp = 0;
            // E.g. leaving at 10000 ms and returning at 12000 ms gives 2000, which is at most
            // 3000, so a misclick is reported; returning at 13500 ms gives 3500 and nothing is
            // sent.
            if (timeDiff <= MISCLICK_LIMIT_MS){
                onMisclickStat();
            }
        }
    }

    /**
     * Unlike the other events, this one reports the provider id from the intent rather than the
     * fixed ADMOB_NATIVE id.
     */
    private void onMisclickStat(){
        Map<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", mProviderId);
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", params);
    }

    /**
     * Posts three delayed tasks on a Handler bound to the calling thread's looper, here the main
     * thread from onCreate. At 1000 ms the refuse link starts handling clicks and at 1500 ms the
     * overlay is hidden. At 3010 ms back and close are unlocked and the closer icon fades to 0.7
     * alpha over 100 ms.
     */
    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackPressLocked = false;
                if (mAdCloserImage != null)
                    mAdCloserImage.animate().setDuration(100).alpha(0.7f);
            }
        }, 3010);
        // Until this fires the refuse link has no listener, so taps on it during the first second
        // do nothing.
        handler.postDelayed(() -> {
            if (mRefuseCloser != null)
                mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdDisableView != null)
                    mAdDisableView.setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * If the closer frame is missing, nothing else is wired either, including the click tracking
     * on the content text block.
     */
    private void bindClicks() {
        if (mAdCloser == null) return;
        if (mAdCloserImage != null)
            mAdCloserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseButtonClick();
                }

            });
        mAdCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseButtonClick();
            }

        });
        // The empty listener makes the card clickable, so it takes taps on itself without doing
        // anything.
        if (mAdControlWrapper != null)
            mAdControlWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        if (mContentAdTextLayout != null) {
            mContentAdTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only logs click_on_ad, using the fixed ADMOB_NATIVE provider id.
                    Map<String, Object> params = new HashMap<>();
                    params.put("placement_id", mPlacementId);
                    params.put("provider_id", AdsMediationBase.Providers.ADMOB_NATIVE.getId());
                    params.put("block_id", mBlockId);
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
                }
            });
        }
    }

    /**
     * Reads the placement metadata from the intent extras, fetches the ad for the placement and
     * fills one of the two layouts; the cast requires the stored object to be a UnifiedNativeAd.
     */
    private void mountAd() {
        UnifiedNativeAd nativeAd = null;
        Intent intent = getIntent();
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
            nativeAd = (UnifiedNativeAd) adMediationProvider.getAdFromPlacement(mPlacement);
        }
        // When there is no intent or no ad for the placement, the screen closes before the opened
        // status is sent.
        if (nativeAd == null) {
            finish();
            return;
        }
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");

        String store = nativeAd.getStore();
        Double starRating = nativeAd.getStarRating();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        NativeAd.Image icon = nativeAd.getIcon();

        // The app layout is used only when the ad names a store and no advertiser. If both are set
        // or both are empty, the ad goes to the content layout.
        if (adHasOnlyStore(nativeAd)) {
            if (mAppAdView != null) mAppAdView.setVisibility(View.VISIBLE);
            if (mAppBody != null) mAppBody.setText(body);
            if (mAppAdTitle != null) mAppAdTitle.setText(headline);
            if (mAppStore != null) mAppStore.setText(store);
            if (mAppClickToAction != null)
                mAppClickToAction.setText(nativeAd.getCallToAction());

            // The rating bar is made visible only for a positive rating, on a scale capped at five
            // stars.
            if (starRating != null && starRating > 0.0 && mAppRating != null) {
                mAppRating.setVisibility(View.VISIBLE);
                mAppRating.setMax(5);
                mAppRating.setRating(starRating.floatValue());
            }
            if (icon != null && mAppAdIcon != null) {
                mAppAdIcon.setImageDrawable(icon.getDrawable());
            }

            // logics for get a banner
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mAppAdImage != null) mAppAdImage.setVisibility(View.VISIBLE);
            } else {
                if (mAppAdMedia != null) mAppAdMedia.setVisibility(View.VISIBLE);
            }
            // Below API 21 the legacy ImageView is registered as the image asset, and from API 21
            // the MediaView is; the same check decided which of the two views was made visible
            // above.
            if (mNativeAdView != null) {
                mNativeAdView.setCallToActionView(mAppClickToAction);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mNativeAdView.setImageView(mAppAdImage);
                } else {
                    mNativeAdView.setMediaView(mAppAdMedia);
                }
                mNativeAdView.setBodyView(mAppBody);
                mNativeAdView.setHeadlineView(mAppAdTitle);
                mNativeAdView.setIconView(mAppAdIcon);
                mNativeAdView.setStarRatingView(mAppRating);
            }
        } else {
            if (mContentAdView != null) mContentAdView.setVisibility(View.VISIBLE);

            if (icon != null && mContentFavicon != null) {
                mContentFavicon.setImageDrawable(icon.getDrawable());
            }
            if (mContentDomain != null) mContentDomain.setText(advertiser);
            if (mContentBody != null) mContentBody.setText(body);
            if (mContentTitle != null) mContentTitle.setText(headline);
            if (mContentClickToAction != null)
                mContentClickToAction.setText(nativeAd.getCallToAction());

            // On API 21 and up, any ImageView the MediaView gains as a child is switched to
            // CENTER_CROP so the image fills the media area.
            if (mContentAdMedia != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mContentAdMedia.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof ImageView) {
                            ((ImageView) child).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {

                    }
                });
            }

            if (mContentAdMedia != null) mContentAdMedia.setVisibility(View.VISIBLE);
            // Unlike the app layout, the content layout registers no star rating view and uses the
            // MediaView on every API level.
            if (mNativeAdView != null) {
                mNativeAdView.setCallToActionView(mContentClickToAction);
                mNativeAdView.setMediaView(mContentAdMedia);
                mNativeAdView.setBodyView(mContentBody);
                mNativeAdView.setHeadlineView(mContentTitle);
                mNativeAdView.setIconView(mContentFavicon);
            }
        }
        // The ad is attached only after the asset views of the chosen layout have been registered
        // above.
        if (mNativeAdView != null)
            mNativeAdView.setNativeAd(nativeAd);
    }

    /**
     * True only for a non-empty store with an empty or null advertiser; TextUtils.isEmpty treats
     * null and empty strings alike.
     */
    private boolean adHasOnlyStore(UnifiedNativeAd nativeAd) {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    @Override
    protected void onDestroy() {
        // Also runs when mountAd finished early, so a closed status can be sent for a placement
        // that was never opened, or for a null one.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }

    /**
     * Logs click_close_btn before delegating to onBackPressed, so during the first 3010 ms the
     * click is logged but the screen stays open.
     */
    private void onCloseButtonClick() {
        Map<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.ADMOB_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
        onBackPressed();
    }

    /**
     * Reachable only once the 1000 ms task has installed its listener. It logs click_vip_btn,
     * sends disable_ad for this placement and calls finish directly, bypassing the back-press
     * lock.
     */
    private void onDisableAdClick() {
        Map<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.ADMOB_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", params);

        AdMediationProvider.getInstance().sendEvent("disable_ad", mPlacement);
        finish();
    }
}
