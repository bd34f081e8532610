package com.ixteto.cloud.example;

import android.app.Application;

import com.ixteto.cloud.maxifix.plugin.IxtetoPlugin;

/** The example host's application: starts the plug-in set once, as the uni-app host does. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        IxtetoPlugin.getInstance().init(this, "dev");
    }
}
