/*
 * Shared static state for the output gallery: folder names for three kinds of output, the list of
 * tab labels, and two ad settings read from MyGetterSetter.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.content.Context;

import java.util.ArrayList;

public class config {
    public static ArrayList fragmentsArrayList = new ArrayList();
    public static String fragmentAudioOutput="VideoToMP3/VideoTomp3";
    public static String fragmentMuteVideoOutput = "VideoToMP3/MuteVideos";
    public static String fragmentTrimVideoOutput = "VideoToMP3/TrimVideos";
    public static String fragmentMenuOnDeleteButton = "false";

    public static boolean getmultflagforOutputgallary(Context context)
    {
        // Reads the same Inside settings that the input gallery helpers use.
        boolean getflag= MyGetterSetter.getSettings(context).get_Multy_ads_Inside();
        return getflag;
    }

    public static int getmultflagCountforOutputgallary(Context context)
    {
        int getflagcount=MyGetterSetter.getSettings(context).get_Multy_ads_counter_parse_Inside();
        return getflagcount;

    }

    public static void addFragmentsinArraylist()
    {

        // Clearing first keeps repeated calls from duplicating the three labels.
        fragmentsArrayList.clear();
        fragmentsArrayList.add("Video to Mp3");
        fragmentsArrayList.add("Mute Video");
        fragmentsArrayList.add("Trim video");

    }

    public static void showMenu(Context context) {
    }
}
