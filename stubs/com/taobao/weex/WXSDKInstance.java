// Stand-in for the Weex SDK (not served by any registry): one JS page instance and its Android context.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {

    /** What the page hears: global events and the events its components fire. */
    public interface EventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);

        void onComponentEvent(String ref, String type, Map<String, Object> params);
    }

    private final Context mContext;
    private EventListener mListener;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public EventListener getEventListener() {
        return mListener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (mListener != null) {
            mListener.onGlobalEvent(eventName, params);
        }
    }
}
