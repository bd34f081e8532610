package com.zenranix.common.msg;

/**
 * 消息监听者
 */
public interface MessageListener {


    /**
     * 消息变化
     * @param event
     */
    void onChange(MessageEvent event);
}
