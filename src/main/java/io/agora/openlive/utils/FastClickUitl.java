package io.agora.openlive.utils;

import android.os.SystemClock;

/**
 * Throttles a button: a click is let through only when at least MIN_CLICK_DELAY_TIME has passed
 * since the last click let through.
 */
public class FastClickUitl {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    // So that the first click is let through even right after boot.
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /** True when the click is let through. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
