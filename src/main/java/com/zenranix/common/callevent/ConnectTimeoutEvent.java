/*
 * Event with no data, typed EVENT_CONNECTTIMEOUT at construction.
 */
package com.zenranix.common.callevent;

/**
 * 连接超时
 *
 */

public class ConnectTimeoutEvent extends CallEvent {
    public ConnectTimeoutEvent(){
        super.setType(EVENT_CONNECTTIMEOUT);
    }
}
