package com.ixteto.cloud.maxifix.plugin.ui.record.util;

import android.util.Log;

/**
 * Debug output of the camera and recording screens to logcat. A null message is written as "null".
 */
public class LogUtil {

    private static final String TAG = "ixteto-record";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
