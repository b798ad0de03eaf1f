/*
 * Writes debug-level messages to Logcat under the tag DebugLogger.
 */
package ext.logging.core;

import android.util.Log;

public final class DebugLogger {
    public static void log(String message) {
        Log.d("DebugLogger", message);
    }
}
