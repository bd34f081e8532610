// Stand-in for the Agora RTC Video SDK's io.agora.rtc.video.VideoEncoderConfiguration (not served by any
// registry): size, frame rate, bit rate, orientation and mirroring of the video an engine sends.
package io.agora.rtc.video;

public class VideoEncoderConfiguration {
    /** Lets the engine choose the bit rate for the size and frame rate. */
    public static final int STANDARD_BITRATE = 0;

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum FRAME_RATE {
        FRAME_RATE_FPS_15(15);

        private final int value;

        FRAME_RATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ORIENTATION_MODE {
        /** Sends the video in the orientation the device is held in. */
        ORIENTATION_MODE_ADAPTIVE
    }

    public VideoDimensions dimensions;
    public int frameRate;
    public int bitrate;
    public ORIENTATION_MODE orientationMode;
    public int mirrorMode;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
                                     ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate.getValue();
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
