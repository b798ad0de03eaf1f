// Stand-in for a logging library: hands each line to android.util.Log.
package e.h.a;

import android.util.Log;

public final class f_2 {
    private static final String TAG = "f";

    public static void a(String message, Object... args) {
        Log.d(TAG, args.length == 0 ? message : String.format(message, args));
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }

    public static void c(String message) {
        Log.w(TAG, message);
    }
}
