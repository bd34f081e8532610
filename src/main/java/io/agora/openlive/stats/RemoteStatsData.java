/*
 * Holds the latest values set for one remote uid and formats them into a six-line block:
 * StatsData's video line, video delay, audio delay and jitter, audio loss, audio quality and
 * StatsData's quality line.
 */
package io.agora.openlive.stats;

/**
 * Stats of a remote user: the video and audio received from it.
 */
public class RemoteStatsData extends StatsData {
    private int videoDelay;
    private int audioNetDelay;
    private int audioNetJitter;
    private int audioLoss;
    /**
     * Null until set, and setting it back to null shows "-" again.
     */
    private String audioQuality;

    @Override
    public String toString() {
        // audioNetDelay 40 and audioNetJitter 5 give "Audio delay/jitter: 40/5ms"; the unit is
        // added once, after both numbers.
        return videoLine() + "\n"
                + "Video delay: " + videoDelay + "ms\n"
                + "Audio delay/jitter: " + audioNetDelay + "/" + audioNetJitter + "ms\n"
                + "Audio loss: " + audioLoss + "%\n"
                + "Audio quality: " + (audioQuality == null ? "-" : audioQuality) + "\n"
                + qualityLine();
    }

    public void setVideoDelay(int videoDelay) {
        this.videoDelay = videoDelay;
    }

    public void setAudioNetDelay(int audioNetDelay) {
        this.audioNetDelay = audioNetDelay;
    }

    public void setAudioNetJitter(int audioNetJitter) {
        this.audioNetJitter = audioNetJitter;
    }

    public void setAudioLoss(int audioLoss) {
        this.audioLoss = audioLoss;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }
}
