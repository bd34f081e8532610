/*
 * Reports whether the device runs Ice Cream Sandwich's API level or later.
 */
package com.zhihu.matisse.internal.utils;

import android.os.Build;

public class Platform {

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
