/*
 * Static logging helpers over the inherited Logger: trace switches a tag on, log writes a debug
 * message with format arguments.
 */
package com.solravio.hela.util;

import com.tortavia.clingsdk.util.Logger;

/**
 * Logging utility for the application.
 * Note that this class CANNOT be instantiated.
 */
public final class LogUtil extends Logger {

    /**
     * TAG used for logging.
     */
    private static String TAG = "l";

    /**
     * Prevent from instantiated.
     */
    private LogUtil() {
        // do nothing
    }

    /**
     * Turns on the logs of a class; called on entering its constructor or onCreate.
     */
    public static void trace(String tag) {
        enableTag(tag);
    }

    /**
     * Debug-level log under tag.
     */
    public static void log(String tag, String fmt, Object... args) {
        // The varargs array is passed unchanged to the inherited debug.
        debug(tag, fmt, args);
    }
}
