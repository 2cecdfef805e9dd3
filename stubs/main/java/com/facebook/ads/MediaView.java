// Stand-in for Facebook Audience Network's MediaView (the library is not available here). No ad ever
// loads; this is an empty view that can stand in a layout XML.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
