// Stand-in for the Yandex Mobile Ads SDK (not served): an image of an ad, a plain bitmap of the
// given size filled with the given colour, made when first asked for (never when the loader was
// told not to load images).
package com.yandex.mobile.ads.nativeads;

import android.graphics.Bitmap;

public class NativeAdImage {

    private final int mWidth;
    private final int mHeight;
    private final int mColor;
    private final boolean mLoaded;
    private Bitmap mBitmap;

    NativeAdImage(int width, int height, int color, boolean loaded) {
        mWidth = width;
        mHeight = height;
        mColor = color;
        mLoaded = loaded;
    }

    public Bitmap getBitmap() {
        if (mBitmap == null && mLoaded) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(mColor);
        }
        return mBitmap;
    }
}
