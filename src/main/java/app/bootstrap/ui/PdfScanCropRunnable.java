/*
 * Holds the activity and the saved image path from construction; run only forwards both to
 * DocumentEditActivity.start.
 */
package app.bootstrap.ui;

import com.sysafen.scan.ui.DocumentEditActivity;
import com.sysafen.scan.ui.PdfScanActivity;

/**
 * Opens the page editor for a saved capture of PdfScanActivity.
 */
public class PdfScanCropRunnable implements Runnable {
    private final PdfScanActivity activity;
    private final String path;

    public PdfScanCropRunnable(PdfScanActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        DocumentEditActivity.start(activity, path);
    }
}
