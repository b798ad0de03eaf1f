/*
 * Neither method has a default body; implementers must supply both.
 */
package app.billing.listener;

/**
 * Told when restoring purchases after setup ends or fails.
 */
public interface RestoreListener {
    void onRestoreFinished();

    void onRestoreFailed();
}
