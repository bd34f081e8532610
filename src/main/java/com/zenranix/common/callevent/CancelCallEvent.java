/*
 * Event with no data, typed EVENT_CANCELCALL at construction.
 */
package com.zenranix.common.callevent;

/**
 * 取消通话
 *
 */

public class CancelCallEvent extends CallEvent {
    public CancelCallEvent(){
        super.setType(EVENT_CANCELCALL);
    }
}
