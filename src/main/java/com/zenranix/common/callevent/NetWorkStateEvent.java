/*
 * Wraps an int network state typed EVENT_NETWORK_STATE. The state cannot change after
 * construction, since there is no setter.
 */
package com.zenranix.common.callevent;

public class NetWorkStateEvent extends CallEvent {
    private int networkState;

    public NetWorkStateEvent(int networkState) {
        super.setType(EVENT_NETWORK_STATE);
        this.networkState = networkState;
    }

    public int getNetworkState() {
        return networkState;
    }
}
