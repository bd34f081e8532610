package com.ixteto.cloud.common.utils;

import android.util.Log;

/**
 * Debug output to logcat under the plug-in's tag. A null message is written as "null".
 */
public class LogUtil {

    private static final String TAG = "ixteto-plugin";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
