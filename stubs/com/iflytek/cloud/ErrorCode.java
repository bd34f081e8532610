// Stand-in for the iFlytek MSC SDK (not served by any registry): result codes of the recogniser stand-in.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** Nothing was heard: no utterance is set on this machine. */
    public static final int ERROR_NO_SPEECH = 10118;
}
