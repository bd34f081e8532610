/*
 * Sets up the Logger library with two outputs: a logcat adapter tagged with the given tag, and a
 * disk adapter that writes CSV lines into a folder under external storage. initLogger builds the
 * logcat format and then adds the disk adapter. Disk writes go through a handler bound to a
 * dedicated HandlerThread's looper, so file output runs off the calling thread. If the disk setup
 * throws, only logcat output remains.
 */
package com.zenranix.common.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.DiskLogStrategy;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * logger日志配置类
 */
public class BSLoggerManager {

    private static final int MAX_BYTES = 1024 * 1024;

    /**
     * @param tag 应用的标记
     * @param subFolderName 子文件夹名称
     */
    public static void initLogger(String tag,String subFolderName) {
        // methodCount(0) drops the call-stack lines and showThreadInfo(false) drops the thread
        // header, so each logcat entry shows just the message under the tag.
        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(0)
                .tag(tag)
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
        initDiskLogAdapter(subFolderName);
    }

    private static void initDiskLogAdapter(String subFolderName) {
        // No separator is added before "logger", so subFolderName "app" gives "<external
        // root>/applogger".
        String fileLoggingDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + subFolderName + "logger";
        HandlerThread ht = new HandlerThread("AndroidFileLogger." + fileLoggingDirectoryPath);
        // The thread must be started before getLooper() on the next lines, because an unstarted
        // HandlerThread has no looper.
        ht.start();
        Handler handler = null;
        try {
            // WriteHandler is package-private in the logger library, so it is created via reflection
            Class<?> clz = Class.forName("com.orhanobut.logger.DiskLogStrategy$WriteHandler");
            Constructor<?> constructor = clz.getDeclaredConstructor(Looper.class, String.class, int.class);
            constructor.setAccessible(true);
            // Passes the started thread's looper, the folder path and the int 1024 * 1024 * 1024
            // to the handler's constructor.
            handler = (Handler) constructor.newInstance(ht.getLooper(), fileLoggingDirectoryPath, 1024 * 1024 * 1024);
            FormatStrategy formatStrategy = CsvFormatStrategy.newBuilder()
                    .logStrategy(new DiskLogStrategy(handler))
                    .build();
            Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure here, such as the class or constructor not being found, the thread is
            // stopped and no disk adapter is added.
            ht.quit();
        }
    }
}
