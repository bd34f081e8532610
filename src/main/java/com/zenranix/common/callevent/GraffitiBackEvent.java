/*
 * Carries an images string; the no-argument form is typed EVENT_GRAFFITI_BACK_.
 */
package com.zenranix.common.callevent;

/**
 * 涂鸦返回
 *
 */

public class GraffitiBackEvent extends CallEvent {
    public String images;

    public GraffitiBackEvent(String images){
        super.setType(EVENT_ENDCALL);
        this.images = images;
    }

    public GraffitiBackEvent(){
        super.setType(EVENT_GRAFFITI_BACK_);
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }
}
