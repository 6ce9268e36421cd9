// Stand-in for the Yandex Mobile Ads SDK (not served): the texts and images of a native ad, made
// from the block it was loaded for.
package com.yandex.mobile.ads.nativeads;

import java.util.Locale;

public class NativeAdAssets {

    final String title;
    final String body;
    final String age;
    final String sponsored;
    final String warning;
    final String domain;
    final String callToAction;
    private final NativeAdImage mFavicon;
    private final NativeAdImage mIcon;
    final NativeAdImage image;

    NativeAdAssets(String blockId, boolean appInstall, int imageWidth, int imageHeight, boolean loadImages) {
        title = "Ad " + blockId;
        body = "Text of ad " + blockId;
        age = "18+";
        sponsored = "Ad";
        warning = null;
        domain = blockId.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + ".example";
        callToAction = appInstall ? "Install" : "Open";
        // The block id picks the colour, so two blocks' images differ.
        int color = 0xFF000000 | ((blockId.hashCode() * 0x9E3779B1) >>> 8);
        // A content ad carries its site's favicon, an app-install ad the app's icon.
        mFavicon = appInstall ? null : new NativeAdImage(16, 16, color, loadImages);
        mIcon = appInstall ? new NativeAdImage(64, 64, color, loadImages) : null;
        image = new NativeAdImage(imageWidth, imageHeight, color, loadImages);
    }

    /** Null when the ad has no favicon. */
    public NativeAdImage getFavicon() {
        return mFavicon;
    }

    /** Null when the ad has no icon. */
    public NativeAdImage getIcon() {
        return mIcon;
    }
}
