/*
 * Carries what a new call needs: pin code, which video to show, call role, caller name and avatar
 * URL. All are set at construction and read through getters. Both constructors set the type to
 * EVENT_STARTCALL.
 */
package com.zenranix.common.callevent;

/**
 * 开始通话
 *
 */

public class StartCallEvent extends CallEvent {

    private String pinCode;//密码验证码
    //媒体类型（0:仅查看本地视频 1:仅查看对方的视频）
    private int viewMediaType;
    //呼叫角色 callRole
    private int callRole;
    //呼叫方PIN码对应的用户名称
    private String userName;
    //头像img
    private String headerUrl;

    /**
     * Leaves every field null or 0, so getPinCode returns null. UniControlManagert.GraffitiBack
     * posts this form.
     */
    public StartCallEvent() {
        super.setType(EVENT_STARTCALL);
    }

    public StartCallEvent(String pinCode, int viewMediaType, int callRole, String userName, String headerUrl) {
        super.setType(EVENT_STARTCALL);
        this.pinCode = pinCode;
        this.viewMediaType = viewMediaType;
        this.callRole = callRole;
        this.userName = userName;
        this.headerUrl = headerUrl;
    }


    public String getPinCode() {
        return pinCode;
    }

    public int getViewMediaType() {
        return viewMediaType;
    }

    public int getCallRole() {
        return callRole;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }
}
