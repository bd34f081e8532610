/*
 * Marker event with no fields; its type stays the default 0.
 */
package com.zenranix.common.callevent;

public class StartRecordScreenEvent extends CallEvent {
}
