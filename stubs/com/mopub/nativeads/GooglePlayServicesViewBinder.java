// Stand-in for the MoPub AdMob adapter (not served): the layout of an AdMob-backed native ad and
// its view ids.
package com.mopub.nativeads;

public class GooglePlayServicesViewBinder {

    final int layoutId;
    final int titleId;
    final int textId;
    final int callToActionId;
    /**
     * The media, icon and privacy-icon ids are stored but never read by this stub's renderer,
     * whereas the real AdMob adapter fills those views.
     */
    final int mediaLayoutId;
    final int iconImageId;
    final int privacyInformationIconImageId;

    private GooglePlayServicesViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        mediaLayoutId = builder.mediaLayoutId;
        iconImageId = builder.iconImageId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mediaLayoutId;
        private int iconImageId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder mediaLayoutId(int id) {
            mediaLayoutId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        public GooglePlayServicesViewBinder build() {
            return new GooglePlayServicesViewBinder(this);
        }
    }
}
