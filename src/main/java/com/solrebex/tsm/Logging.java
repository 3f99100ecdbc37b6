package com.solrebex.tsm;

import android.util.Log;

/**
 * Debug log of the video views.
 */
public class Logging {

    private static final String TAG = "tsm";

    private Logging() {
    }

    /**
     * Logs the formatted text when debug is on.
     */
    public static void LogDebugPrint(boolean debug, String format, Object... args) {
        if (debug) {
            // With no args, the text is logged as it is, so a '%' in a plain message never reaches
            // String.format.
            Log.d(TAG, args.length == 0 ? format : String.format(format, args));
        }
    }
}
