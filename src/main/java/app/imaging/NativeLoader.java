/*
 * Starts SmartCropper with the application context; AppBootstrap.getInstance must have run first.
 */
package app.imaging;

import app.bootstrap.AppBootstrap;

import me.pqpo.smartcropperlib.SmartCropper;

/**
 * Readies the crop library before an editor shows its crop view.
 */
public class NativeLoader {
    public static void preload() {
        SmartCropper.init(AppBootstrap.instance.application);
    }
}
