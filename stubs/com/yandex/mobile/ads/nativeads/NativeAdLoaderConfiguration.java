// Stand-in for the Yandex Mobile Ads SDK (not served): the block a NativeAdLoader loads for, and
// how its images are loaded.
package com.yandex.mobile.ads.nativeads;

public class NativeAdLoaderConfiguration {

    final String blockId;
    final boolean loadImagesAutomatically;
    final String imageSize;

    private NativeAdLoaderConfiguration(Builder builder) {
        blockId = builder.mBlockId;
        loadImagesAutomatically = builder.mLoadImagesAutomatically;
        imageSize = builder.mImageSize;
    }

    public static class Builder {
        private final String mBlockId;
        private final boolean mLoadImagesAutomatically;
        private String mImageSize = "medium";

        public Builder(String blockId, boolean loadImagesAutomatically) {
            mBlockId = blockId;
            mLoadImagesAutomatically = loadImagesAutomatically;
        }

        /** "small", "medium" or "large"; the last size given is used. */
        public Builder setImageSizes(String... sizes) {
            if (sizes != null && sizes.length > 0 && sizes[sizes.length - 1] != null) {
                mImageSize = sizes[sizes.length - 1];
            }
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration(this);
        }
    }
}
