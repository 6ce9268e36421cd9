/*
 * Shows one ad full screen and reports what the user does with it. The ad is already loaded and
 * held by AdMediationProvider under the placement named in the launch intent. onCreate wires the
 * close button, then starts timers that lock and later unlock closing, and mountAd picks the ad,
 * fills the view template matching its runtime type (app install, content or image) and binds it.
 * Lifecycle callbacks report "opened" and "closed" status to the provider, and onPause/onResume
 * measure how long the user was away so a quick return is flagged as a misclick. Every statistic
 * shares the placementId and blockId extras that mountAd reads.
 */
package com.zaltaria.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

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
import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAdView;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeContentAdView;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;
import com.yandex.mobile.ads.nativeads.NativeImageAdView;

import java.util.HashMap;

public class YandexNativeAdActivity extends BaseActivity {
    private String keyInStore;

    @BindView(R.id.ad_closer)
    ImageView mAdCloser;
    @BindView(R.id.ad_control_wrapper)
    CardView mAdControlWrapper;
    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;
    @BindView(R.id.native_content_ad_container)
    NativeContentAdView mContentAdView;
    @BindView(R.id.native_appinstall_ad_container)
    NativeAppInstallAdView mAppInstallAdView;
    @BindView(R.id.native_image_ad_container)
    NativeImageAdView mImageAdView;

    @BindView(R.id.ad_misclick_overlay)
    RelativeLayout mMisclickOverlay;

    private String mPlacement;
    private String mPlacementId;
    private String mProviderTitle;
    private String mBlockId;
    private String mPredictedRevenue;
    private String mPredictedPrecision;
    private String mProviderId;

    /**
     * True during the first 3010 ms after onCreate; onBackPressed ignores the back key then, and
     * the close button hits the same check because it calls onBackPressed.
     */
    private boolean mBackPressLocked = false;
    private long mOnLeftTimestamp;
    /**
     * A return to this screen within this many milliseconds of leaving it counts as a misclick.
     */
    private final int MISCLICK_LIMIT_MS = 3000;
    /**
     * Flipped on every onPause; when it becomes true the pause time is stored in mOnLeftTimestamp,
     * and the next onResume flips it back.
     */
    private boolean isLeftFromApplication = false;


