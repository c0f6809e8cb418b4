package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: the host implements it.
 */
public interface UniJSCallback {
    /** Delivers the final result; the JS callback is released afterwards. */
    void invoke(Object data);

    /** Delivers a result and keeps the JS callback open for more. */
    void invokeAndKeepAlive(Object data);
}
