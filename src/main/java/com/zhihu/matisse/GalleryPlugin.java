/*
 * Lazily created process-wide singleton that holds the Application and an environment string
 * supplied by init. getLanguage derives the locale from env: any env containing "us" gives
 * English, anything else gives simplified Chinese, so the default "dev" yields Chinese.
 */
package com.zhihu.matisse;

import android.app.Application;

import java.util.Locale;

public class GalleryPlugin {
    private GalleryPlugin() {

    }

    private String language = "cn";
    private String env = "dev";

    private Application application;

    private static GalleryPlugin sInstance;

    public static GalleryPlugin getInstance() {

        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (sInstance == null) {
            synchronized (GalleryPlugin.class) {
                if (sInstance == null) {
                    sInstance = new GalleryPlugin();

                }
            }
        }
        return sInstance;
    }

    /**
     * 插件初始化
     *
     * @param application 应用程序上下文
     */
    public void init(Application application, String env) {
        // Until init runs, getApplication returns null and env stays "dev".
        this.application = application;
        this.env = env;
    }

    public Application getApplication() {
        return application;
    }

    public String getEnv() {
        return env;
    }


    public Locale getLanguage() {
        Locale locale;
        if (env.contains("us")) {
            locale = Locale.ENGLISH;
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        return locale;
    }
}
