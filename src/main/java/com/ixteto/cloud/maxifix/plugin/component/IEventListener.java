package com.ixteto.cloud.maxifix.plugin.component;

public interface IEventListener {
    /**
     * ToolbarComponent implements this; event becomes the Weex event name and id the detail id.
     */
    void onFireEvent(String event, String id);
}
