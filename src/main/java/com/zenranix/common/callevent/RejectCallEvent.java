/*
 * Event with no data, typed EVENT_REJECT_CALL at construction.
 */
package com.zenranix.common.callevent;

public class RejectCallEvent extends CallEvent {
    public RejectCallEvent() {
        super.setType(EVENT_REJECT_CALL);
    }
}
