/*
 * A plain holder with no checks: setters store values as given and getters return them. A bad
 * index only fails where RtcBaseActivity reads the Constants arrays. For example,
 * setVideoDimenIndex(2) gives an engine profile of 640x360, while 6 or more throws
 * ArrayIndexOutOfBoundsException in configVideo.
 */
package io.agora.openlive.rtc;

/**
 * Call settings shared by AgoraSdk and the call screen: the preference-based video and mirror
 * indices, and the parameters of the current call (channel, media type, role, caller details).
 */
public class EngineConfig {
    // Index into Constants.VIDEO_DIMENSIONS.
    private int mVideoDimenIndex;
    /**
     * Until set, every int index is Java's default 0, which means a 320x240 profile and mirror
     * mode 0 (auto).
     */
    private boolean mIfShowVideoStats;
    // Indices into Constants.VIDEO_MIRROR_MODES.
    private int mMirrorLocalIndex;
    /**
     * The three mirror indices serve different uses in RtcBaseActivity: local sets the preview
     * canvas, remote sets each remote user's canvas, and encode sets the encoder configuration.
     */
    private int mMirrorRemoteIndex;
    private int mMirrorEncodeIndex;

    /**
     * RtcBaseActivity.joinChannel passes this as the channel name. Like the other strings here it
     * is null until set.
     */
    private String mChannelName;
    // MediaConst.ViewMediaType codes.
    private int mViewMediaType;
    // MediaConst.CallRole codes.
    private int mCallRole;
    private String mUserName;
    private String mHeaderUrl;

    public int getVideoDimenIndex() {
        return mVideoDimenIndex;
    }

    public void setVideoDimenIndex(int index) {
        mVideoDimenIndex = index;
    }

    public void setIfShowVideoStats(boolean show) {
        mIfShowVideoStats = show;
    }

    public int getMirrorLocalIndex() {
        return mMirrorLocalIndex;
    }

    public void setMirrorLocalIndex(int index) {
        mMirrorLocalIndex = index;
    }

    public int getMirrorRemoteIndex() {
        return mMirrorRemoteIndex;
    }

    public void setMirrorRemoteIndex(int index) {
        mMirrorRemoteIndex = index;
    }

    public int getMirrorEncodeIndex() {
        return mMirrorEncodeIndex;
    }

    public void setMirrorEncodeIndex(int index) {
        mMirrorEncodeIndex = index;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String channel) {
        mChannelName = channel;
    }

    public int getmViewMediaType() {
        return mViewMediaType;
    }

    public void setmViewMediaType(int viewMediaType) {
        mViewMediaType = viewMediaType;
    }

    public int getCallRole() {
        return mCallRole;
    }

    public void setCallRole(int callRole) {
        mCallRole = callRole;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getHeaderUrl() {
        return mHeaderUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        mHeaderUrl = headerUrl;
    }
}
