// Stand-in for Google Mobile Ads' AdRequest: carries nothing, as the stand-in ads fetch nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
