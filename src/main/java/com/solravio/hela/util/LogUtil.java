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
}
