// Stand-in for the uni-app runtime's Weex layer, the host program that loads this module: the JS side's callback.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the host then forgets the callback. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
