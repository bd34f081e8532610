package com.ixteto.cloud.example;

import android.app.Application;

import com.ixteto.cloud.maxifix.plugin.IxtetoPlugin;

import io.agora.openlive.AgoraSdk;

/** The example host's application: starts the plug-in set once, as the uni-app host does. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        IxtetoPlugin.getInstance().init(this, "dev");
    }

    /**
     * Robolectric ends each test with onTerminate while the plug-in's classes stay loaded, and
     * AgoraSdk.init may run only once per EventBus registration: undone here for the next start.
     */
    @Override
    public void onTerminate() {
        AgoraSdk.getInstance().destroy();
        super.onTerminate();
    }
}
