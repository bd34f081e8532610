// Stand-in for the Weex SDK (not served by any registry): the JS callback a module method receives.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
