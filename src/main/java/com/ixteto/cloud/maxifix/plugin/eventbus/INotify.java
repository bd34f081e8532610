/*
 * Callback through which a receiver is handed each BusEvent.
 */
package com.ixteto.cloud.maxifix.plugin.eventbus;

public interface INotify {

    void onNotify(BusEvent event);
}
