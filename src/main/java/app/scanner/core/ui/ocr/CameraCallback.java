/*
 * Clears the activity's takingPhoto flag before passing the JPEG on, so the flag is reset even if
 * processImage throws; processing runs on the callback's own thread.
 */
package app.scanner.core.ui.ocr;

import com.otaliastudios.cameraview.CameraListener;
import com.sysafen.scan.ui.ocr.OCRActivity;

/**
 * Camera callback of OCRActivity: the captured picture is turned upright and recognised.
 */
public class CameraCallback extends CameraListener {
    private final OCRActivity activity;

    public CameraCallback(OCRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] jpeg) {
        activity.takingPhoto = false;
        OCRActivity.processImage(activity, jpeg);
    }
}
