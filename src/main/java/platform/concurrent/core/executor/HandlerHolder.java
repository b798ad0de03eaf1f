/*
 * Static holders shared across the app: one thread pool for background work and one Handler field.
 */
package platform.concurrent.core.executor;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background executor and its main-looper handler (created by its first user).
 */
public final class HandlerHolder {
    /**
     * The cached pool creates threads on demand and reuses idle ones, so it has no fixed size.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Stays null until some caller assigns it.
     */
    public static Handler handler;
}
