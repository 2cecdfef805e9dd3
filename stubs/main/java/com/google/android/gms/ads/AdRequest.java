// Stand-in for Google Mobile Ads' AdRequest (the library is not available here). No ad ever loads.
package com.google.android.gms.ads;

public class AdRequest {

    /** Network error, the code every load reports to its listener. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
