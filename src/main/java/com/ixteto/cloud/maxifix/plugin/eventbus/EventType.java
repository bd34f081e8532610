/*
 * Holds integer event type codes to put into a BusEvent.
 */
package com.ixteto.cloud.maxifix.plugin.eventbus;

public interface EventType {

    int TYPE_SEND_PICTURE = 0x0001;
}
