/*
 * Forwards debug, error, warning, info and verbose messages to android.util.Log, under the fixed
 * tag unless one is given. Every message is dropped while LOG_ENABLED is false.
 */
package com.zenberel.utils;

/**
 * Logging facade over logcat. Callers check LOG_ENABLED before building costly messages.
 */
public final class Log {

    /**
     * Public and not final, so it can be switched at run time; every method reads it again on each
     * call.
     */
    public static boolean LOG_ENABLED = true;

    private static final String TAG = "SyvaVex";

    private Log() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        if (LOG_ENABLED) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLED) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        if (LOG_ENABLED) android.util.Log.e(TAG, String.valueOf(msg), t);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLED) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String msg, Throwable t) {
        if (LOG_ENABLED) android.util.Log.w(TAG, String.valueOf(msg), t);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLED) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (LOG_ENABLED) android.util.Log.v(tag, String.valueOf(msg));
    }
}
