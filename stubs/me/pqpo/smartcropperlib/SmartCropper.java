package me.pqpo.smartcropperlib;

import android.content.Context;

/**
 * Stand-in for the native smart-crop library's entry point. init(context) readies the cropper (here
 * no native code is loaded: the crop view works in Java) and ready tells whether it is ready.
 */
public class SmartCropper {
    public static boolean ready;
    public static Context context;

    public static void init(Context ctx) {
        if (ready) return;
        context = ctx.getApplicationContext();
        ready = context != null;
    }
}
