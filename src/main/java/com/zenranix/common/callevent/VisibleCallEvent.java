/*
 * Carries a uid int, typed EVENT_VIEWCALL at construction.
 */
package com.zenranix.common.callevent;

public class VisibleCallEvent extends CallEvent {
    public int uid;

    public VisibleCallEvent(int uid) {
        super.setType(EVENT_VIEWCALL);
        this.uid = uid;
    }
}
