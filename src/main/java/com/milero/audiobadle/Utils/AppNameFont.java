/*
 * A text view that applies the fonts/app.ttf asset typeface in each of its three constructors, so
 * it works whether it is built in code or inflated from XML.
 */
package com.milero.audiobadle.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class AppNameFont  extends AppCompatTextView {

    public AppNameFont(Context context) {
        super(context);
        init();
    }

    public AppNameFont(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppNameFont(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The font is loaded only outside edit mode, so the layout preview keeps the default
        // typeface.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/app.ttf");
            setTypeface(tf);
        }
    }
}
