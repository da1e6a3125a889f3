/*
 * Lazily creates one shared wrapper over the private "settings" preferences file; setVideoCount
 * stores under "videoCount" with apply, which writes asynchronously.
 */
package com.fenrevel.reversevideoeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in its SharedPreferences.
 */
public class Settings {
    private static Settings settings;
    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Settings getSettings(Context context) {
        if (settings == null) {
            // The application context is kept so the static singleton does not hold on to an
            // Activity.
            settings = new Settings(context.getApplicationContext());
        }
        return settings;
    }

    public void setVideoCount(int videoCount) {
        preferences.edit().putInt("videoCount", videoCount).apply();
    }
}
