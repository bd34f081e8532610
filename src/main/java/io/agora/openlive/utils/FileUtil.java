package io.agora.openlive.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the RTC engine writes its log.
 */
public class FileUtil {
    private static final String LOG_FOLDER_NAME = "log";
    private static final String LOG_FILE_NAME = "agora-rtc.log";

    /**
     * Path of the engine log in the app's external files folder; the folder is created if missing.
     */
    public static String initializeLogFile(Context context) {
        File folder = new File(context.getExternalFilesDir(null), LOG_FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, LOG_FILE_NAME).getAbsolutePath();
    }
}
