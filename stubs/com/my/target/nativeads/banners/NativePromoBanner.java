// Stand-in for the myTarget SDK (not served): the content of a loaded native ad, made from the slot
// it was loaded for.
package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

public class NativePromoBanner {

    private final String mTitle;
    private final String mDescription;
    private final String mDomain;
    private final String mCtaText;
    private final String mAdvertisingLabel;
    private final String mAgeRestrictions;
    private final String mDisclaimer;
    private final ImageData mIcon;
    private final ImageData mImage;

    public NativePromoBanner(int slotId) {
        mTitle = "Ad " + slotId;
        mDescription = "Text of ad " + slotId;
        mDomain = "ad" + slotId + ".example";
        mCtaText = "Open";
        mAdvertisingLabel = "Ad";
        mAgeRestrictions = "18+";
        mDisclaimer = null;
        // The slot id picks the colour, so two slots' images differ.
        int color = 0xFF000000 | ((slotId * 0x9E3779B1) >>> 8);
        mIcon = new ImageData(64, 64, color);
        mImage = new ImageData(320, 180, color);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getCtaText() {
        return mCtaText;
    }

    public String getAdvertisingLabel() {
        return mAdvertisingLabel;
    }

    public String getAgeRestrictions() {
        return mAgeRestrictions;
    }

    /** Null when the ad carries no disclaimer. */
    public String getDisclaimer() {
        return mDisclaimer;
    }

    public ImageData getIcon() {
        return mIcon;
    }

    public ImageData getImage() {
        return mImage;
    }
}
