// Stand-in for Facebook Audience Network's AdChoicesView (the library is not available here). No ad
// ever loads; this is an empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
