// Stand-in for the AppLovin MAX SDK (not served): a banner view. A load answers on the main looper
// with a banner showing its ad unit id (an empty ad unit id gets the no-fill error). A loaded banner
// reports itself displayed and paid once it is on screen; a tap on it reports a click.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {

    private String mAdUnitId;
    private final Map<String, String> mExtraParameters = new HashMap<>();
    private boolean mAutoRefresh = true;
    private MaxAdViewAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mDisplayed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        mAdUnitId = adUnitId;
    }

    public MaxAdView(Context context) {
        super(context);
    }

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    /**
     * The flag is only stored: this stub never reloads a banner on its own, while the MAX SDK
     * refreshes a loaded banner periodically until stopAutoRefresh is called.
     */
    public void stopAutoRefresh() {
        mAutoRefresh = false;
    }

    public void setListener(MaxAdViewAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(mAdUnitId)) {
                if (mListener != null) mListener.onAdLoadFailed(mAdUnitId, MaxError.noFill(mAdUnitId));
                return;
            }
            final MaxAd ad = new MaxAd(mAdUnitId);
            mAd = ad;
            mDisplayed = false;
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Ad " + mAdUnitId);
            text.setGravity(Gravity.CENTER);
            text.setOnClickListener(v -> {
                if (mListener != null) mListener.onAdClicked(ad);
            });
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (mListener != null) mListener.onAdLoaded(ad);
            if (isAttachedToWindow()) display();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    private void display() {
        if (mAd == null || mDisplayed) return;
        mDisplayed = true;
        if (mListener != null) mListener.onAdDisplayed(mAd);
        if (mRevenueListener != null) mRevenueListener.onAdRevenuePaid(mAd);
    }
}
