// Stand-in for the Yandex Mobile Ads SDK (not served): what every native ad does. Binding puts the
// assets into the views handed to the ad view; a tap on a bound title, body, icon, media, domain or
// call-to-action view (one the app has not given its own click listener) is a click, reported as
// onAdLeftApplication.
package com.yandex.mobile.ads.nativeads;

import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class NativeGenericAd {

    /** The views whose click listener this SDK set, with the ad it reports to. */
    private static final Map<View, NativeGenericAd> sClickViews = new WeakHashMap<>();

    private final NativeAdAssets mAssets;
    private NativeAdEventListener mAdEventListener;

    NativeGenericAd(NativeAdAssets assets) {
        mAssets = assets;
    }

    public NativeAdAssets getAdAssets() {
        return mAssets;
    }

    public void setAdEventListener(NativeAdEventListener listener) {
        mAdEventListener = listener;
    }

    void bind(NativeAdViewBase adView) throws NativeAdException {
        if (adView == null) {
            throw new NativeAdException("The ad view to bind is null");
        }
        setText(adView.titleView, mAssets.title);
        setText(adView.bodyView, mAssets.body);
        setText(adView.ageView, mAssets.age);
        setText(adView.sponsoredView, mAssets.sponsored);
        setText(adView.warningView, mAssets.warning);
        setText(adView.domainView, mAssets.domain);
        setText(adView.callToActionView, mAssets.callToAction);
        if (adView.iconView != null) {
            NativeAdImage icon = mAssets.getIcon() != null ? mAssets.getIcon() : mAssets.getFavicon();
            if (icon != null) adView.iconView.setImageBitmap(icon.getBitmap());
        }
        if (adView.mediaView != null) {
            adView.mediaView.setImage(mAssets.image.getBitmap());
        }
        View[] clickable = {adView.titleView, adView.bodyView, adView.iconView, adView.mediaView,
                adView.domainView, adView.callToActionView};
        for (View view : clickable) {
            registerClick(view);
        }
    }

    private void registerClick(View view) {
        if (view == null) return;
        if (!sClickViews.containsKey(view) && view.hasOnClickListeners()) return;
        sClickViews.put(view, this);
        view.setOnClickListener(v -> {
            if (mAdEventListener != null) mAdEventListener.onAdLeftApplication();
        });
    }

    private static void setText(TextView view, String text) {
        if (view == null) return;
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
