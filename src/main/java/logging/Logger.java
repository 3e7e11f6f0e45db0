/*
 * Writes informational lines to the Android log, all under one fixed tag.
 */
package logging;

import android.util.Log;

/**
 * Writes the app's informational log lines.
 */
public final class Logger {
    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void i(String message) {
        // String.valueOf turns a null message into the text null, so the log call always receives
        // a string.
        Log.i(TAG, String.valueOf(message));
    }
}
