/*
 * Holds process-wide speech settings in a lazily created singleton. init stores the Application
 * and an environment string, which defaults to "dev". SpeechDialog reads the environment through
 * getEnv to choose its language. getLanguage maps any env containing "us" to English and
 * everything else to Simplified Chinese.
 */
package com.ixteto.cloud.module.speech;

import android.app.Application;

import java.util.Locale;

public class SpeechPlugin {
    private Application application;

    private String language = "cn";
    private String env="dev";

    private static SpeechPlugin sInstance;

    private SpeechPlugin() {
    }

    public static SpeechPlugin getInstance() {
        if (sInstance == null) {
            synchronized (SpeechPlugin.class) {
                if (sInstance == null) {
                    sInstance = new SpeechPlugin();
                }
            }
        }
        return sInstance;
    }

    public void init(Application application, String env) {
        this.application = application;
        this.env = env;
    }

    public String getEnv() {
        return this.env;
    }

    public Locale getLanguage() {
        if (env.contains("us")) {
            return Locale.ENGLISH;
        }
        return Locale.SIMPLIFIED_CHINESE;
    }
}
