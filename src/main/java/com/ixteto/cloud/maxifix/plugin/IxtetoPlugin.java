package com.ixteto.cloud.maxifix.plugin;

import android.app.Application;

import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.module.speech.SpeechPlugin;
import com.zenranix.common.log.BSLoggerManager;
import com.zhihu.matisse.GalleryPlugin;

import java.io.File;

import io.agora.openlive.AgoraSdk;

/**
 * The plug-in set's start: the host calls init once at application start. It keeps the Application
 * and starts the parts that nothing else starts.
 */
public class IxtetoPlugin {
    private Application application;
    private String env = "dev";

    private static IxtetoPlugin sInstance;

    private IxtetoPlugin() {
    }

    public static IxtetoPlugin getInstance() {
        if (sInstance == null) {
            synchronized (IxtetoPlugin.class) {
                if (sInstance == null) {
                    sInstance = new IxtetoPlugin();
                }
            }
        }
        return sInstance;
    }

    /**
     * 插件初始化
     *
     * @param application 应用程序上下文
     * @param env         环境，含 "us" 时为英文
     */
    public void init(Application application, String env) {
        this.application = application;
        this.env = env;
        SpeechPlugin.getInstance().init(application, env);
        GalleryPlugin.getInstance().init(application, env);
        AgoraSdk.getInstance().init(application);
        BSLoggerManager.initLogger("ixteto", Constant.PLUGDIR + File.separator);
    }

    public Application getApplication() {
        return application;
    }

    public String getEnv() {
        return env;
    }
}
