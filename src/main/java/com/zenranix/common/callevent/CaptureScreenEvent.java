/*
 * Carries screen image bytes typed EVENT_CAPTURE_SCREEN; the array is held as passed, not copied.
 */
package com.zenranix.common.callevent;

public class CaptureScreenEvent extends CallEvent {

    public byte[] imgData;

    public CaptureScreenEvent(byte[] imgData){
        super.setType(EVENT_CAPTURE_SCREEN);
        this.imgData = imgData;
    }
}
