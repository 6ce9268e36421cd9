// Stand-in for the MoPub Yandex adapter (not served): the layout of a Yandex-backed native ad and
// its view ids.
package com.mopub.nativeads;

public class YandexViewBinder {

    final int layoutId;
    final int ageId;
    final int bodyId;
    final int callToActionId;
    final int domainId;
    final int faviconId;
    final int iconId;
    final int mediaId;
    final int sponsoredId;
    final int titleId;
    final int warningId;

    private YandexViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        ageId = builder.ageId;
        bodyId = builder.bodyId;
        callToActionId = builder.callToActionId;
        domainId = builder.domainId;
        faviconId = builder.faviconId;
        iconId = builder.iconId;
        mediaId = builder.mediaId;
        sponsoredId = builder.sponsoredId;
        titleId = builder.titleId;
        warningId = builder.warningId;
    }

    public static class Builder {
        private final int layoutId;
        private int ageId;
        private int bodyId;
        private int callToActionId;
        private int domainId;
        private int faviconId;
        private int iconId;
        private int mediaId;
        private int sponsoredId;
        private int titleId;
        private int warningId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder setAgeId(int id) {
            ageId = id;
            return this;
        }

        public Builder setBodyId(int id) {
            bodyId = id;
            return this;
        }

        public Builder setCallToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder setDomainId(int id) {
            domainId = id;
            return this;
        }

        public Builder setFaviconId(int id) {
            faviconId = id;
            return this;
        }

        public Builder setIconId(int id) {
            iconId = id;
            return this;
        }

        public Builder setMediaId(int id) {
            mediaId = id;
            return this;
        }

        public Builder setSponsoredId(int id) {
            sponsoredId = id;
            return this;
        }

        public Builder setTitleId(int id) {
            titleId = id;
            return this;
        }

        public Builder setWarningId(int id) {
            warningId = id;
            return this;
        }

        public YandexViewBinder build() {
            return new YandexViewBinder(this);
        }
    }
}
