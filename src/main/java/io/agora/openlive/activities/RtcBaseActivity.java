package io.agora.openlive.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import io.agora.openlive.AgoraSdk;
import io.agora.openlive.Constants;
import io.agora.openlive.rtc.EngineConfig;
import io.agora.openlive.rtc.EventHandler;
import io.agora.openlive.stats.StatsManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Base of the call screen: receives the engine callbacks while it lives (registered with AgoraSdk
 * from onCreate to onDestroy), sets the engine's video profile from the config and offers the
 * engine, config and stats of AgoraSdk. Joining is left to the subclass.
 */
public abstract class RtcBaseActivity extends Activity implements EventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgoraSdk.getInstance().registerEventHandler(this);
        configVideo();
    }

    /**
     * The profile is the one CallActivity reports as the local size in the stats, so both read
     * Constants.VIDEO_DIMENSIONS at the same index.
     */
    private void configVideo() {
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                Constants.VIDEO_DIMENSIONS[config().getVideoDimenIndex()],
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
        );
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().getMirrorEncodeIndex()];
        rtcEngine().setVideoEncoderConfiguration(configuration);
    }

    /**
     * Joins the channel named in the config (the call's pin code) with no token and a uid given by
     * the engine.
     */
    protected void joinChannel() {
        rtcEngine().joinChannel(null, config().getChannelName(), "", 0);
    }

    /**
     * Makes the view for a user's video and binds it in the engine; the local user is bound as
     * uid 0.
     */
    protected SurfaceView prepareRtcVideo(int uid, boolean local) {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        if (local) {
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0,
                    Constants.VIDEO_MIRROR_MODES[config().getMirrorLocalIndex()]));
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid,
                    Constants.VIDEO_MIRROR_MODES[config().getMirrorRemoteIndex()]));
        }
        return surface;
    }

    /** Unbinds the view of a user's video in the engine. */
    protected void removeRtcVideo(int uid, boolean local) {
        if (local) {
            rtcEngine().setupLocalVideo(null);
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
    }

    /** Hides the navigation bar; a swipe from the edge shows it for a while. */
    protected void hideBottomMenu() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AgoraSdk.getInstance().removeEventHandler(this);
    }

    protected RtcEngine rtcEngine() {
        return AgoraSdk.getInstance().rtcEngine();
    }

    protected EngineConfig config() {
        return AgoraSdk.getInstance().engineConfig();
    }

    protected StatsManager statsManager() {
        return AgoraSdk.getInstance().statsManager();
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    @Override
    public void onLastmileQuality(int quality) {
    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
    }
}
