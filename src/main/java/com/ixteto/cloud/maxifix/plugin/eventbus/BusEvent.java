/*
 * Carries an integer event type, such as the EventType constants, plus an optional extra object;
 * the one-argument constructor leaves the extra null.
 */
package com.ixteto.cloud.maxifix.plugin.eventbus;

public class BusEvent {

    private int eventType;
    //Any object for extra params
    private Object object;

    public BusEvent(int eventType) {
        this.eventType = eventType;
    }

    public BusEvent(int type, Object object) {
        this.eventType = type;
        this.object = object;
    }


    public int getType() {
        return eventType;
    }


    public Object getExtra() {
        return object;
    }


}
