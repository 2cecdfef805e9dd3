/*
 * Holds a nullable media url with two pairs of doubles: left and right seek-thumb positions, and a
 * separate left and right value pair. Each pair has its own getters and setters.
 */
package com.milero.audiobadle.rangeseekbar;

import android.support.annotation.Nullable;

public class MediaSeek {
    @Nullable
    public String url = null;
    public double myleftVal = 0;
    public double myrightVal = 0;
    public double seekleftThumb = 0;
    public double seekrightThumb = 0;


    /**
     * The argument order differs from the field order: the thumb positions come before the values.
     */
    public MediaSeek(String url, double seekleftThumb, double seekrightThumb, double myleftVal, double myrightVal) {
        this.url = url;
        this.seekleftThumb = seekleftThumb;
        this.seekrightThumb = seekrightThumb;
        this.myleftVal = myleftVal;
        this.myrightVal = myrightVal;
    }
  
    public double seekgetLv() {
        return seekleftThumb;
    }

    public void seeksetLv(double Lv) {
        this.seekleftThumb = Lv;
    }

    public double seekgetRv() {
        return seekrightThumb;
    }

    public void seeksetRv(double Rv) {
        this.seekrightThumb = Rv;
    }

    public double getLv() {
        return myleftVal;
    }

    public void setLv(double Lv) {
        this.myleftVal = Lv;
    }

    public double getRv() {
        return myrightVal;
    }

    public void setRv(double Rv) {
        this.myrightVal = Rv;
    }


}
