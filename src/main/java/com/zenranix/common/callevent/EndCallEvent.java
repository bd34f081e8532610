/*
 * End-of-call event typed EVENT_ENDCALL, with an optional duration string.
 */
package com.zenranix.common.callevent;

/**
 * 结束通话
 *
 */

public class EndCallEvent extends CallEvent {
    public String callDuration;

    public EndCallEvent(String callDuration){
        super.setType(EVENT_ENDCALL);
        this.callDuration = callDuration;
    }

    /**
     * Leaves callDuration null; UniControlManagert posts this form.
     */
    public EndCallEvent(){
        super.setType(EVENT_ENDCALL);
    }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }
}
