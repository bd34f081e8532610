/*
 * Handlers are called in the order they were added. RtcBaseActivity adds itself through AgoraSdk
 * in onCreate and removes itself in onDestroy, so a call screen only gets callbacks while it
 * lives. Each handler runs on the thread the engine calls from, so a handler that touches views
 * must post that work to the main thread itself.
 */
package io.agora.openlive.rtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The engine's one event handler: hands every callback on to each registered EventHandler. The
 * engine may call back from its own thread while handlers are added or removed, so the list is
 * copy-on-write.
 */
public class AgoraEventHandler extends IRtcEngineEventHandler {
    /**
     * Each loop below walks a snapshot of the list. A handler removed during a callback still gets
     * that callback, and one added during it waits for the next. The list does not reject
     * duplicates, so a handler added twice gets every event twice.
     */
    private List<EventHandler> mHandler = new CopyOnWriteArrayList<>();

    public void addHandler(EventHandler handler) {
        mHandler.add(handler);
    }

    public void removeHandler(EventHandler handler) {
        // Removes only the first equal entry; removing a handler that was never added does
        // nothing.
        mHandler.remove(handler);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // Handlers run one after another, and the engine's callback returns only after the last
        // one has returned.
        for (EventHandler handler : mHandler) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        for (EventHandler handler : mHandler) {
            handler.onLeaveChannel(stats);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (EventHandler handler : mHandler) {
            handler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats stats) {
        for (EventHandler handler : mHandler) {
            handler.onLocalVideoStats(stats);
        }
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        for (EventHandler handler : mHandler) {
            handler.onRemoteVideoStats(stats);
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        for (EventHandler handler : mHandler) {
            handler.onLocalUserRegistered(uid, userAccount);
        }
    }

    /**
     * The qualities are the engine's codes that StatsManager.qualityToString names; for example,
     * txQuality 2 reads as "Good" and 6 as "Down".
     */
    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        for (EventHandler handler : mHandler) {
            handler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        for (EventHandler handler : mHandler) {
            handler.onRtcStats(stats);
        }
    }

    /**
     * RtcBaseActivity gives this, onLastmileProbeResult and onLeaveChannel empty bodies, so a call
     * screen sees them only if it overrides them.
     */
    @Override
    public void onLastmileQuality(int quality) {
        for (EventHandler handler : mHandler) {
            handler.onLastmileQuality(quality);
        }
    }

    @Override
    public void onLastmileProbeResult(LastmileProbeResult result) {
        for (EventHandler handler : mHandler) {
            handler.onLastmileProbeResult(result);
        }
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        for (EventHandler handler : mHandler) {
            handler.onConnectionStateChanged(state, reason);
        }
    }

    @Override
    public void onRemoteAudioStats(RemoteAudioStats stats) {
        for (EventHandler handler : mHandler) {
            handler.onRemoteAudioStats(stats);
        }
    }
}
