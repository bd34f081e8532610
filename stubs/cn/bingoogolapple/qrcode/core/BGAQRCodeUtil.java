// Stand-in for BGAQRCode's cn.bingoogolapple.qrcode.core.BGAQRCodeUtil (not served by any registry
// here): only the error log the camera code calls.
package cn.bingoogolapple.qrcode.core;

import android.util.Log;

public class BGAQRCodeUtil {

    private static final String TAG = "BGAQRCode";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
