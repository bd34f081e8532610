/*
 * Holds the latest values that callers set and formats them into a seven-line block for the
 * overlay. The block opens with StatsData's video line and has its quality line second to last.
 */
package io.agora.openlive.stats;

import java.util.Locale;

/**
 * Stats of the local user: the video it sends and the call totals of the engine.
 */
public class LocalStatsData extends StatsData {
    private int lastMileDelay;
    private int videoSend;
    private int videoRecv;
    private int audioSend;
    private int audioRecv;
    /**
     * These are percentages, printed with one decimal.
     */
    private double cpuApp;
    private double cpuTotal;
    private int sendLoss;
    private int recvLoss;

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator, so cpuApp 12.34 prints as "12.3%" on any
        // device. The int fields are joined as they are, so videoSend 500 and videoRecv 300 give
        // "Video send/recv: 500/300 kbps".
        return videoLine() + "\n"
                + "Last mile delay: " + lastMileDelay + "ms\n"
                + "Video send/recv: " + videoSend + "/" + videoRecv + " kbps\n"
                + "Audio send/recv: " + audioSend + "/" + audioRecv + " kbps\n"
                + String.format(Locale.US, "CPU app/total: %.1f%%/%.1f%%", cpuApp, cpuTotal) + "\n"
                + qualityLine() + "\n"
                + "Packet loss send/recv: " + sendLoss + "%/" + recvLoss + "%";
    }

    public void setLastMileDelay(int lastMileDelay) {
        this.lastMileDelay = lastMileDelay;
    }

    public void setVideoSendBitrate(int videoSend) {
        this.videoSend = videoSend;
    }

    public void setVideoRecvBitrate(int videoRecv) {
        this.videoRecv = videoRecv;
    }

    public void setAudioSendBitrate(int audioSend) {
        this.audioSend = audioSend;
    }

    public void setAudioRecvBitrate(int audioRecv) {
        this.audioRecv = audioRecv;
    }

    public void setCpuApp(double cpuApp) {
        this.cpuApp = cpuApp;
    }

    public void setCpuTotal(double cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public void setSendLoss(int sendLoss) {
        this.sendLoss = sendLoss;
    }

    public void setRecvLoss(int recvLoss) {
        this.recvLoss = recvLoss;
    }
}
