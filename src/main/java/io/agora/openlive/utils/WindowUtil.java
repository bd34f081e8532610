package io.agora.openlive.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixteto.cloud.common.utils.AndroidUtils;

/**
 * Screen facts for layouts and screen capture; sizes in pixels of the whole display.
 */
public class WindowUtil {

    public static boolean isTablet(Context context) {
        return AndroidUtils.isPad(context);
    }

    public static int getScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    public static int getDensityDpi(Context context) {
        return getRealMetrics(context).densityDpi;
    }

    public static float getDensity(Context context) {
        return getRealMetrics(context).density;
    }

    /** 0 when the system names no navigation bar height. */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Metrics of the whole display, system bars included. */
    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
