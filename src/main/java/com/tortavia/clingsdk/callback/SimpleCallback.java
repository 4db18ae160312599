/*
 * Callback that takes no arguments and returns nothing; since it has one method, a lambda can
 * implement it.
 */
package com.tortavia.clingsdk.callback;

public interface SimpleCallback {
    void run();
}
