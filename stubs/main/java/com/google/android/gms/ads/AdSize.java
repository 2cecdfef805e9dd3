// Stand-in for Google Mobile Ads' AdSize (the library is not available here). No ad ever loads.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
