// Stand-in for the AppLovin MAX SDK (not served): size helpers.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    /** A size in dp. */
    public static class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
