// Stand-in for the myTarget SDK (not served): an image of a banner, a plain bitmap of the given
// size filled with the given colour, made when first asked for.
package com.my.target.common.models;

import android.graphics.Bitmap;

public class ImageData {

    private final int mWidth;
    private final int mHeight;
    private final int mColor;
    private Bitmap mBitmap;

    public ImageData(int width, int height, int color) {
        mWidth = width;
        mHeight = height;
        mColor = color;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Bitmap getBitmap() {
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(mColor);
        }
        return mBitmap;
    }
}
