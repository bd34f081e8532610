/*
 * Event with no data, typed EVENT_RECEIVE_INVIE at construction.
 */
package com.zenranix.common.callevent;

public class ReceivedInviteCallEvent extends CallEvent {
    public ReceivedInviteCallEvent() {
        super.setType(EVENT_RECEIVE_INVIE);
    }
}
