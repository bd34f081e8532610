/*
 * Resolves the directories logs live in and lists or reads files from them. getCachePath uses the
 * app-specific external "logs" folder when external storage is mounted and an external cache dir
 * exists, and the internal cache dir otherwise. getCrashLogPath makes the same choice with a
 * "crashLogs" folder. The module, subfolder and listing helpers all build on these two paths.
 */
package com.ixteto.cloud.module.log.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtil {

    /**
     * Only builds the path string; the folder is not created here.
     */
    public static String getModuleLogPath(Context context,String moduleName) {
        return FileUtil.getCachePath(context) + File.separator + moduleName;
    }

    public static String getLogPath(Context context) {
        return FileUtil.getCachePath(context) + File.separator + "logs";
    }
    public static String getCrashLogPath(Context context) {
        // On the internal fallback, crash logs land in the same cache dir as getCachePath's
        // fallback, so both listings then return the same files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 外部存储可用
            if (context.getExternalCacheDir() != null) {
                File dir = context.getExternalFilesDir("crashLogs");
                return dir.getAbsolutePath();
            } else {
                File file = context.getCacheDir();
                return file.getAbsolutePath();
            }
        } else {
            File file = context.getCacheDir();

            return file.getAbsolutePath();
        }
    }


    public static String getCachePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 外部存储可用
            if (context.getExternalCacheDir() != null) {
                File dir = context.getExternalFilesDir("logs");
                return dir.getAbsolutePath();
            } else {
                File file = context.getCacheDir();
                return file.getAbsolutePath();
            }
        } else {
            File file = context.getCacheDir();

            return file.getAbsolutePath();
        }

    }

    /**
     * The boolean from renameTo is discarded, so callers cannot tell whether the move happened.
     */
    public static void renameFile(String oldPath,String newPath)
    {
        File fromFile = new File(oldPath);
        File toFile = new File(newPath);
        fromFile.renameTo(toFile);
    }

    public static List<File> getLogFileList(Context context) {
        List<File> list = new ArrayList<>();
        String path = FileUtil.getCachePath(context);
        File dir = new File(path);
        if (dir.isDirectory()) {
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries, and
            // listFiles guarantees no order.
            list = Arrays.asList(dir.listFiles());
        }
        return list;
    }

    public static List<File> getCrashLogFileList(Context context) {
        List<File> list = new ArrayList<>();
        String path = FileUtil.getCrashLogPath(context);
        File dir = new File(path);
        if (dir.isDirectory()) {
            list = Arrays.asList(dir.listFiles());
        }
        return list;
    }

    /**
     * Lists the same folder that writeLogFile(context, subFolders, info) writes into, including
     * rolled "upload-" files.
     */
    public static List<File> getLogFileList(Context context,String subFolders) {
        List<File> list = new ArrayList<>();
        String path = FileUtil.getCachePath(context);
        File dir = new File(path,subFolders);
        if (dir.isDirectory()) {
            list = Arrays.asList(dir.listFiles());
        }
        return list;
    }

    /**
     * Reads line by line with the platform default charset and joins lines with "\n", so CRLF
     * endings written by FileLogUtil come back as "\n". Any failure, including a missing file,
     * returns "", the same as an empty file.
     */
    public static String readFile2String(String fileName) {
        File file = new File(fileName);
        try (FileInputStream inputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
