/*
 * Takes the JPEG bytes from the camera view and posts the save to HandlerHolder's executor, so the
 * file is written off the callback's thread; the activity is held until that task runs.
 */
package app.bootstrap.ui;

import com.otaliastudios.cameraview.CameraListener;
import com.sysafen.scan.ui.PdfScan2Activity;

import platform.concurrent.core.executor.HandlerHolder;

/**
 * Camera callback of PdfScan2Activity: the picture is saved off the main thread.
 */
public class PdfScan2Callback extends CameraListener {
    private final PdfScan2Activity activity;

    public PdfScan2Callback(PdfScan2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(final byte[] jpeg) {
        HandlerHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                PdfScan2Activity.saveCapturedPhoto(activity, jpeg);
            }
        });
    }
}
