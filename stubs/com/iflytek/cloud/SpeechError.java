// Stand-in for the iFlytek MSC SDK (not served by any registry).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int mCode;

    public SpeechError(int code, String description) {
        super(description);
        mCode = code;
    }

    @Override
    public String toString() {
        return getMessage() + " (" + mCode + ")";
    }
}
