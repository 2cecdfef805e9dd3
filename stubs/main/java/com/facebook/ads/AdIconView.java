// Stand-in for Facebook Audience Network's AdIconView (the library is not available here). No ad ever
// loads; this is an empty view that can stand in a layout XML.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {

    public AdIconView(Context context) {
        super(context);
    }

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