    @Override
    public void onBackPressed() {
        if (mBackPressLocked) return;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: left at 10,000 ms and back at 12,500 ms gives 2,500, which is at most 3,000, so
        // a misclick is reported; a 4,000 ms absence reports nothing.
        if (isLeftFromApplication) {
            long timePassed = System.currentTimeMillis() - mOnLeftTimestamp;
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;
            if (timePassed <= MISCLICK_LIMIT_MS) {
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // The flag is toggled rather than set, so it relies on pause and resume alternating;
        // onResume only flips it back when it is true.
        isLeftFromApplication = !isLeftFromApplication;
        if (isLeftFromApplication) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }

    /**
     * Unlike the other click stats, provider_id here comes from the providerId extra rather than
     * the YANDEX_NATIVE id.
     */
    private void onMisclickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", mProviderId);
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                "ADS_NEW",
                "misclick",
                params);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The close button and the timers are set up before mountAd, so they exist even when
        // mountAd calls finish for a missing ad; each step null-checks its view, so a layout
        // lacking one just skips it.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    /**
     * Three timers share one Handler: the refuse link gets its click handler after 1000 ms, back
     * and the close button unlock after 3010 ms, and the misclick overlay is hidden after the
     * timeForMisclickAdOverlay preference, 300 ms by default.
     */
    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackPressLocked = false;
                if (mAdCloser != null) {
                    // Fades the close button to 70% opacity over 100 ms as the visible sign that
                    // it now works.
                    mAdCloser.animate().setDuration(100L).alpha(0.7f);
                }
            }
        }, 3010);
        handler.postDelayed(() -> {
            if (mRefuseCloser != null) mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
        }, 1000);
        int timeForMisclicksOverlay = SharedPrefs.getInstance().getInt("timeForMisclickAdOverlay",300);
        if (mMisclickOverlay != null)
            handler.postDelayed(() -> mMisclickOverlay.setVisibility(View.GONE),timeForMisclicksOverlay);
    }

    private void bindClicks() {
        // Without a close button no listener is set, and back is the only way out once it unlocks.
        if (mAdCloser == null) return;
        mAdCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mPlacementId);
                params.put("provider_id", AdsMediationBase.Providers.YANDEX_NATIVE.getId());
                params.put("block_id", mBlockId);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                        "ADS_NEW",
                        "click_close_btn",
                        params);
                // Going through onBackPressed makes the 3010 ms lock apply to this button too,
                // while the click_close_btn stat is sent even during the lock.
                onBackPressed();
            }
        });
    }

    /**
     * All extras are read first, so the stats fields are set before any branch below logs them.
     */
    private void mountAd() {
        NativeGenericAd ad = null;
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
            final AdMediationProvider provider = AdMediationProvider.getInstance();
            // Only a NativeGenericAd is accepted; nothing stored for the placement, another ad
            // type or a missing intent leaves ad null and closes the screen.
            if (provider.getAdFromPlacement(mPlacement) instanceof NativeGenericAd) {
                ad = (NativeGenericAd) provider.getAdFromPlacement(mPlacement);
            }
        }

        if (ad == null) {
            finish();
            return;
        } else {
            // Paired with the "closed" status sent from onDestroy, which also runs after the early
            // finish above.
            AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");
        }

        // A tap that takes the user out of the app closes this screen; onClickStat has an empty
        // body, so nothing is logged on this path.
        ad.setAdEventListener(new NativeAdEventListener() {
            @Override
            public void onAdLeftApplication() {
                onClickStat();
                finish();
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdOpened() {

            }
        });
        // The runtime subclass picks the template, and each branch makes only its own container
        // visible; an ad matching none of the three types is not bound at all.
        if (ad instanceof NativeAppInstallAd) {
            NativeAppInstallAd appInstallAd = (NativeAppInstallAd) ad;

            //Ищем и передаём в объёкт NativeAppInstallAdView доступные View для заполнения
            if (mAppInstallAdView != null) {
                mAppInstallAdView.setAgeView(findViewById(R.id.appinstall_age));
                mAppInstallAdView.setWarningView(findViewById(R.id.appinstall_warning));
                mAppInstallAdView.setBodyView(findViewById(R.id.appinstall_body));
                mAppInstallAdView.setIconView(findViewById(R.id.appinstall_icon));
                mAppInstallAdView.setSponsoredView(findViewById(R.id.appinstall_sponsored));
                mAppInstallAdView.setTitleView(findViewById(R.id.appinstall_title));
                mAppInstallAdView.setMediaView(findViewById(R.id.appinstall_mediaview));
                mAppInstallAdView.setCallToActionView(findViewById(R.id.appinstall_call_to_action));
            }

            //Заполняем данные
            NativeAdAssets assets = appInstallAd.getAdAssets();
            NativeAdImage favicon = assets.getFavicon();
            NativeAdImage icon = assets.getIcon();

            // When both images exist the icon is set second and wins, so the favicon only shows as
            // a fallback.
            if (favicon != null) {
                ((ImageView) findViewById(R.id.appinstall_icon)).setImageBitmap(favicon.getBitmap());
            }

            if (icon != null) {
                ((ImageView) findViewById(R.id.appinstall_icon)).setImageBitmap(icon.getBitmap());
            }

            // The call-to-action tap is forwarded to the body view registered with the ad view
            // above, then logged as click_on_ad.
            findViewById(R.id.appinstall_call_to_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.appinstall_body).performClick();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mPlacementId);
                    params.put("provider_id", AdsMediationBase.Providers.YANDEX_NATIVE.getId());
                    params.put("block_id", mBlockId);
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                            "ADS_NEW",
                            "click_on_ad",
                            params);
                }
            });

            if (mAppInstallAdView != null) {
                mAppInstallAdView.setVisibility(View.VISIBLE);
            }
            // onShowStats runs only when binding succeeds; a NativeAdException is just logged and
            // the screen stays open.
            try {
                //Связка данных с шаблоном
                appInstallAd.bindAppInstallAd(mAppInstallAdView);
                onShowStats();
            } catch (NativeAdException e) {
                Log.d("==ads", e.getMessage());
            }
        } else if (ad instanceof NativeContentAd) {

            NativeContentAd contentAd = (NativeContentAd) ad;

            if (mContentAdView != null) {
                //Ищем и передаём в объёкт NativeContentAdView доступные View для заполнения
                mContentAdView.setAgeView(findViewById(R.id.ad_yandex_native_age));
                mContentAdView.setWarningView(findViewById(R.id.ad_yandex_native_warning));
                mContentAdView.setBodyView(findViewById(R.id.ad_yandex_native_desc));
                mContentAdView.setDomainView(findViewById(R.id.ad_yandex_native_domain));
                mContentAdView.setIconView(findViewById(R.id.ad_yandex_native_icon));
                mContentAdView.setSponsoredView(findViewById(R.id.ad_yandex_native_sponsor));
                mContentAdView.setTitleView(findViewById(R.id.ad_yandex_native_title));
                mContentAdView.setMediaView(findViewById(R.id.ad_yandex_native_main_media));
            }

            //Заполняем данные
            NativeAdAssets assets = contentAd.getAdAssets();
            NativeAdImage favicon = assets.getFavicon();
            NativeAdImage icon = assets.getIcon();

            // Same order as the app install branch: the icon, set last, overrides the favicon.
            if (favicon != null) {
                ((ImageView) findViewById(R.id.ad_yandex_native_icon)).setImageBitmap(favicon.getBitmap());
            }

            if (icon != null) {
                ((ImageView) findViewById(R.id.ad_yandex_native_icon)).setImageBitmap(icon.getBitmap());
            }
            // The main button forwards its tap to the description view, which was registered as
            // the body, and logs click_on_ad.
            findViewById(R.id.ad_yandex_native_main_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.ad_yandex_native_desc).performClick();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mPlacementId);
                    params.put("provider_id", AdsMediationBase.Providers.YANDEX_NATIVE.getId());
                    params.put("block_id", mBlockId);
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                            "ADS_NEW",
                            "click_on_ad",
                            params);
                }
            });

            mContentAdView.setVisibility(View.VISIBLE);

            try {
                //Связка данных с шаблоном
                contentAd.bindContentAd(mContentAdView);
                onShowStats();
            } catch (NativeAdException e) {
                Log.d("==ads", e.getMessage());
            }

            // After 1000 ms a tap anywhere on the content container is also forwarded to the
            // description view and logged as click_on_ad.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.native_content_ad_container).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.ad_yandex_native_desc).performClick();
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("placement_id", mPlacementId);
                            params.put("provider_id", AdsMediationBase.Providers.YANDEX_NATIVE.getId());
                            params.put("block_id", mBlockId);
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                                    "ADS_NEW",
                                    "click_on_ad",
                                    params);
                        }
                    });
                }
            }, 1000);
        } else if (ad instanceof NativeImageAd) {
            NativeImageAd imageAd = (NativeImageAd) ad;
            // Only the media view is registered for an image ad; without an image container the
            // activity is asked to finish.
            if (mImageAdView != null) {
                mImageAdView.setMediaView(findViewById(R.id.ad_yandex_native_image_main_media));
                mImageAdView.setVisibility(View.VISIBLE);
            } else {
                finish();
            }
            try {
                imageAd.bindImageAd(mImageAdView);
                onShowStats();
            } catch (NativeAdException e) {
                Log.d("==ads", e.getMessage());
            }
            // After 1000 ms, taps on the content container id are forwarded to the
            // ad_yandex_native_desc view, the same ids the content branch uses.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.native_content_ad_container).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.ad_yandex_native_desc).performClick();
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("placement_id", mPlacementId);
                            params.put("provider_id", AdsMediationBase.Providers.YANDEX_NATIVE.getId());
                            params.put("block_id", mBlockId);
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                                    "ADS_NEW",
                                    "click_on_ad",
                                    params);
                        }
                    });
                }
            }, 1000);
        }
    }


    /**
     * Called only from onAdLeftApplication.
     */
    private void onClickStat(){
    }

    /**
     * Returns silently when any of these five extras is missing. placementId must parse as an int
     * and predicatedRevenue as a float, or parsing throws.
     */
    private void onShowStats() {
        if (mPlacementId == null || mProviderTitle == null || mBlockId == null || mPredictedPrecision == null || mPredictedRevenue == null)
            return;

        // Example: placementId "12" and predicatedRevenue "0.35" are passed as 12 and 0.35f; the
        // same view is then recorded as an advert_view event.
        PNDTracker.getInstance().logAd(
                Integer.parseInt(mPlacementId),
                mProviderTitle,
                mBlockId,
                Float.parseFloat(mPredictedRevenue),
                mPredictedPrecision,
                null);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "advert_view");
        params.put("placement_id", mPlacementId);
        params.put("block_id", mBlockId);
        Statistic.getInstance().addEventV3(params);
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including after mountAd's early finish; mPlacement is null there
        // if the intent was missing.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }

    /**
     * Reached only through the refuse link, which gets this handler 1000 ms after onCreate; it
     * logs click_vip_btn, asks the provider to disable ads for the placement, then closes the
     * screen.
     */
    private void onDisableAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.YANDEX_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                "ADS_NEW",
                "click_vip_btn",
                params);
        AdMediationProvider.getInstance().sendEvent("disable_ad", mPlacement);
        finish();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_yandex_native_ad;
    }

}
