// Stand-in for the Google Mobile Ads SDK (not served): the container of a native ad. setNativeAd shows
// the media, records the impression and makes the asset views report clicks to the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {

    private View mCallToActionView;
    private View mHeadlineView;
    private View mBodyView;
    private View mIconView;
    private View mImageView;
    private View mStarRatingView;
    private MediaView mMediaView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallToActionView(View view) {
        mCallToActionView = view;
    }

    public void setHeadlineView(View view) {
        mHeadlineView = view;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    public void setIconView(View view) {
        mIconView = view;
    }

    public void setImageView(View view) {
        mImageView = view;
    }

    public void setStarRatingView(View view) {
        mStarRatingView = view;
    }

    public void setMediaView(MediaView view) {
        mMediaView = view;
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        if (mMediaView != null) mMediaView.showImage(ad.getMediaDrawable());
        View.OnClickListener click = v -> ad.performClick();
        View[] assets = {mCallToActionView, mHeadlineView, mBodyView, mIconView, mImageView, mStarRatingView, mMediaView};
        for (View asset : assets) {
            if (asset != null) asset.setOnClickListener(click);
        }
        // Here the impression is recorded as soon as the ad is set, unlike the SDK, which records
        // it only once the ad view is seen on screen.
        ad.recordImpression();
    }
}
