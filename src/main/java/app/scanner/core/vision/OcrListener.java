/*
 * OcrTask calls onStart first, then either onSuccess or onFailure.
 */
package app.scanner.core.vision;

/**
 * Told by OcrTask, on the main thread, when recognition starts and how it ends.
 */
public interface OcrListener {
    void onStart();

    void onSuccess(String text);

    void onFailure(String message);
}
