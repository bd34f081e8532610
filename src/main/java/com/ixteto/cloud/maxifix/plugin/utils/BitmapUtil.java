/*
 * Reads a whole local file and returns its bytes as a Base64 string, using Android's Base64 with
 * DEFAULT flags, which wraps the output in lines.
 */
package com.ixteto.cloud.maxifix.plugin.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * 将本地图片文件转换成Base64字符串
     */
    public static String imageToBase64(String path) {
        // Null comes back for a null or empty path, and also when opening or reading fails, since
        // the catch leaves result unset.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try {
            is = new FileInputStream(path);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //读入数组
            is.read(data);
            //用默认的编码格式进行编码
            result = Base64.encodeToString(data,Base64.DEFAULT);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        return result;
    }
}
