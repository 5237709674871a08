/*
 * Thin static wrappers that let every class log through the same four calls.
 */
package util;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Passing the throwable puts its stack trace in the log.
     */
    public static void exception(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
