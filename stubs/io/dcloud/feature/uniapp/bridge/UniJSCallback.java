// Stand-in for the uni-app runtime, the host program that loads this module: the JS side's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the host then forgets the callback. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
