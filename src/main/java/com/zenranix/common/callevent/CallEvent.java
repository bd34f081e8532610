/*
 * Base for call events. Each subclass records one of the int codes below in type, so subscribers
 * can branch on getType rather than on the class.
 */
package com.zenranix.common.callevent;

public abstract class CallEvent {

    public static final int EVENT_STARTCALL = 0;//新建通话
    public static final int EVENT_ENDCALL = 1;//结束通话
    public static final int EVENT_CANCELCALL = 2;//取消通话
    public static final int EVENT_CONNECTTIMEOUT = 3;//连接超时
    public static final int EVENT_RECEIVE_INVIE = 4;//收到新的通话邀请
    public static final int EVENT_REJECT_CALL = 5;//拒绝通话
    public static final int EVENT_NO_PERMESION = 6;//无权限
    public static final int EVENT_NETWORK_STATE = 7;//网络状态
    //调用native 方法请求将当前屏幕数据返回回来
    public static final int EVENT_CAPTURE_SCREEN = 8;
    public static final int EVENT_VIEWCALL = 9;//多屏显示
    public static final int EVENT_REMOTEUID = 10;
    public static final int EVENT_GRAFFITI_BACK_ = 11; // 涂鸦返回


    /**
     * Stays 0, the EVENT_STARTCALL code, in subclasses whose constructors never call setType, such
     * as GainedRecordPermissEvent, RequestRecordPermissEvent and StartRecordScreenEvent.
     */
    protected int type;

    public int getType() {
        return type;
    }

    public void setType(int type){
        this.type = type;
    }
}
