/*
 * Listener with a success path carrying two untyped objects and a coded failure path.
 */
package com.tortavia.clingsdk.callback;

public interface PairCallback {
    void onPair(Object model, Object results);
    void onFailure(int code, String msg);
}
