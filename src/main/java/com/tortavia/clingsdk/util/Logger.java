/*
 * Filters log output by tag: a call does nothing unless its tag was registered with enableTag. A
 * registered message goes to logcat and is also handed to AppUtils.writeLog through log(), which
 * needs ready, ClingSdkManager.debugMode and logEnabled all to be true. verbose and debug print to
 * logcat only in debug mode, while info, warn and error print whenever logEnabled is set.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.util.Log;

import com.tortavia.clingsdk.ClingSdkManager;

import java.util.HashSet;
import java.util.Set;

public abstract class Logger {
    protected static boolean ready = false;
    public static boolean logEnabled = true;

    private static String TAG = "r";
    protected static Set<String> enabledTags = new HashSet<>();
    protected Logger() {
    }

    /**
     * Formats only when arguments are given, so a pre-built message containing a literal % is
     * passed through unchanged instead of being parsed as a pattern.
     */
    protected static String format(String fmt, Object... args) {
        if (args != null && args.length > 0) {
            return String.format(fmt, args);
        } else {
            return fmt;
        }
    }

    /**
     * Takes the raw pattern and arguments and formats them again, rather than reusing the string
     * the caller already formatted.
     */
    protected static void log(int level, String tag, String fmt, Object... args) {
        if (ready == false || ClingSdkManager.debugMode == false || logEnabled == false) {
            return;
        }
        String strLog = format(fmt, args);
        long timeStamp = DateUtil.currentTimeMillis();
        AppUtils.writeLog(level, timeStamp, tag, strLog);
    }

    public static void init(Context context, String dir) {
    }

    public static void enableTag(String tag) {
        if (enabledTags == null) {
            enabledTags = new HashSet<>();
        }
        if (!isTagEnabled(tag)) {
            enabledTags.add(tag);
        }
    }

    public static void verbose(String tag, String fmt, Object... args) {
        if (!isTagEnabled(tag)) {
            return;
        }

        String strLog = format(fmt, args);
        if (ClingSdkManager.debugMode && logEnabled) {
            Log.v(tag, strLog);
        }
        log(Log.VERBOSE, tag, fmt, args);
    }

    public static void hexDump(String tag, byte[] bytes) {
        if (!isTagEnabled(tag)) {
            return;
        }

        if (logEnabled) {
            StringBuilder output = new StringBuilder();
            // Writes each byte as two hex digits and a space and flushes a line through debug
            // every 16 bytes, so 20 bytes give a line of 16 and then a line of 4. %02x prints a
            // negative byte as its unsigned value, so -1 becomes ff.
            for (int i = 0, len = bytes.length; i < len; ++i) {
                output = output.append(String.format("%02x ", bytes[i]));
                if ((i + 1) % 16 == 0) {
                    Logger.debug(tag, output.toString());
                    output = new StringBuilder();
                }
            }
            if (output.length() > 0 && logEnabled) {
                Logger.debug(tag, output.toString());
            }
        }
    }

    public static void disableTag(String tag) {
        if (isTagEnabled(tag)) {
            enabledTags.remove(tag);
        }
    }
    public static void debug(String tag, String fmt, Object... args) {
        if (!isTagEnabled(tag)) {
            return;
        }

        if (ClingSdkManager.debugMode && logEnabled) {
            Log.i(tag, format(fmt, args));
        }
        log(Log.DEBUG, tag, fmt, args);
    }
    public static void info(String tag, String fmt, Object... args) {
        if (!isTagEnabled(tag)) {
            return;
        }

        String strLog = format(fmt, args);
        if (logEnabled) {
            Log.i(tag, strLog);
        }
        log(Log.INFO, tag, fmt, args);
    }
    /**
     * The null check keeps lookups answering false if enabledTags has been set to null; enableTag
     * rebuilds the set in that case.
     */
    private static boolean isTagEnabled(String tag) {
        return (enabledTags != null && enabledTags.contains(tag));
    }
    public static void warn(String tag, String fmt, Object... args) {
        if (!isTagEnabled(tag)) {
            return;
        }

        String strLog = format(fmt, args);
        if (logEnabled) {
            Log.w(tag, strLog);
        }
        log(Log.WARN, tag, fmt, args);
    }
    public static void error(String tag, String fmt, Object... args) {
        if (!isTagEnabled(tag)) {
            return;
        }

        String strLog = format(fmt, args);
        if (logEnabled) {
            Log.e(tag, strLog);
        }
        log(Log.ERROR, tag, fmt, args);
    }
}
