// Stand-in for the Weex SDK (not served by any registry): a native view that a JS page places and drives.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {

    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        mInstance = instance;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    protected void onCreate() {
    }

    /** Called by the host: makes the view, then tells the component that it was created. */
    public T createView() {
        mHost = initComponentHostView(mInstance.getContext());
        onCreate();
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public String getRef() {
        return mData.mRef;
    }

    public Map<String, Object> getAttrs() {
        return mData.getAttrs();
    }

    public void updateAttrs(Map<String, Object> attrs) {
        if (attrs != null) {
            mData.getAttrs().putAll(attrs);
        }
    }

    public void fireEvent(String type, Map<String, Object> params) {
        WXSDKInstance.EventListener listener = mInstance.getEventListener();
        if (listener != null) {
            listener.onComponentEvent(getRef(), type, params);
        }
    }
}
