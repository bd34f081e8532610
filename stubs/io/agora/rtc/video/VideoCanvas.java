// Stand-in for the Agora RTC Video SDK's io.agora.rtc.video.VideoCanvas (not served by any registry): which
// view shows which user's video, how it is scaled and mirrored.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    /** Fills the view, cropping what does not fit. */
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;
    public int mirrorMode;

    public VideoCanvas(View view, int renderMode, int uid) {
        this(view, renderMode, uid, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid, int mirrorMode) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
        this.mirrorMode = mirrorMode;
    }
}
