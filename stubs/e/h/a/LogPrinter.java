// Stand-in for a logging library: hands each line to android.util.Log.
package e.h.a;

import android.util.Log;

public final class LogPrinter {
    private static final String TAG = "f";

    public static void d(String message, Object... args) {
        Log.d(TAG, args.length == 0 ? message : String.format(message, args));
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
