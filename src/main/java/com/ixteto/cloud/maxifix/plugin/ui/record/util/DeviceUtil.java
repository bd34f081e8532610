package com.ixteto.cloud.maxifix.plugin.ui.record.util;

import android.os.Build;

public class DeviceUtil {

    /**
     * True on a Huawei Honor device: the brand or model names Honor.
     */
    public static boolean isHuaWeiRongyao() {
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
        return brand.contains("honor") || model.contains("honor") || model.contains("荣耀");
    }
}
