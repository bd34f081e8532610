package com.ixteto.cloud.maxifix.plugin.component;

public interface IEventListener {
    /**
     * ToolbarComponent implements this; uri becomes the Weex event name and params the detail id.
     */
    void onFireEvent(String uri, String params);
}
