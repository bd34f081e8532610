/*
 * Appends text entries to a "log.txt" file under the directory that FileUtil.getCachePath returns,
 * either directly there or in a named subfolder. Both public overloads resolve a directory and
 * hand off to the private writer. The writer holds a static lock while it creates, rolls over and
 * appends to the file. When the file has reached the size limit, it is renamed to "upload-<epoch
 * millis>.txt" and a fresh "log.txt" is started.
 */
package com.ixteto.cloud.module.log.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

public class FileLogUtil {
    /**
     * The limit is 1,048,576 bytes, checked before each append, so one entry can push the file
     * past it: at 1,048,570 bytes a 100-byte entry still goes in, and the next call rolls the file
     * over.
     */
    private static final int MAX_FILE_SIZE= 1024 * 1024;
    private static Object lock = new Object();
    /**
     * Returns the absolute path of the cache directory plus dir, creating it if absent; the result
     * of mkdirs is not checked. If getCachePath throws, file stays null and null is returned,
     * which the caller treats as empty and skips writing.
     */
    private static String createDir(Context context,String dir) {
        File file = null;
        try {
            file = new File(FileUtil.getCachePath(context), dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Throwable throwable) {

        }
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

    private static String createDir(Context context) {
        File file = null;
        try {
            file = new File(FileUtil.getCachePath(context));
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Throwable throwable) {

        }
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

    public static synchronized void writeLogFile(Context context, String subFolders, String info) {
        String path = createDir(context, subFolders);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        writeLogFile(path, info);
    }


    /**
     * Writes straight into the cache directory without creating it, so a missing directory makes
     * createNewFile throw and the entry is only printed as a stack trace.
     */
    public static synchronized void writeLogFile(Context context, String info) {
        String path = FileUtil.getCachePath(context);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        writeLogFile(path, info);
    }


    private static void writeLogFile(String path, String info){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

        // Null or empty info writes nothing, not even a line break.
        if (TextUtils.isEmpty(info)) return;
        synchronized(lock) {
            try {
                File f = new File(path,"log.txt");
                if (!f.exists()){
                    f.createNewFile();
                }
                else if(f.length() >= MAX_FILE_SIZE){
                    // Roll the full log over to a file waiting for upload
                    f.renameTo(new File(path,"upload-"+System.currentTimeMillis()+".txt"));
                    // If renameTo failed, log.txt still exists and simply keeps growing; otherwise
                    // a new empty file is created in its place.
                    f = new File(path,"log.txt");
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                }
                if (f.exists()) {
                    FileOutputStream fileStream = new FileOutputStream(f, true);
                    OutputStreamWriter out =new OutputStreamWriter(fileStream,"utf-8");
                    try {
                        out.write(new String(info.getBytes(), Charset.forName("utf-8")));
                        // Every entry ends with CRLF.
                        out.write('\r');
                        out.write('\n');

                        out.flush();
                    } finally {
                        out.close();
                        fileStream.close();
                    }
                }
            } catch (Throwable e) {

                e.printStackTrace();
            }
        }
    }

}
