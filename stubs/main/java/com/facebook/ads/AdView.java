// Stand-in for Facebook Audience Network's banner AdView (the library is not available here). No ad
// ever loads; with no listener to tell, loadAd() does nothing and the view stays an empty frame.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
