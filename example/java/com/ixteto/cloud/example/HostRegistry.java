/*
 * Gives JS names to the plug-in's module and component classes in PandoraEntryActivity's registry.
 * HostPage calls registerAll in its constructor before it builds PandoraEntryActivity.
 */
package com.ixteto.cloud.example;

import com.ixteto.cloud.maxifix.plugin.component.SplashComponent;
import com.ixteto.cloud.maxifix.plugin.component.TakePictureComponent;
import com.ixteto.cloud.maxifix.plugin.component.ToolbarComponent;
import com.ixteto.cloud.maxifix.plugin.module.CommonModule;
import com.ixteto.cloud.maxifix.plugin.module.LogModule;
import com.ixteto.cloud.maxifix.plugin.module.ScanModule;
import com.ixteto.cloud.maxifix.plugin.module.SystemModule;
import com.ixteto.cloud.maxifix.plugin.module.VideoModule;

import io.cloud.plugmodule.PlugModule;
import io.dcloud.PandoraEntryActivity;

/** The one place where the example host names the plug-in's modules and components for JS. */
public final class HostRegistry {

    /**
     * Holds only the static registerAll, so no instance is ever made.
     */
    private HostRegistry() {
    }

    public static void registerAll() {
        // Module names are the ones a script's "module" entries and HostPage.call use, e.g.
        // "SystemModule".
        PandoraEntryActivity.registerModule("CommonModule", CommonModule.class);
        PandoraEntryActivity.registerModule("LogModule", LogModule.class);
        PandoraEntryActivity.registerModule("ScanModule", ScanModule.class);
        PandoraEntryActivity.registerModule("SystemModule", SystemModule.class);
        PandoraEntryActivity.registerModule("VideoModule", VideoModule.class);
        // PlugModule comes from its own package.
        PandoraEntryActivity.registerModule("PlugModule", PlugModule.class);
        // Component names are the type strings a script's "component" entries use, e.g.
        // "take-picture".
        PandoraEntryActivity.registerComponent("splash", SplashComponent.class);
        PandoraEntryActivity.registerComponent("take-picture", TakePictureComponent.class);
        PandoraEntryActivity.registerComponent("toolbar", ToolbarComponent.class);
    }
}
