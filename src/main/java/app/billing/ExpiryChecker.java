/*
 * Lazily made, process-wide singleton that queues expiry callbacks and fires each of them once.
 * Because addListener calls check straight away, every callback runs right after it is registered,
 * with the time at that moment.
 */
package app.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the current time to each registered expiry callback.
 */
public class ExpiryChecker {
    public interface ExpiryCallback {
        void checkExpired(long millis);
    }

    private static ExpiryChecker instance;
    public final List<ExpiryCallback> callbacks = new ArrayList<>();

    public static synchronized ExpiryChecker getInstance() {
        if (instance == null) {
            instance = new ExpiryChecker();
        }
        return instance;
    }

    public void addListener(ExpiryCallback callback) {
        callbacks.add(callback);
        check();
    }

    /**
     * Runs every registered callback once with the current time, then drops them.
     */
    public void check() {
        long now = System.currentTimeMillis();
        // The list is copied and cleared before the loop, so a callback that registers again
        // inside checkExpired lands in the fresh list and does not disturb this iteration.
        List<ExpiryCallback> pending = new ArrayList<>(callbacks);
        callbacks.clear();
        for (ExpiryCallback callback : pending) {
            callback.checkExpired(now);
        }
    }
}
