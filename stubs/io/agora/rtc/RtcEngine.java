// Stand-in for the Agora RTC Video SDK's io.agora.rtc.RtcEngine (the SDK is not served by any registry).
// A small channel switch inside this process: engines that join the same channel name see each other.
// The callbacks reach each engine's IRtcEngineEventHandler on the main looper, after the call that causes
// them (the SDK calls back later too, from a thread of its own): onJoinChannelSuccess and
// onConnectionStateChanged, onUserJoined and onFirstRemoteVideoDecoded for each user already there or coming,
// onUserOffline when one leaves or stops broadcasting, onLeaveChannel, and every 2 s the channel's stats
// (size and frame rate of the video each one sends; no media is carried, so bit rates, delays and losses
// are 0). In the live-broadcasting profile only broadcasters are seen, as with the SDK. Every call is
// written to the log file given by setLogFile. No App ID is checked.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.agora.rtc.video.CameraCapturerConfiguration;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {
    private static final int STATS_INTERVAL = 2000;
    private static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    private static final int USER_OFFLINE_QUIT = 0;
    private static final int USER_OFFLINE_BECOME_AUDIENCE = 2;
    private static final int QUALITY_UNKNOWN = 0;
    private static final int QUALITY_EXCELLENT = 1;
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_INITIALIZED = -7;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 360;
    private static final int DEFAULT_FRAME_RATE = 15;

    private static final Object LOCK = new Object();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static int sNextUid = 1001;

    private final IRtcEngineEventHandler mHandler;
    private final Handler mCallbacks = new Handler(Looper.getMainLooper());
    private final Runnable mStatsTask = new Runnable() {
        @Override
        public void run() {
            sendStats();
            mCallbacks.postDelayed(this, STATS_INTERVAL);
        }
    };
    private volatile boolean mDestroyed;

    private int mChannelProfile;
    private int mClientRole = IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE;
    private boolean mVideoEnabled;
    private boolean mVideoMuted;
    private boolean mAudioMuted;
    private CameraCapturerConfiguration.CAMERA_DIRECTION mCamera = CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT;
    private VideoEncoderConfiguration mEncoder;
    private VideoCanvas mLocalCanvas;
    private final Map<Integer, VideoCanvas> mRemoteCanvases = new HashMap<>();
    private String mLogFile;
    private String mChannel;
    private int mUid;
    private long mJoinTime;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    /**
     * The context is not used here, and each call makes a further engine that stays in ENGINES
     * until destroy, whereas the SDK needs the context to start its native engine.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        RtcEngine engine = new RtcEngine(handler);
        synchronized (LOCK) {
            ENGINES.add(engine);
        }
        return engine;
    }

    /** Releases every engine of this process; none of them calls back afterwards. */
    public static void destroy() {
        synchronized (LOCK) {
            for (RtcEngine engine : ENGINES) {
                engine.mDestroyed = true;
                engine.mChannel = null;
                engine.mCallbacks.removeCallbacks(engine.mStatsTask);
            }
            ENGINES.clear();
            CHANNELS.clear();
        }
    }

    /**
     * A plain SurfaceView that nothing draws into here, whereas the SDK's renderer view shows the
     * decoded video.
     */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        log("setChannelProfile " + profile);
        mChannelProfile = profile;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int enableVideo() {
        log("enableVideo");
        mVideoEnabled = true;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int setLogFile(String filePath) {
        mLogFile = filePath;
        log("setLogFile " + filePath);
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    /**
     * The parameters are only logged and never applied, unlike the SDK, which acts on them.
     */
    public int setParameters(String parameters) {
        log("setParameters " + parameters);
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        log("setVideoEncoderConfiguration " + config.dimensions.width + "x" + config.dimensions.height
                + " " + config.frameRate + "fps mirror " + config.mirrorMode);
        mEncoder = config;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int setCameraCapturerConfiguration(CameraCapturerConfiguration config) {
        log("setCameraCapturerConfiguration " + config.cameraDirection);
        mCamera = config.cameraDirection;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int switchCamera() {
        mCamera = mCamera == CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT
                ? CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_REAR
                : CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT;
        log("switchCamera " + mCamera);
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        log("muteLocalVideoStream " + muted);
        mVideoMuted = muted;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        log("muteLocalAudioStream " + muted);
        mAudioMuted = muted;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    /** A null canvas detaches the local view. */
    public int setupLocalVideo(VideoCanvas canvas) {
        log("setupLocalVideo " + (canvas == null || canvas.view == null ? "none" : "view mirror " + canvas.mirrorMode));
        // The canvas is only kept, and no frames are ever drawn into its view.
        mLocalCanvas = canvas;
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    /** A canvas without a view detaches the view of that user. */
    public int setupRemoteVideo(VideoCanvas canvas) {
        log("setupRemoteVideo " + canvas.uid + (canvas.view == null ? " none" : " view mirror " + canvas.mirrorMode));
        synchronized (LOCK) {
            if (canvas.view == null) {
                mRemoteCanvases.remove(canvas.uid);
            } else {
                mRemoteCanvases.put(canvas.uid, canvas);
            }
        }
        return mDestroyed ? ERR_NOT_INITIALIZED : 0;
    }

    /**
     * In the live-broadcasting profile an audience member is not seen by the others; becoming a
     * broadcaster makes it join their view, becoming audience again makes it go offline for them.
     */
    public int setClientRole(int role) {
        log("setClientRole " + role);
        if (mDestroyed) return ERR_NOT_INITIALIZED;
        synchronized (LOCK) {
            boolean wasBroadcasting = isBroadcasting();
            mClientRole = role;
            boolean broadcasting = isBroadcasting();
            if (mChannel != null && wasBroadcasting != broadcasting) {
                for (RtcEngine other : others()) {
                    if (broadcasting) {
                        other.see(this);
                    } else {
                        other.post(offline(other, mUid, USER_OFFLINE_BECOME_AUDIENCE));
                    }
                }
            }
        }
        return 0;
    }

    /** optionalUid 0 lets the engine give the uid. */
    public int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
        // The token and optionalInfo are ignored, so any token is accepted, whereas the SDK
        // rejects an invalid token when the project requires one.
        log("joinChannel " + channelName + " uid " + optionalUid);
        if (mDestroyed) return ERR_NOT_INITIALIZED;
        if (TextUtils.isEmpty(channelName)) return ERR_INVALID_ARGUMENT;
        synchronized (LOCK) {
            if (mChannel != null) return ERR_JOIN_CHANNEL_REJECTED;
            mChannel = channelName;
            // With uid 0 the SDK picks a uid of its own. Here uids are handed out in order from
            // 1001, from one counter shared by every engine of the process, and a given nonzero
            // uid is taken as it is even if another engine already uses it.
            mUid = optionalUid != 0 ? optionalUid : sNextUid++;
            mJoinTime = SystemClock.elapsedRealtime();
            final int uid = mUid;
            post(new Runnable() {
                @Override
                public void run() {
                    mHandler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
                    mHandler.onJoinChannelSuccess(channelName, uid, 0);
                }
            });
            List<RtcEngine> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelName, members);
            }
            for (RtcEngine other : members) {
                if (other.isBroadcasting()) see(other);
                if (isBroadcasting()) other.see(this);
            }
            members.add(this);
        }
        mCallbacks.postDelayed(mStatsTask, STATS_INTERVAL);
        return 0;
    }

    public int leaveChannel() {
        log("leaveChannel " + mChannel);
        if (mDestroyed) return ERR_NOT_INITIALIZED;
        synchronized (LOCK) {
            if (mChannel == null) return 0;
            List<RtcEngine> members = others();
            if (isBroadcasting()) {
                for (RtcEngine other : members) {
                    other.post(offline(other, mUid, USER_OFFLINE_QUIT));
                }
            }
            if (members.isEmpty()) {
                CHANNELS.remove(mChannel);
            } else {
                CHANNELS.get(mChannel).remove(this);
            }
            mChannel = null;
            mRemoteCanvases.clear();
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            post(new Runnable() {
                @Override
                public void run() {
                    mHandler.onLeaveChannel(stats);
                    mHandler.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
                }
            });
        }
        mCallbacks.removeCallbacks(mStatsTask);
        return 0;
    }

    private boolean isBroadcasting() {
        return mChannelProfile != CHANNEL_PROFILE_LIVE_BROADCASTING
                || mClientRole == IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER;
    }

    private boolean sendsVideo() {
        return isBroadcasting() && mVideoEnabled && !mVideoMuted;
    }

    private int width() {
        return mEncoder == null ? DEFAULT_WIDTH : mEncoder.dimensions.width;
    }

    private int height() {
        return mEncoder == null ? DEFAULT_HEIGHT : mEncoder.dimensions.height;
    }

    private int frameRate() {
        return mEncoder == null ? DEFAULT_FRAME_RATE : mEncoder.frameRate;
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - mJoinTime);
    }

    /** The other engines in this engine's channel; call while holding LOCK. */
    private List<RtcEngine> others() {
        List<RtcEngine> result = new ArrayList<>();
        List<RtcEngine> members = mChannel == null ? null : CHANNELS.get(mChannel);
        if (members != null) {
            for (RtcEngine member : members) {
                if (member != this) result.add(member);
            }
        }
        return result;
    }

    /** This engine starts seeing a broadcaster of its channel. */
    private void see(RtcEngine remote) {
        final int uid = remote.mUid;
        final boolean video = remote.sendsVideo();
        final int width = remote.width();
        final int height = remote.height();
        post(new Runnable() {
            @Override
            public void run() {
                mHandler.onUserJoined(uid, elapsed());
                if (video) {
                    mHandler.onFirstRemoteVideoDecoded(uid, width, height, elapsed());
                }
            }
        });
    }

    private static Runnable offline(final RtcEngine observer, final int uid, final int reason) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    observer.mRemoteCanvases.remove(uid);
                }
                observer.mHandler.onUserOffline(uid, reason);
            }
        };
    }

    private void post(final Runnable callback) {
        mCallbacks.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) callback.run();
            }
        });
    }

    private void sendStats() {
        List<RtcEngine> others;
        synchronized (LOCK) {
            if (mChannel == null || mDestroyed) return;
            others = others();
        }
        mHandler.onRtcStats(new IRtcEngineEventHandler.RtcStats());
        if (sendsVideo()) {
            IRtcEngineEventHandler.LocalVideoStats local = new IRtcEngineEventHandler.LocalVideoStats();
            local.sentFrameRate = frameRate();
            mHandler.onLocalVideoStats(local);
        }
        // Quality is always reported as excellent here, with uid 0 standing for the local user,
        // whereas the SDK measures the actual link.
        mHandler.onNetworkQuality(0, QUALITY_EXCELLENT, QUALITY_EXCELLENT);
        for (RtcEngine other : others) {
            if (!other.isBroadcasting()) continue;
            mHandler.onNetworkQuality(other.mUid, QUALITY_EXCELLENT, QUALITY_EXCELLENT);
            if (other.mVideoEnabled) {
                IRtcEngineEventHandler.RemoteVideoStats video = new IRtcEngineEventHandler.RemoteVideoStats();
                video.uid = other.mUid;
                video.width = other.width();
                video.height = other.height();
                video.rendererOutputFrameRate = other.mVideoMuted ? 0 : other.frameRate();
                mHandler.onRemoteVideoStats(video);
            }
            IRtcEngineEventHandler.RemoteAudioStats audio = new IRtcEngineEventHandler.RemoteAudioStats();
            audio.uid = other.mUid;
            // A muted remote gives QUALITY_UNKNOWN and any other gives QUALITY_EXCELLENT, whereas
            // the SDK rates the audio it actually receives.
            audio.quality = other.mAudioMuted ? QUALITY_UNKNOWN : QUALITY_EXCELLENT;
            mHandler.onRemoteAudioStats(audio);
        }
    }

    private void log(String line) {
        if (mLogFile == null) return;
        try (FileWriter writer = new FileWriter(mLogFile, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // The log is best effort, as the SDK's own.
        }
    }
}
