// Stand-in for the Bigo Ads SDK (not served): the SDK configuration.
package sg.bigo.ads.api;

public class AdConfig {

    private final String mAppId;

    private AdConfig(String appId) {
        mAppId = appId;
    }

    public static class Builder {
        private String mAppId;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(mAppId);
        }
    }
}
