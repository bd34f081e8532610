package com.zenranix.common.msg;

/**
 * A message for the listeners of one source: what MessageListener.onChange receives.
 */
public class MessageEvent {
    private Object data;
    private String source;

    public MessageEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
