/*
 * Holds an Intent as passed. No type is set, so getType returns 0.
 */
package com.zenranix.common.callevent;

import android.content.Intent;

public class RequestRecordPermissEvent extends CallEvent {

    public Intent data;

    public RequestRecordPermissEvent(Intent data) {
        this.data = data;
    }
}
