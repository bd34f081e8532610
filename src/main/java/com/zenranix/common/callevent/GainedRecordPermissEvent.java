/*
 * Holds a result code and Intent exactly as passed. No type is set, so getType returns 0.
 */
package com.zenranix.common.callevent;

import android.content.Intent;

public class GainedRecordPermissEvent extends CallEvent {

    public int mResultCode;
    public Intent mResultData;

    public GainedRecordPermissEvent(int mResultCode, Intent mResultData) {
        this.mResultCode = mResultCode;
        this.mResultData = mResultData;
    }
}
