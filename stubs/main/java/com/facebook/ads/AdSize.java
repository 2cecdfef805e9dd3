// Stand-in for Facebook Audience Network's AdSize (the library is not available here). No ad ever
// loads.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_320_50 = new AdSize();

    private AdSize() {
    }
}
