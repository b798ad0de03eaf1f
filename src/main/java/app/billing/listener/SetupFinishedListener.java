/*
 * Single-method callback, signalled when billing setup completes.
 */
package app.billing.listener;

public interface SetupFinishedListener {
    void onSetupFinished();
}
