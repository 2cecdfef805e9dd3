package com.milero.audiobadle.MyVideoInputGallery;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the ad settings from SharedPreferences. Nothing in the app writes them, so they read as
 * false and 0 unless stored from outside.
 */
public class MyGetterSetter {

    private static final String PREFS_NAME = "my_getter_setter";

    private final SharedPreferences preferences;

    private MyGetterSetter(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static MyGetterSetter getSettings(Context context) {
        return new MyGetterSetter(context);
    }

    public boolean get_Multy_ads() {
        return preferences.getBoolean("Multy_ads", false);
    }

    public int get_Multy_ads_counter_parse() {
        return preferences.getInt("Multy_ads_counter_parse", 0);
    }

    public boolean get_Multy_ads_Inside() {
        return preferences.getBoolean("Multy_ads_Inside", false);
    }

    public int get_Multy_ads_counter_parse_Inside() {
        return preferences.getInt("Multy_ads_counter_parse_Inside", 0);
    }
}
