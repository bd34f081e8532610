package io.agora.openlive.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences holding the video call settings (profile, stats, mirror modes).
 */
public class PrefManager {
    private static final String PREF_NAME = "agora_openlive";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
