// Stand-in for the Agora RTC Video SDK's io.agora.rtc.IRtcEngineEventHandler (the SDK is not served by any
// registry): the engine's callback set with the nested stats classes and client roles the project uses.
// Every callback does nothing unless overridden.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class ClientRole {
        /** Sends and receives; the only role others see in a live-broadcasting channel. */
        public static final int CLIENT_ROLE_BROADCASTER = 1;
        /** Receives only. */
        public static final int CLIENT_ROLE_AUDIENCE = 2;
    }

    /** Call statistics of the local user; bit rates in Kbps, loss rates in percent. */
    public static class RtcStats {
        public int lastmileDelay;
        public int txVideoKBitRate;
        public int rxVideoKBitRate;
        public int txAudioKBitRate;
        public int rxAudioKBitRate;
        public int txPacketLossRate;
        public int rxPacketLossRate;
        public double cpuAppUsage;
        public double cpuTotalUsage;
    }

    public static class LocalVideoStats {
        public int sentFrameRate;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int width;
        public int height;
        public int rendererOutputFrameRate;
        public int delay;
    }

    public static class RemoteAudioStats {
        public int uid;
        public int quality;
        public int networkTransportDelay;
        public int jitterBufferDelay;
        public int audioLossRate;
    }

    public static class LastmileProbeResult {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }

    public void onLocalUserRegistered(int uid, String userAccount) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onLastmileProbeResult(LastmileProbeResult result) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onRemoteAudioStats(RemoteAudioStats stats) {
    }
}
