package com.elvania.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the outcome flag of the current ffmpeg job in SharedPreferences: 200 while it runs, then 1
 * for success or 0 for failure (0 when nothing was ever stored).
 */
public class Settings {

    private static final String PREFS_NAME = "ffmpeg_settings";
    private static final String KEY_SUCCESS_FLAG_VIDEO = "success_flag_video";

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Settings getSettings(Context context) {
        return new Settings(context);
    }

    /**
     * Written with commit(), so a thread polling getSuccessFlagVideo() sees the value as soon as
     * this returns.
     */
    public void SetSuccessFlagVideo(int flag) {
        preferences.edit().putInt(KEY_SUCCESS_FLAG_VIDEO, flag).commit();
    }

    public int getSuccessFlagVideo() {
        return preferences.getInt(KEY_SUCCESS_FLAG_VIDEO, 0);
    }
}
