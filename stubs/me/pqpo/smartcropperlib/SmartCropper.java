package me.pqpo.smartcropperlib;

import android.content.Context;

/**
 * Stand-in for the native smart-crop library's entry point. a(context) readies the cropper (here
 * no native code is loaded: the crop view works in Java) and b tells whether it is ready.
 */
public class SmartCropper {
    public static boolean b;
    public static Context context;

    public static void a(Context ctx) {
        if (b) return;
        context = ctx.getApplicationContext();
        b = context != null;
    }
}
