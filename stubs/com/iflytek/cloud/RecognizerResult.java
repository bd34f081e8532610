// Stand-in for the iFlytek MSC SDK (not served by any registry): one result in the recogniser's JSON form.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mJson;

    public RecognizerResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}
