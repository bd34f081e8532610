/*
 * Carries a remote uid int, typed EVENT_REMOTEUID at construction.
 */
package com.zenranix.common.callevent;

public class RemoteUidEvent extends CallEvent {
    public int uid;

    public RemoteUidEvent(int uid) {
        super.setType(EVENT_REMOTEUID);
        this.uid = uid;
    }
}
