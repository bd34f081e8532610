/*
 * Event with no data, typed EVENT_NO_PERMESION at construction.
 */
package com.zenranix.common.callevent;

/**
 * 无权限
 */

public class NoPermissionEvent extends CallEvent {
    public NoPermissionEvent() {
        super.setType(EVENT_NO_PERMESION);
    }

}
