/*
 * Declares a callback contract whose methods mirror Agora RTC engine events: channel join and
 * leave, remote users joining, going offline or decoding their first video frame, network and
 * last-mile quality, connection-state changes, and audio and video statistics, with stats passed
 * as the engine's own IRtcEngineEventHandler types.
 */
package io.agora.openlive.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

public interface EventHandler {
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);
    void onJoinChannelSuccess(String channel, int uid, int elapsed);
    void onUserOffline(int uid, int reason);
    void onUserJoined(int uid, int elapsed);
    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);
    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);
    void onLocalUserRegistered(int uid, String userAccount);
    void onNetworkQuality(int uid, int txQuality, int rxQuality);
    void onLeaveChannel(IRtcEngineEventHandler.RtcStats rtcStats);
    void onRtcStats(IRtcEngineEventHandler.RtcStats rtcStats);
    void onLastmileQuality(int quality);
    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);
    void onConnectionStateChanged(int state, int reason);
    void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);
}
