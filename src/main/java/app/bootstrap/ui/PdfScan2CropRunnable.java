/*
 * Holds the activity and the saved image path from construction; run only forwards both to
 * DocumentEditActivity.start and does no other work.
 */
package app.bootstrap.ui;

import com.sysafen.scan.ui.DocumentEditActivity;
import com.sysafen.scan.ui.PdfScan2Activity;

/**
 * Opens the page editor for a saved capture of PdfScan2Activity.
 */
public class PdfScan2CropRunnable implements Runnable {
    private final PdfScan2Activity activity;
    private final String path;

    public PdfScan2CropRunnable(PdfScan2Activity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        DocumentEditActivity.start(activity, path);
    }
}
