/*
 * Two call states: connecting or disconnected.
 */
package com.zenranix.common.callevent;

public enum CallState {
    CALL_CONNECT,//通话连接中
    CALL_DISCONNECTED//通话断开
}
