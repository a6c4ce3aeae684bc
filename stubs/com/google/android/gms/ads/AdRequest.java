/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad request and the error codes of
 * a failed load. No ad is ever served for a request.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
