package com.ixteto.cloud.example;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.PandoraEntryActivity;

/**
 * The JS side of one host page: opens PandoraEntryActivity with every registered module and keeps, in
 * order, what reaches JS (callbacks, kept-alive callbacks, global events, component events).
 */
public class HostPage implements PandoraEntryActivity.CallbackListener, WXSDKInstance.EventListener {

    /** One thing that reached JS: kind is "callback", "keepAlive", "global" or "event". */
    public static class Message {
        public final String kind;
        public final String source;
        public final String name;
        public final Object data;

        Message(String kind, String source, String name, Object data) {
            this.kind = kind;
            this.source = source;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return kind + " " + source + (name == null ? "" : "." + name) + " " + JSON.toJSONString(data);
        }
    }

    public final List<Message> messages = new ArrayList<>();
    public final ActivityController<PandoraEntryActivity> controller;
    public final PandoraEntryActivity activity;
    private Listener mListener;

    public interface Listener {
        void onMessage(Message message);
    }

    public HostPage() {
        HostRegistry.registerAll();
        controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        activity = controller.get();
        activity.setCallbackListener(this);
        activity.getInstance().setEventListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Calls module.method with the arguments of a JSON array text, e.g. call("SystemModule", "getBuildNo", "[]"). */
    public Object call(String module, String method, String jsonArgs) {
        return activity.callModule(module, method, JSON.parseArray(jsonArgs));
    }

    public Object callComponent(String ref, String method, String jsonArgs) {
        return activity.callComponent(ref, method, JSON.parseArray(jsonArgs));
    }

    /** The last message that reached JS, or null. */
    public Message last() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The data of the last message that reached JS, as a map (fastjson JSONObject or a plain map). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> lastData() {
        Message message = last();
        return message == null ? null : (Map<String, Object>) JSON.toJSON(message.data);
    }

    private void add(Message message) {
        messages.add(message);
        if (mListener != null) {
            mListener.onMessage(message);
        }
    }

    @Override
    public void onCallback(String module, String method, Object data, boolean keepAlive) {
        add(new Message(keepAlive ? "keepAlive" : "callback", module, method, data));
    }

    @Override
    public void onGlobalEvent(String eventName, Map<String, Object> params) {
        add(new Message("global", eventName, null, params));
    }

    @Override
    public void onComponentEvent(String ref, String type, Map<String, Object> params) {
        add(new Message("event", ref, type, params));
    }
}
