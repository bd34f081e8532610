/*
 * Groups int codes into nested classes: call role, connection status, and which video to view.
 * Callers compare plain ints.
 */
package com.zenranix.common;

public class MediaConst {
    /***
     * 呼叫角色
     */
    public static class CallRole{
        public static final int CALL_ORIGINATOR = 0;//主叫方
        public static final int BEING_CALLED = 1;//被叫方
    }

    /***
     * 连接状态
     */
    public static class ConnectStatus{
        public static final int CONNECTING = 0;//连接中
        public static final int CONNECTED = 1;//已连接
        public static final int DISCONNECTED = 2;//未连接
    }

    /**
     * Same 0/1 meaning as the viewMediaType comment in StartCallEvent.
     */
    public static class ViewMediaType{
        public static final int TYPE_ONLY_VIEW_LOCAL = 0;//仅查看本地视频
        public static final int TYPE_ONLY_VIEW_REMOTE = 1;//仅查看对方视频
    }
}
