package io.agora.openlive;

import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Choices the engine settings index into: the video profile (pref_profile_index, 2 when unset)
 * and the mirror modes (pref_mirror_local, pref_mirror_remote, pref_mirror_encode, 0 when unset).
 */
public class Constants {
    public static VideoEncoderConfiguration.VideoDimensions[] VIDEO_DIMENSIONS = new VideoEncoderConfiguration.VideoDimensions[]{
            new VideoEncoderConfiguration.VideoDimensions(320, 240),
            new VideoEncoderConfiguration.VideoDimensions(480, 360),
            new VideoEncoderConfiguration.VideoDimensions(640, 360),
            new VideoEncoderConfiguration.VideoDimensions(640, 480),
            new VideoEncoderConfiguration.VideoDimensions(960, 540),
            new VideoEncoderConfiguration.VideoDimensions(1280, 720)
    };

    // The engine's mirror modes: 0 auto (local preview of the front camera mirrored), 1 always,
    // 2 never.
    public static int[] VIDEO_MIRROR_MODES = new int[]{
            0,
            1,
            2
    };
}
