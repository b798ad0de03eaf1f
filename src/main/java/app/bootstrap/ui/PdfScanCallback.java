/*
 * Takes the JPEG bytes from the camera view and posts the save to HandlerHolder's executor; the
 * activity is held until that task runs on the executor's thread.
 */
package app.bootstrap.ui;

import com.otaliastudios.cameraview.CameraListener;
import com.sysafen.scan.ui.PdfScanActivity;

import platform.concurrent.core.executor.HandlerHolder;

/**
 * Camera callback of PdfScanActivity: the picture is saved off the main thread.
 */
public class PdfScanCallback extends CameraListener {
    private final PdfScanActivity activity;

    public PdfScanCallback(PdfScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(final byte[] jpeg) {
        HandlerHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                PdfScanActivity.saveCapturedPhoto(activity, jpeg);
            }
        });
    }
}
