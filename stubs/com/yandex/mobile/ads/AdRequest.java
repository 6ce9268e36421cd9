// Stand-in for the Yandex Mobile Ads SDK (not served): an ad request (no targeting is used).
package com.yandex.mobile.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
