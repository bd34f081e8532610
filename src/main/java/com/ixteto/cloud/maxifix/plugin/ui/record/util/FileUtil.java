package com.ixteto.cloud.maxifix.plugin.ui.record.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file at path if there is one. Returns true only when a file was deleted.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
