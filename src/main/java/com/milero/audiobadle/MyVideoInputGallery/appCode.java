/*
 * Static helpers for the input gallery: two start the player activity with a video path in the
 * "path" extra, four read ad flags and counters for the inside and outside gallery from the
 * MyGetterSetter settings, and two checks return false.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.milero.audiobadle.Activity.VidMeGanaBdle_PlayerActivity;

import java.util.ArrayList;

public class appCode {

    public static void selectOnevideo(
            String path,
            int mFlag,
            Context context) {
        // A null path shows a long toast instead of opening the player.
        if (path != null) {
            Intent videoIntent = new Intent(context, VidMeGanaBdle_PlayerActivity.class);
            videoIntent.putExtra("path",path );
            context.startActivity(videoIntent);
        }else {
            Toast.makeText(context,"Its seems problem occur with this video file,please select another video",Toast.LENGTH_LONG).show();
        }

    }

    public static void selectOnevideobyCamera(
            String path,
            Context context) {



            // Unlike selectOnevideo, this passes the path on without a null check.
            Intent videoIntent = new Intent(context, VidMeGanaBdle_PlayerActivity.class);
            videoIntent.putExtra("path",path );
            context.startActivity(videoIntent);


    }

    public static boolean getmultflagforgallaryInside(Context context){
        boolean getflag=MyGetterSetter.getSettings(context).get_Multy_ads_Inside();
        return getflag;
    }

    public static int getmultflagCountforgallaryInside(Context context)
    {
        int getflagcount=MyGetterSetter.getSettings(context).get_Multy_ads_counter_parse_Inside();
        return getflagcount;

    }
    /**
     * Reads the settings without the Inside suffix, the counterparts of the two getters above.
     */
    public static boolean getmultflagforgallaryOutside(Context context){
        boolean getflag=MyGetterSetter.getSettings(context).get_Multy_ads();
        return getflag;
    }

    public static int getmultflagCountforgallaryOutside(Context context)
    {
        int getflagcount=MyGetterSetter.getSettings(context).get_Multy_ads_counter_parse();
        return getflagcount;

    }
    /**
     * Returns false whatever list or context is passed.
     */
    public static boolean showfacebookAdsInputGallaryinside(ArrayList mItemEntryList, Context context) {
        return false;
    }
    public static boolean showfacebookAdsInputGallaryoutside(ArrayList mItemEntryList, Context context) {
        return false;
    }
}
