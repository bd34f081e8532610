/*
 * String keys for a PIN code, two image paths and a call-disconnected flag.
 */
package com.zenranix.common;

public final class ExtralKey {
    public static final String PIN_CODE = "pinCode";

    public static final String RECORD_IMG_PATH = "recordImgPath";
    public static final String GRAFFITI_IMG_PATH = "graffiti_img_path";

    public static final String CALL_STATE_DISCONNECT = "callStateDisconnect";//呼叫状态已断开
}
